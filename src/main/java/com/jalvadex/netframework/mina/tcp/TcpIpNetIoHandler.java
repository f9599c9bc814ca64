/*
 * Hands decoded requests to a fixed set of daemon BusinessWorker threads, which are created and
 * started when the handler is built. messageReceived wraps a NetMessage in a SimpleRequest and
 * adds it to one worker's queue. It picks the worker either in turn, through workDistributor, or
 * by scanning for the shortest wait of the first queued event. logOutput and retSetLogState report
 * and clear each worker's wait and consume-time records for the periodic timer.
 */
package com.jalvadex.netframework.mina.tcp;

import com.jalvadex.netframework.common.SimpleRequest;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.log.IPrefLogAccept;
import com.jalvadex.netframework.mina.worker.BusinessWorker;
import com.jalvadex.netframework.util.AtomicCounter;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class TcpIpNetIoHandler extends IoHandlerAdapter implements IPrefLogAccept{
	private Log logger=LogFactory.getLog(TcpIpNetIoHandler.class);
	private BusinessWorker[] businessWorks;
	/**
	 * Each handler's own counter over its own workers.
	 */
	private AtomicCounter workDistributor;
	private int businessWorksCount=0;
	private int distributType=0;
	/**
	 * The last worker index this handler chose.
	 */
	private final AtomicInteger lastChosen = new AtomicInteger();
	/**
	 * The threads start at once and belong to this handler. With zero workers, min-wait dispatch
	 * divides by zero.
	 */
	public TcpIpNetIoHandler(int workscount,boolean isNeedWorkThreadPrefLog,boolean isNeedPackageLog,int distributType) {
		super();
		this.distributType=distributType;
		this.businessWorksCount=workscount;
		workDistributor=new AtomicCounter(workscount);
		businessWorks=new BusinessWorker[businessWorksCount];
		for (int i = 0; i < businessWorks.length; i++) {
			businessWorks[i] = new BusinessWorker();
			businessWorks[i].setDaemon(true);
			businessWorks[i].setNeedWorkThreadPrefLog(isNeedWorkThreadPrefLog);
			businessWorks[i].setNeedPackagePrefLog(isNeedPackageLog);
			businessWorks[i].start();
		}
	}

	public void sessionOpened(IoSession session) {
	}

	/**
	 * A message that is not a NetMessage must already be a SimpleRequest, or the dispatch cast
	 * throws ClassCastException.
	 */
	public void messageReceived(IoSession session, Object message) {
		if (message instanceof NetMessage) {
			message = new SimpleRequest((NetMessage) message);
		}
		// 0: round-robin dispatch, 1: dispatch to the worker with the shortest wait
		switch (distributType) {
		case 0:
			dispatchMessageByPoll(session, message);
			break;
		case 1:
			dispathMessageByMinWait(session, message);
			break;
		default:
			dispatchMessageByPoll(session, message);
			break;
		}

	}
	private  void dispatchMessageByPoll(IoSession session, Object message) {
		businessWorks[workDistributor.getCounter()]
				.addEvent(session, (SimpleRequest) message);
		workDistributor.counterIncrement();
	}
	/**
	 * Synchronized so the scan and the lastChosen update act as one step. The scan starts after
	 * the last chosen worker and makes one full circle. A wait of 0 ends it at once; otherwise the
	 * smallest wait wins, and on ties the first worker found is kept. With lastChosen 0 and waits
	 * 4, 7, 3, it checks worker 1 (7), then worker 2 (3), then worker 0 (4), and picks worker 2.
	 * Worker 0 is the fallback if no wait falls below Long.MAX_VALUE.
	 */
	private synchronized void dispathMessageByMinWait(IoSession session, Object message) {

		long waitTime = 0;
		long minTime = Long.MAX_VALUE;
		int doCount = businessWorksCount;
		int i = lastChosen.get();
		int chosen = 0;
		
		while (doCount-- > 0) {
			i++;
			i %= businessWorksCount;
			waitTime = businessWorks[i].getFirstEventWaitTime();
			if (waitTime == 0) {
				chosen = i;
				break;
			 } else if (waitTime < minTime) {
				chosen = i;
				minTime = waitTime;
			}
		}
		businessWorks[chosen].addEvent(session, (SimpleRequest) message);
		lastChosen.set(chosen);
	}

	public void sessionIdle(IoSession session, IdleStatus status) {
	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		if (!session.isConnected()) {
			return;
		}
	}
	
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
	}
	
	
	@Override
	public void logOutput() {
		// Builds one line per worker with its wait-time and consume-time records, and only when
		// info logging is on.
		if(logger.isInfoEnabled())
		{
			StringBuilder sb1=new StringBuilder("\n");
			for(int i=0;i<businessWorks.length;i++)
				{
					sb1.append(i+" queue:{WT: "+businessWorks[i].getNetEventWaitTime().toString()+"  CT:");
					sb1.append(businessWorks[i].getNetEventConsumerTime().toString()+" }\n");
				}
			logger.info("WQ-P: "+sb1.toString());
		}
	}
	
	@Override
	public void retSetLogState() {
			// Clears both timing queues of every worker so the next report starts empty.
			for(int i=0;i<businessWorks.length;i++)
			{
				businessWorks[i].resetNetServiceConsumerTimeQueue();
				businessWorks[i].resetNetServiceWaitTimeQueue();
			}
				
		}
}
