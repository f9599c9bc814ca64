/*
 * Finds every concrete NetBusiness class under the configured packages, registers each as a Spring
 * bean and with ReqAndBusinessMap, then starts every configured server. scanAndRegistActionClass
 * reads the netServerConfiguration bean, turns package names into resource paths and hands them to
 * loadActionClass, which fills the shared set. Servers start only after all bean definitions are
 * registered.
 */
package com.jalvadex.netframework.startup;

import com.jalvadex.logicframework.util.JalvaDexPathMatchingResourcePatternResolver;
import com.jalvadex.netframework.NetServerInterface;
import com.jalvadex.netframework.kernal.NetBusiness;
import com.jalvadex.netframework.kernal.ReqAndBusinessMap;
import com.jalvadex.util.resource.ResolverUtil;
import com.jalvadex.util.string.StringUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Spring 启动类的基础
 * 
 */
public abstract class BaseNetServerStartup {
	/**
	 * 扫描业务处理类,并注册到Spring
	 * 
	 * @param context
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected static void scanAndRegistActionClass(
			ConfigurableApplicationContext context) throws Exception {
		NetServerConfiguration netServerConfiguration = (NetServerConfiguration) context
				.getBean("netServerConfiguration");
		String packages = netServerConfiguration.getActionPackages();
		Set<Class> actionClassesSet = new HashSet<Class>();
		// When actionPackages is null, no classes are registered, but the servers in the list are
		// still started.
		if (packages != null) {
			// Splits the package list on Spring's config location delimiters (comma, semicolon and
			// whitespace).
			String[] names = StringUtil.tokenizeToStringArray(packages,
					ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS,
					true, true);
			List<String> allPackagePath = new ArrayList<String>();
			if (names.length > 0) {
				for (String name : names) {
					// Dotted names become slash paths before resolution, e.g. com.x.biz becomes
					// com/x/biz.
					name = name.replace('.', '/');
					String[] resourceNames = JalvaDexPathMatchingResourcePatternResolver.getAllResource(name);
					if(resourceNames!=null&&resourceNames.length>0){
						for(String resourceName:resourceNames){
							allPackagePath.add(resourceName);
						}
					}
				}
				// All resolved paths from every package are scanned in one call, after the loop.
				loadActionClass(actionClassesSet, allPackagePath.toArray(new String[0]));
			}
		}

		for (Iterator<Class> iterator = actionClassesSet.iterator(); iterator
				.hasNext();) {
			Class<?> cls = iterator.next();
			DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) context
					.getBeanFactory();
			RootBeanDefinition def = new RootBeanDefinition();
			def.setBeanClass(cls);
			// Dependencies are injected by matching property names to bean names.
			def.setAutowireMode(RootBeanDefinition.AUTOWIRE_BY_NAME);
			// The bean name is the simple class name with its first letter lowered, e.g.
			// OrderBusiness becomes orderBusiness, so two classes with the same simple name in
			// different packages get the same bean name.
			String beanName = StringUtil.uncapitalize(cls.getSimpleName());
			beanFactory.registerBeanDefinition(beanName, def);
		}

		List<NetServerInterface> serverList = netServerConfiguration
				.getServerList();
		// Servers start in list order, and an exception from one stops the rest and reaches the
		// caller.
		for (NetServerInterface netServerInterface : serverList) {
			netServerInterface.startService();
		}
	}

	protected static void loadActionClass(Set<Class> actionClassesSet,
			String[] pkgs) {
		ResolverUtil<Class> resolver = new ResolverUtil<Class>();
		resolver.find(new ResolverUtil.Test() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean matches(Class type) {
				return NetBusiness.class.isAssignableFrom(type);
			}
		}, pkgs);

		Set<? extends Class<? extends Class>> actionClasses = resolver
				.getClasses();
		for (Iterator<? extends Class> iterator = actionClasses.iterator(); iterator
				.hasNext();) {
			Class cls = iterator.next();
			// Interfaces and abstract classes are skipped because they cannot be instantiated as
			// beans.
			if (!Modifier.isAbstract(cls.getModifiers())) {
				actionClassesSet.add(cls);
				// Each concrete class is also passed to ReqAndBusinessMap here, before any bean
				// definition is registered.
				ReqAndBusinessMap.registeBusiness(cls);
			}
		}
	}
}
