/*
 * Holds the startup settings that BaseNetServerStartup reads: the servers to start and the list of
 * action packages. Spring supplies the bean factory through setBeanFactory, and the class keeps it
 * in a static field so getContext can return it from anywhere. That field holds only the most
 * recently injected factory, and getContext returns null before any injection.
 */
package com.jalvadex.netframework.startup;

import com.jalvadex.netframework.NetServerInterface;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class NetServerConfiguration implements BeanFactoryAware,
									InitializingBean,
									DisposableBean
{
	private List<NetServerInterface> serverList = new ArrayList<NetServerInterface>();
	
	/**
	 * Package names separated by commas, semicolons or whitespace; null means no scanning.
	 */
	private String actionPackages;
	
	private static BeanFactory context;
	
	
	public NetServerConfiguration() {
		super();
	}

	public void destroy() throws Exception {

	}


	public List<NetServerInterface> getServerList() {
		return serverList;
	}

	public void setServerList(List<NetServerInterface> serverList) {
		this.serverList = serverList;
	}

	public String getActionPackages() {
		return actionPackages;
	}

	public void setActionPackages(String actionPackages) {
		this.actionPackages = actionPackages;
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		NetServerConfiguration.context = beanFactory;
	}

	public void afterPropertiesSet() throws Exception {
		
	}
	
	public static BeanFactory getContext(){
		return context;
	}
}
