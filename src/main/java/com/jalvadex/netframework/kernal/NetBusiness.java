package com.jalvadex.netframework.kernal;

/**
 * 业务类的基类: 框架按方法名调用注册的 @Protocol 方法
 */
public abstract class NetBusiness {

	/**
	 * A request that waited in the queue longer than this many milliseconds is dropped unanswered.
	 */
	public long getSnowslideThresold() {
		return 3000L;
	}

	/**
	 * Invokes this business's public method of the given name that takes the request class.
	 */
	public Object callMethod(String methodName, Class<?> requestClazz, NetMessage request)
			throws Exception {
		return getClass().getMethod(methodName, requestClazz).invoke(this, request);
	}
}
