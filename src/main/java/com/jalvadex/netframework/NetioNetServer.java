/*
 * Adds the worker side of a server: ini clamps worksCount, builds a ThreadPoolExecutor and an
 * equal number of started BusinessWorker threads, and then sets up a counter over that array. ini
 * must run before getBusinessWorker, and acceptor must be assigned before getSessionStat.
 */
package com.jalvadex.netframework;

import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.netio.tcp.support.NetAcceptor;
import com.jalvadex.netframework.netio.tcp.support.NetStat;
import com.jalvadex.netframework.netio.worker.BusinessWorker;
import com.jalvadex.netframework.util.AtomicCounter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 网络服务基类
 * 
 */
public abstract class NetioNetServer extends NetServer {

	public NetStat netStat = new NetStat();

	// Socket接收器
	public NetAcceptor acceptor = null;

	private AtomicCounter workDistributor;

	public ThreadPoolExecutor threadPoolExec = null;

	/**
	 * 业务对象数组
	 * 
	 */
	protected BusinessWorker[] buiWorkers;

	/**
	 * 初始化
	 * 
	 * @param beanName 服务beanName
	 */
	public void ini(String beanName) {

		// Clamps to 10..150: the default of 2 becomes 10, and 200 becomes 150.
		if (worksCount < 10) {
			worksCount = 10;
		}
		if (worksCount > 150) {
			worksCount = 150;
		}

		LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(
				5000);

		// Core and maximum sizes are equal and the queue holds 5000; with DiscardPolicy, a task
		// offered while the queue is full is dropped without an error.
		threadPoolExec = new ThreadPoolExecutor(worksCount, worksCount, 60L,
				TimeUnit.SECONDS, queue,
				new ThreadPoolExecutor.DiscardPolicy());

		buiWorkers = new BusinessWorker[worksCount];
		for (int i = 0; i < buiWorkers.length; i++) {
			buiWorkers[i] = new BusinessWorker(beanName + ".BusinessWorker-" + i, this, isNeedPackagePrefLog);
			buiWorkers[i].start();
		}
		workDistributor = new AtomicCounter(buiWorkers.length);
	}

	/**
	 * 获取业务对象
	 * 
	 * @param netMessage
	 * @return 业务对象
	 */
	public BusinessWorker getBusinessWorker(NetMessage netMessage) {

		workDistributor.counterIncrement();
		// The netMessage argument is unused; the index read after the increment relies on
		// AtomicCounter keeping it within 0..length-1.
		return buiWorkers[workDistributor.getCounter()];

	}

	public String getSessionStat() {
		return acceptor.getAllSessionSizeStatInfo();
	}
}
