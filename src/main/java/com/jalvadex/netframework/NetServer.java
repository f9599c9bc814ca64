/*
 * Abstract base for server beans that holds the configuration its subclasses read: listen address
 * and port, worker count, config-agent options, protocol type, performance-log switches and
 * timings, socket buffer sizes, Itilid values and distributType. Spring fills it through the
 * setters, calls setBeanName through BeanNameAware, then calls afterPropertiesSet, which does
 * nothing here. The fields are protected, so subclasses such as NetioNetServer read them directly.
 * The class takes startService from NetServerInterface but leaves its body to subclasses.
 */
package com.jalvadex.netframework;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * 网络服务基类
 * 
 */
public abstract class NetServer implements NetServerInterface,
        BeanNameAware, InitializingBean{

    // 服务IP
    protected String listenIP;
    // 服务端口
    protected int listenPort;
    // 工作线程数
    protected int worksCount = 0;

    // 是否需要启动服务发现与配置中心服务
    protected boolean needConfigAgent = false;
    // 服务发现与配置中心全路径服务名
    protected String configAgentServiceName = null;
    // 服务端协议
    protected String protocolType = null;

    // bean名称，用户在配置文件中部署时设置的名称
    protected String beanName;
    
    //添加日志输出
    protected boolean isNeedPlatframePrefLog=false;
    /**
     * Both this flag and isNeedPlatframePrefLog above start false; this class only stores them for
     * subclasses to read.
     */
    protected boolean isNeedWorkThreadPrefLog=false;
    /**
     * Starts true, unlike the other two flags; NetioNetServer.ini hands this value to every
     * BusinessWorker it creates, so it must be set before ini runs.
     */
    protected boolean isNeedPackagePrefLog=true;
    
	public boolean getIsNeedPackagePrefLog() {
		return isNeedPackagePrefLog;
	}

	public void setIsNeedPackagePrefLog(boolean isNeedPackagePrefLog) {
		this.isNeedPackagePrefLog = isNeedPackagePrefLog;
	}

	/**
	 * Start and per values for the platform and work-thread performance logs, each 60000 by
	 * default; they are stored here with no range check.
	 */
	protected int startPlatframePrefLogDo=60000;
    protected int perPlatframePrefLogDo=60000;
    protected int startWorkThreadPrefLogDo=60000;
    protected int perWorkThreadPrefLogDo=60000;
    
     /**
      * Each buffer size defaults to 1024*1024*2 = 2097152; the setters below accept any int
      * without a check.
      */
     protected int receiveBufferSize=1024*1024*2;
     protected int sendBufferSize=1024*1024*2;
     
    public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}
    /**
     * 构造函数
     */
    public NetServer() {
        super();

        // Overrides the field initializer of 0, while listenIP stays null and listenPort 0 until
        // the setters run; NetioNetServer.ini later raises any count below 10, so this 2 becomes
        // 10 there.
        worksCount = 2;
    }

    /**
     * 构造函数
     * 
     * @param ip
     *            服务IP
     * @param port
     *            服务端口
     * @param workscount
     *            工作线程数
     */
    public NetServer(String ip, int port, int workscount) {
        super();

        listenIP = ip;
        listenPort = port;
        // Stored unchecked; a count of 0 or less is only corrected if NetioNetServer.ini later
        // clamps it to 10..150.
        worksCount = workscount;
    }

    /**
     * 构造函数
     * 
     * @param ip
     *            服务IP
     * @param port
     *            服务端口
     */
    public NetServer(String ip, int port) {
        super();

        listenIP = ip;
        listenPort = port;
        // Same default of 2 as the no-argument constructor.
        worksCount = 2;
    }

    public void setBeanFactory(BeanFactory context) throws BeansException {
        // Kept in the protected context field declared at the end of the class for subclasses;
        // nothing in this class reads it.
        this.context = context;
    }

    /**
     * 服务启动前自动设置所有bean的属性
     */
    public void afterPropertiesSet() throws Exception {


    }

    /**
     * 获取服务IP
     * 
     * @return 服务IP
     */
    public String getListenIP() {
        return listenIP;
    }

    /**
     * 设置服务IP
     * 
     * @param listenIP
     *            服务IP
     */
    public void setListenIP(String listenIP) {
        this.listenIP = listenIP;
    }

    /**
     * 获取服务端口
     * 
     * @return 服务端口
     */
    public int getListenPort() {
        return listenPort;
    }

    /**
     * 设置服务端口
     * 
     * @param listenPort
     *            服务端口
     */
    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    /**
     * 获取工作线程数
     * 
     * @return 返回工作线程数
     */
    public int getWorksCount() {
        return worksCount;
    }

    /**
     * 设置工作线程数
     * 
     * @param workscount
     *            工作线程数
     */
    public void setWorksCount(int workscount) {
        // Any value is accepted here; range limits are applied later, for example by
        // NetioNetServer.ini.
        this.worksCount = workscount;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.beans.factory.BeanNameAware#setBeanName(java.lang.String)
     */
    public void setBeanName(String name) {
        // Spring calls this with the configured bean name before afterPropertiesSet; getName
        // returns it.
        beanName = name;
    }

    /**
     * 获取bean名称
     */
    public String getName() {
        // Returns null if setBeanName was never called, for example when the object is built
        // outside Spring.
        return beanName;
    }

    /**
     * 是否需要启动服务发现与配置中心服务
     */
    public boolean isNeedConfigAgent() {
        // False by default, and configAgentServiceName likewise starts as null.
        return needConfigAgent;
    }

    /**
     * 设置是否需要启动服务发现与配置中心服务
     */
    public void setNeedConfigAgent(boolean needConfigAgent) {
        this.needConfigAgent = needConfigAgent;
    }

    /**
     * 返回服务发现与配置中心全路径服务名
     */
    public String getConfigAgentServiceName() {
        return configAgentServiceName;
    }

    /**
     * 设置服务发现与配置中心全路径服务名
     */
    public void setConfigAgentServiceName(String configAgentServiceName) {
        this.configAgentServiceName = configAgentServiceName;
    }

    /**
     * 返回服务端协议类型
     */
    public String getProtocolType() {
        return protocolType;
    }

    /**
     * 设置服务端协议类型
     */
    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }
	
	public void setIsNeedPlatframePrefLog(boolean isNeedPlatframePrefLog) {
		this.isNeedPlatframePrefLog = isNeedPlatframePrefLog;
	}
	public boolean getIsNeedPlatframePrefLog() {
		return isNeedPlatframePrefLog;
	}

	public void setIsNeedWorkThreadPrefLog(boolean isNeedWorkThreadPrefLog) {
		this.isNeedWorkThreadPrefLog = isNeedWorkThreadPrefLog;
	}

	public boolean getIsNeedWorkThreadPrefLog() {
		return isNeedWorkThreadPrefLog;
	}
	
	public void setStartPlatframePrefLogDo(int startPlatframePrefLogDo) {
		this.startPlatframePrefLogDo = startPlatframePrefLogDo;
	}
	public int getStartPlatframePrefLogDo() {
		return startPlatframePrefLogDo;
	}

	public void setPerPlatframePrefLogDo(int perPlatframePrefLogDo) {
		this.perPlatframePrefLogDo = perPlatframePrefLogDo;
	}
	public int getPerPlatframePrefLogDo() {
		return perPlatframePrefLogDo;
	}
	
	public int getStartWorkThreadPrefLogDo() {
		return startWorkThreadPrefLogDo;
	}
	public void setStartWorkThreadPrefLogDo(int startWorkThreadPrefLogDo) {
		this.startWorkThreadPrefLogDo = startWorkThreadPrefLogDo;
	}

	public int getPerWorkThreadPrefLogDo() {
		return perWorkThreadPrefLogDo;
	}
	public void setPerWorkThreadPrefLogDo(int perWorkThreadPrefLogDo) {
		this.perWorkThreadPrefLogDo = perWorkThreadPrefLogDo;
	}
    /**
     * Four Itilid values for receive, send, network error and service error, each 0 by default and
     * only stored here.
     */
    protected int receiveItilid=0;
    protected int sendItilid=0;
    protected int netErrorItilid=0;
    protected int serviceErrorItilid=0;
    public int getReceiveItilid() {
    	return receiveItilid;
    }

    public void setReceiveItilid(int receiveItilid) {
    	this.receiveItilid = receiveItilid;
    }
    public int getSendItilid() {
    	return sendItilid;
    }

    public void setSendItilid(int sendItilid) {
    	this.sendItilid = sendItilid;
    }

    public int getNetErrorItilid() {
    	return netErrorItilid;
    }

    public void setNetErrorItilid(int netErrorItilid) {
    	this.netErrorItilid = netErrorItilid;
    }

    public int getServiceErrorItilid() {
    	return serviceErrorItilid;
    }

    public void setServiceErrorItilid(int serviceErrorItilid) {
    	this.serviceErrorItilid = serviceErrorItilid;
    }
    //判断配置是否实配的值{0位默认配置，1未分业务配置，2为分业务配置}
    protected int distributType=0;

    public int getDistributType() {
    	return distributType;
    }

    public void setDistributType(int distributType) {
    	// Accepts any int; nothing here checks it against the 0, 1 and 2 listed on the field.
    	this.distributType = distributType;
    }
	// context
	protected BeanFactory context;
}
