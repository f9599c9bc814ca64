/*
 * Worker thread that takes network events off its own queue in arrival order and runs the business
 * handler mapped to each message's command id. Other threads feed it through addEvent, which wakes
 * run through the queue's monitor. A non-null handler result is encoded with the session's encoder
 * and queued on the session as a write request. Queue wait time, and optionally per-request
 * timings, are recorded along the way.
 */
package com.jalvadex.netframework.netio.worker;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.netframework.NetioNetServer;
import com.jalvadex.netframework.itil.ItilHepler;
import com.jalvadex.netframework.kernal.NetBusiness;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.kernal.ReqAndBusinessMap;
import com.jalvadex.netframework.netio.coder.ProtocolEncoder;
import com.jalvadex.netframework.netio.tcp.support.NetEvent;
import com.jalvadex.netframework.netio.tcp.support.WriteRequest;
import com.jalvadex.netframework.util.TimeUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

public class BusinessWorker extends Thread {

	private static Logger logger = Logger.getLogger("netframework");

	private Vector<NetEvent> eventQueue = new Vector<NetEvent>();

	/**
	 * Handlers are cached per command id; only run touches this map, so it needs no locking.
	 */
	private HashMap<Long, NetBusiness> businesses = new HashMap<Long, NetBusiness>();

	private NetioNetServer server;
	private boolean isNeedPackagePrefLog = false;

	public BusinessWorker(String name, NetioNetServer server,boolean isNeedPackagePrefLog) {
		super(name);
		this.server = server;
		this.isNeedPackagePrefLog = isNeedPackagePrefLog;
	}

	public void addEvent(NetEvent message) {
		synchronized (eventQueue) {
			eventQueue.add(message);
			eventQueue.notifyAll();
		}
	}

	@Override
	public void run() {

		NetEvent event = null;
		long threadId = Thread.currentThread().getId();
		long cmdId = 0;
		while (true) {
			synchronized (eventQueue) {

				// Rechecking after each wake handles spurious wakeups. Interrupts are swallowed,
				// so the thread keeps waiting rather than ending.
				while (eventQueue.isEmpty()) {
					try {
						eventQueue.wait();
					} catch (Exception e) {

					}
				}

				// Index 0 is the oldest event, which gives first-in first-out order.
				event = eventQueue.remove(0);
			}

			if (event != null) {
				// The message's live time is taken as how long it waited for a worker, and it goes
				// into NetStat's queue buckets.
				long waitForWorkTime = event.message.getLiveTime();
				server.netStat.addQueueTimeStat(waitForWorkTime);// add queuetime
				
				cmdId = event.message.getCmdId();

				NetBusiness business = businesses.get(cmdId);

				// The first use of a command id builds its handler through ReqAndBusinessMap and
				// keeps it for later events.
				if (business == null) {
					business = ReqAndBusinessMap
							.getRequestBusinessImpl(cmdId);
					businesses.put(cmdId, business);
				}
				long startWork = System.currentTimeMillis();
				long endWork = 0;
				long startEncodeTime = 0;
				long endEncodeTime = 0;
				try {
					BSPkgHead pkgHead= event.message.getPkgHead();
					Object response = business.callMethod(
							ReqAndBusinessMap.getRequestMehodName(cmdId),
							ReqAndBusinessMap.getRequestClazz(cmdId),
							event.message);
					if(response != null)
					{
						// Copying the request head onto the response means the encoded reply
						// carries the request's head fields, such as its serial number.
						if (pkgHead != null){
							((NetMessage)response).setPkgHead(pkgHead);
						}
						// One timestamp both ends the handler timing and starts the encode timing,
						// so WC in the log is handler time and EC is encode time.
						startEncodeTime = endWork = System.currentTimeMillis();
						ProtocolEncoder protocolEncoder = event.netSession
								.getProtocolCodecFactory().getEncoder();
						ByteBuffer byteBuffer = protocolEncoder
								.encode((NetMessage) response);
						endEncodeTime = System.currentTimeMillis();
						// The request's born time travels with the reply.
						event.netSession
								.addWriteRequest(new WriteRequest(byteBuffer,event.message.getBornTime()));
						
						if(isNeedPackagePrefLog)
						{
							//打印使用pkgHead这个对象中包含的信息，如：序列号等
							StringBuffer sb = new StringBuffer();
							sb.append("TID: ");
							sb.append(threadId);
							sb.append(" ");
							sb.append(event.netSession.getChannel().socket().getRemoteSocketAddress());
							sb.append(" ");
							sb.append("NET_WORK: cmd[ 0x");
							sb.append(Long.toHexString(cmdId));
							sb.append(" ]");
							sb.append("seqNo[ ");
							sb.append(pkgHead == null ? "" : pkgHead.getDwSerialNo());
							sb.append(" ]");
							sb.append("WQC[ ");
							sb.append(eventQueue.size());
							sb.append(" ]");
							sb.append("WFW[ ");
							sb.append(waitForWorkTime);
							sb.append(" ]");
							sb.append("WC[ ");
							sb.append(endWork - startWork);
							sb.append(" ]");
							sb.append("EC[ ");
							sb.append(endEncodeTime - startEncodeTime);
							sb.append(" ]");
							sb.append("ST[ ");
							sb.append(TimeUtil.getDateString(System.currentTimeMillis()));
							sb.append(" ]");
							logger.info(sb.toString());
						}
					}
				} catch (Exception e) {
					// Any failure in handler lookup, the handler itself or encoding is counted
					// through ItilHepler and logged, and the loop then carries on with the next
					// event.
					ItilHepler.toServiceErrorItilid();
					logger.info("TID: " + threadId + " BusinessWorker Thread  "
							+ Thread.currentThread().getName()
							+ "     run Exception : "
							+ e.getLocalizedMessage());
				}

			}
		}
	}
}
