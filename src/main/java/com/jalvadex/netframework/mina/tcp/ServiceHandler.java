/*
 * Handles each decoded request on the thread that delivers it, which in executor mode is a pool
 * thread from the threadPool filter. It looks up the business object and method by command id in
 * ReqAndBusinessMap, calls it and writes any response back to the session. Requests it cannot
 * handle close the session. Its send, receive and error counters are static, so all instances
 * share them. The periodic timer reads them through logOutput.
 */
package com.jalvadex.netframework.mina.tcp;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.netframework.common.SimpleRequest;
import com.jalvadex.netframework.kernal.NetBusiness;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.kernal.ReqAndBusinessMap;
import com.jalvadex.netframework.log.IPrefLogAccept;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServiceHandler extends IoHandlerAdapter implements IPrefLogAccept {
	private static Logger logger = Logger.getLogger("netframework");
	/**
	 * Shared by every instance and raised only when work-thread logging is on; otherwise they stay
	 * at zero.
	 */
	private static final AtomicInteger receivedCount=new AtomicInteger(0);
	private static final AtomicInteger sendCount=new AtomicInteger(0);
	private static final AtomicInteger exceptCount=new AtomicInteger(0);
	private boolean isNeedPackagePrefLog=false;
	private boolean isNeedWorkThreadPrefLog=false;
	
	public ServiceHandler(boolean isNeedWorkThreadPrefLog,boolean isNeedPackagePrefLog) {
		super();
		this.isNeedPackagePrefLog=isNeedPackagePrefLog;
		this.isNeedWorkThreadPrefLog=isNeedWorkThreadPrefLog;
	}

	public void sessionOpened(IoSession session) {
	}

	public void messageReceived(IoSession session, Object message) {
		if (message instanceof NetMessage) {
			message = new SimpleRequest((NetMessage) message);
		}
	    long threadId=Thread.currentThread().getId();
		// The message must be a SimpleRequest or a decoded NetMessage; anything else throws
		// ClassCastException outside the try.
		NetMessage msg = ((SimpleRequest) message).getNetMessage();
		// A request that carries no NetMessage gets no reply and its connection is dropped.
		if (msg == null) {
			logger.info("TID: "+threadId+" NET_ERROR [ServiceHandler.messageReceived] "
					+  "msg is error");
			session.close();
			return;
		}
		NetBusiness business = ReqAndBusinessMap
				.getRequestBusinessImpl(msg.getCmdId());
		// An unknown command id also closes the session without a reply.
		if (business == null) {
			logger.info("TID: "+threadId+" NET_ERROR [ServiceHandler.messageReceived] "+ "no class do this cmd: "
					+ msg.getCmdId());
			session.close();
			return;
		}
		String key="";
		try {
			BSPkgHead pkgHead = msg.getPkgHead();
			key=session.getRemoteAddress().toString()+"|"+pkgHead.getDwCommand()+"|"+pkgHead.getDwSerialNo();
			Map<String,Long> map=(Map<String,Long>)session.getAttribute(key);
			if(map==null)
				map = new HashMap<String,Long>();
			long startWorkTime=System.currentTimeMillis();
		    // The request's live time is taken as its wait before work. With work starting at 1000
		    // and a live time of 30, STARTDECODETIME and ENDDECODETIME both become 970.
		    long waitForWork=((SimpleRequest) message).getLiveTime();
		    long endWorkTime=0;
		    if(this.isNeedWorkThreadPrefLog)
		    	    receivedCount.getAndIncrement();
			Object response = business.callMethod(
					ReqAndBusinessMap.getRequestMehodName(msg.getCmdId()),
					ReqAndBusinessMap.getRequestClazz(msg.getCmdId()), msg);
			// A null result sends nothing and leaves the session open.
			if (response != null) {
				if (pkgHead != null) {
					((NetMessage) response).setPkgHead(pkgHead);
				}
				endWorkTime=System.currentTimeMillis();
				if (this.isNeedPackagePrefLog&&map!=null)
				{
					    Long startDecodeTime=startWorkTime-waitForWork;
						map.put("STARTDECODETIME",startDecodeTime);
						map.put("ENDDECODETIME", startDecodeTime);
						map.put("STARTWAITEFORWORKTIME", startWorkTime);
						session.setAttribute("isNeedPackagePrefLog", "");
						map.put("STARTWAITEFORWORKTIME", startWorkTime);
						map.put("ENDWAITEFORWORKTIME", endWorkTime);
						map.put("SERVICEWORKID", threadId);
						// Work runs directly on this thread, so there is no worker queue to count.
						map.put("WAITEFORWORKCOUNT", 0L);
						session.setAttribute(key, map);
				}
				if(this.isNeedWorkThreadPrefLog)
						sendCount.getAndIncrement();
				session.write(response);
			}

		} catch (Exception e) {
			// Errors from building the key or from the business call are counted, logged and end
			// with the session closed.
			if(this.isNeedWorkThreadPrefLog)
				exceptCount.getAndIncrement();
			logger.info("TID: "+threadId+" NET_ERROR [ServiceHandler.messageReceived] "
					+ "in dowork: " + e.getMessage());
			session.close();
		}

	}

	public void sessionIdle(IoSession session, IdleStatus status) {
	}

	/**
	 * Both branches end without acting, so errors reaching here are neither logged nor acted on.
	 */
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
		// Reports the totals since the last reset, summed over all instances.
		logger.info("TID: "+Thread.currentThread().getId()+" NET_PREF {REC: " + receivedCount.get() + " SND: "
				+ sendCount.get() 
				+" EXCEPTION: "+exceptCount.get()
				+ "}");
	}
	
	@Override
	public void retSetLogState() {

		// Because the counters are static, this zeroes them for every ServiceHandler instance.
		exceptCount.set(0);
		receivedCount.set(0);
		sendCount.set(0);
	}
}
