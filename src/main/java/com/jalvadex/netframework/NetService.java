package com.jalvadex.netframework;

/**
 * 网络服务接口
 *  
 */
public interface NetService {

	/**
	 * 启动服务
	 */
	public boolean open();
	/**
	 * 停止服务
	 */
	public void close();
}
