/*
 * Timer task that, on each run, logs a snapshot of the server's selector key count, NetStat
 * histograms and worker pool counters. It then resets NetStat, so each log covers one timer
 * period.
 */
package com.jalvadex.netframework.netio.tcp.support;

import com.jalvadex.core.logging.Logger;
import com.jalvadex.logicframework.common.logging.LoggerUtil;
import com.jalvadex.netframework.netio.tcp.JalvaDexTcpIpNetServer;

import java.util.TimerTask;

public class TimerModule extends TimerTask{
	
    private Logger logger = LoggerUtil.getLogger();
	
	private JalvaDexTcpIpNetServer server;
	
	public TimerModule(JalvaDexTcpIpNetServer server){
		this.server = server;
	}
	
	
	private void statLogPrint(){
		
		StringBuffer sb = new StringBuffer();
		
		/*任务队列信息 */
		int ActionCout	 =	server.threadPoolExec.getActiveCount();
		int PoolSize 	 = server.threadPoolExec.getPoolSize();
		long TaskCount 	 = server.threadPoolExec.getTaskCount();
		long CompletedTaskCount = server.threadPoolExec.getCompletedTaskCount();		
		
		String threadStr = String.format("ActionCout:%d,PoolSize:%d,TaskCount:%d,CompletedTaskCount:%d", ActionCout,PoolSize,TaskCount,CompletedTaskCount);
		
		/*连接信息*/
		sb.append("\n" + server.getName() + " Client Current ConnectNum:" + server.selector().keys().size()+ " \n");
		sb.append("*--SELECTOR*: " + server.netStat.getNetRoomStat() + "\n");
		sb.append("*--QUEYE   *: " + server.netStat.getQueueTimeStat() + "\n");
		sb.append("*--PROCES  *: " + server.netStat.getProcessStat() + "\n");
		sb.append("*--THREAD  *: " + threadStr + "\n");

		// Logging is skipped in idle periods with no read selections and no active threads, but
		// the reset below still runs.
		if(server.netStat.NET_SEL_R > 0 || ActionCout>0)
			logger.log("netframework", sb.toString());

		/*重置统计状态*/
		server.netStat.reset();

	}

	@Override
	public void run() {
		
		// Catching here keeps an exception from escaping into java.util.Timer, whose thread would
		// otherwise stop running its tasks.
		try{
			statLogPrint();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
}
