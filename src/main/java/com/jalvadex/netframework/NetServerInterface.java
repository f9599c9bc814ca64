package com.jalvadex.netframework;

/**
 * 网络服务接口
 *  
 */
public interface NetServerInterface {

    /**
     * 启动服务
     * 
     * @throws Exception
     *             异常抛出
     */
    void startService() throws Exception;
}
