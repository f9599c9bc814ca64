/*
 * Runs a single consumer thread that takes queued session/request pairs and dispatches each to the
 * business object registered for its command id. addEvent puts events on a shared queue and wakes
 * the thread, and run takes them in arrival order and writes any non-null response back to the
 * same session. When work-thread logging is on, wait and processing times are collected into two
 * shared vectors that other threads read and clear. When package logging is on, per-packet timings
 * are stored on the session under a remote-address|command|serial key.
 */
package com.jalvadex.netframework.mina.worker;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.netframework.common.SimpleRequest;
import com.jalvadex.netframework.itil.ItilHepler;
import com.jalvadex.netframework.kernal.NetBusiness;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.kernal.ReqAndBusinessMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.mina.common.IoSession;

public class BusinessWorker extends Thread {

	private static Logger logger = Logger.getLogger("netframework_error");

	/**
	 * FIFO queue shared by producer threads and run; its own monitor guards both the contents and
	 * the wait/notify handshake.
	 */
	private Vector<NetEvent> eventQueue = new Vector<NetEvent>();

	private HashMap<Long, NetBusiness> businesses = new HashMap<Long, NetBusiness>();

	private boolean isNeedWorkThreadPrefLog = false;

	/**
	 * Processing times in milliseconds, appended only while isNeedWorkThreadPrefLog is true; the
	 * getter hands out the live vector, so readers should lock on it as this class does.
	 */
	private Vector<Long> NetEventConsumerTime = new Vector<Long>();

	private Vector<Long> NetEventWaitTime = new Vector<Long>();
	
	private boolean isNeedPackagePrefLog = true;

	public boolean isNeedPackagePrefLog() {
		return isNeedPackagePrefLog;
	}

	public void setNeedPackagePrefLog(boolean isNeedPackagePrefLog) {
		this.isNeedPackagePrefLog = isNeedPackagePrefLog;
	}

	public Vector<Long> getNetEventConsumerTime() {
		return NetEventConsumerTime;
	}

	public void setNetEventConsumerTime(Vector<Long> netEventConsumerTime) {
		NetEventConsumerTime = netEventConsumerTime;
	}

	public Vector<Long> getNetEventWaitTime() {
		return NetEventWaitTime;
	}

	public void setNetEventWaitTime(Vector<Long> netEventWaitTime) {
		NetEventWaitTime = netEventWaitTime;
	}

	public boolean isNeedWorkThreadPrefLog() {
		return isNeedWorkThreadPrefLog;
	}

	public void setNeedWorkThreadPrefLog(boolean isNeedWorkThreadPrefLog) {
		this.isNeedWorkThreadPrefLog = isNeedWorkThreadPrefLog;
	}

	public BusinessWorker() {

	}

	public void addEvent(IoSession session, SimpleRequest message) {
		synchronized (eventQueue) {
			eventQueue.add(new NetEvent(session, message));
			// Called while holding the queue lock, so the waiting run loop cannot miss the wakeup
			// between its isEmpty check and wait.
			eventQueue.notify();
		}
	}

	public void run() {

		long threadId = Thread.currentThread().getId();
		while (true) {
			NetEvent event = null;

			synchronized (eventQueue) {
				// Re-checks emptiness after every wakeup; exceptions from wait, including
				// interruption, are swallowed, so the thread never leaves this loop.
				while (eventQueue.isEmpty()) {
					try {
						eventQueue.wait();
					} catch (Exception e) {
					}
				}
				event = eventQueue.remove(0);
			}

			if (event == null)
				continue;

			NetMessage req = event.message.getNetMessage();

			// A request that yields no NetMessage cannot be dispatched, so the connection is
			// dropped.
			if (req == null) {

				event.session.close();
				continue;
			}

			NetBusiness business = ReqAndBusinessMap
					.getRequestBusinessImpl(req.getCmdId());

			// No handler is registered for this command id: an error is counted and logged, and
			// the session is closed.
			if (business == null) {
				ItilHepler.toServiceErrorItilid();

				logger.info("TID: " + threadId
						+ "NET_WORK_ERROR no class deal with this cmd: "
						+ req.getCmdId());

				event.session.close();
				continue;
			}
			String key = "";
			try {
				BSPkgHead pkgHead = req.getPkgHead();

				//检查unpack时间
				if (isNeedWorkThreadPrefLog) {
					synchronized (NetEventWaitTime) {
						//等待接包时间
						NetEventWaitTime.add(req.getLiveTime());
					}

				}

				//建立转发map关系
				key = event.session.getRemoteAddress().toString()
						+ "|" + pkgHead.getDwCommand() + "|"
						+ pkgHead.getDwSerialNo();

				// Timing map from an earlier packet with the same key is reused; otherwise a fresh
				// one is filled below.
				Map<String, Long> map = (Map) event.session
						.getAttribute(key);
				if (map == null) {
					map = new HashMap<String, Long>();
				}

				// Queue depth read after this event was removed, without the lock, so it is only a
				// snapshot.
				long count = eventQueue.size();
				long startWorkTime = System.currentTimeMillis();

				long endWorkTime = 0l;

				long waitForWork = event.message.getLiveTime();

				Object response = business.callMethod(
						ReqAndBusinessMap.getRequestMehodName(req.getCmdId()),
						ReqAndBusinessMap.getRequestClazz(req.getCmdId()), req);

				// A null response writes nothing and leaves the session open.
				if (response != null) {
					if (pkgHead != null) {

						((NetMessage) response).setPkgHead(pkgHead);
						((NetMessage) response).setNetSeqNo(event.message
								.getNetSeqNo());
					}

					endWorkTime = System.currentTimeMillis();

					if (isNeedWorkThreadPrefLog) {
						synchronized (NetEventConsumerTime) {

							//业务处理耗时
							NetEventConsumerTime.add(endWorkTime
									- startWorkTime);
						}

					}

					if (isNeedPackagePrefLog && map != null) {

						// The request's live time is subtracted from the start of work, for
						// example 1000 - 30 = 970, and that value is stored as both decode start
						// and decode end.
						Long startDecodeTime = startWorkTime - waitForWork;

						map.put("STARTDECODETIME", startDecodeTime);

						//结束decode时间
						map.put("ENDDECODETIME", startDecodeTime);

						//开始排队处理时间
						map.put("STARTWAITEFORWORKTIME", startWorkTime);

						event.session.setAttribute("isNeedPackagePrefLog", "");

						//结束排队处理时间
						map.put("ENDWAITEFORWORKTIME", endWorkTime);

						map.put("WAITEFORWORKCOUNT", count);

						map.put("SERVICEWORKID", threadId);

						event.session.setAttribute(key, map);
					}

					event.session.write(response);

				}

			} catch (Exception e) {
				// Any failure while handling one event closes only that session; the loop goes on
				// with the next event.
				ItilHepler.toServiceErrorItilid();
				event.session.close();
				logger.info("TID: " + threadId
						+ " NET_WORK_ERROR PACKAGE ERROR:"
						+ e.getLocalizedMessage());
			}

		}
	}

	public int getNetEventCount() {
		return eventQueue.size();
	}

	public void resetNetServiceConsumerTimeQueue() {
		// Clears only while logging is on; otherwise the vector is left as it is.
		if (isNeedWorkThreadPrefLog) {
			synchronized (NetEventConsumerTime) {
				NetEventConsumerTime.clear();
			}

		}

	}

	public void resetNetServiceWaitTimeQueue() {
		if (isNeedWorkThreadPrefLog) {
			synchronized (NetEventWaitTime) {
				NetEventWaitTime.clear();
			}

		}

	}

	public long getFirstEventWaitTime() {

		long waitTime = 0;
		synchronized (eventQueue) {
			if (eventQueue.isEmpty()) {
				waitTime = 0;
			} else {

				// Adds up the live time of every queued event rather than only the head, for
				// example 5 + 10 + 20 = 35 for three events.
				for (int i = 0; i < eventQueue.size(); i++) {

					waitTime += eventQueue
							.get(i).message.getLiveTime();
				}
			}

		}

		return waitTime;

	}

}
