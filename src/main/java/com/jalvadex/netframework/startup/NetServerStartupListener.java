/*
 * Runs the framework startup when the servlet context starts. It looks up the web application
 * context, installs itself as the IocContext helper so getClassInstance resolves beans by name,
 * then scans business classes and starts the servers. Any startup failure is printed and then
 * rethrown as IllegalStateException.
 */
package com.jalvadex.netframework.startup;

import com.jalvadex.core.context.IocContext;
import com.jalvadex.core.context.IocContextHelper;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 启动监听器
 * 
 */
public class NetServerStartupListener extends BaseNetServerStartup implements
		ServletContextListener,IocContextHelper {
	private WebApplicationContext context;
	public void contextDestroyed(ServletContextEvent event) {

	}

	public void contextInitialized(ServletContextEvent event) {
		ServletContext sc = event.getServletContext();
		// This is null when no root web application context exists, and the scan then fails.
		context = WebApplicationContextUtils.getWebApplicationContext(sc);
		IocContext.setHelper(this);
		try {
			scanAndRegistActionClass((ConfigurableApplicationContext)context);
		} catch (Exception e) {
			System.err.println(" NetFramework启动出错了，错误如下 !  ");
			e.printStackTrace();
			// The web application fails to start rather than run without its servers.
			throw new IllegalStateException(" NetFramework启动出错了", e);
		}
	}
	
	public Object getClassInstance(String beanName){
		return context.getBean(beanName);
	}

}
