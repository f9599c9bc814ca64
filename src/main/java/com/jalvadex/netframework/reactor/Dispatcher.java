package com.jalvadex.netframework.reactor;

import com.jalvadex.netframework.reactor.common.Notify;
import com.jalvadex.netframework.reactor.common.Request;
import com.jalvadex.netframework.reactor.common.Response;
import com.jalvadex.netframework.reactor.event.IoServiceListener;
import com.jalvadex.netframework.reactor.service.IoService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 进程内唯一的事件通知者: 每个事件按加入的顺序通知所有监听者; 监听者抛出的异常交给各监听者的 onError.
 */
public class Dispatcher implements Notify, IoService {

	private static final Dispatcher notifier = new Dispatcher();

	private final List<IoServiceListener> listeners = new CopyOnWriteArrayList<IoServiceListener>();

	private Dispatcher() {
	}

	public static Dispatcher getNotifier() {
		return notifier;
	}

	public void addListener(IoServiceListener l) {
		listeners.add(l);
	}

	public void removeListener(IoServiceListener l) {
		listeners.remove(l);
	}

	public void fireOnAccept() {
		for (IoServiceListener l : listeners) {
			try {
				l.onAccept();
			} catch (Exception e) {
				fireOnError("onAccept: " + e);
			}
		}
	}

	public void fireOnAccepted(Request request) {
		for (IoServiceListener l : listeners) {
			try {
				l.onAccepted(request);
			} catch (Exception e) {
				fireOnError("onAccepted: " + e);
			}
		}
	}

	public void fireOnRead(Request request) {
		for (IoServiceListener l : listeners) {
			try {
				l.onRead(request);
			} catch (Exception e) {
				fireOnError("onRead: " + e);
			}
		}
	}

	public void fireOnWrite(Request request, Response response) {
		for (IoServiceListener l : listeners) {
			try {
				l.onWrite(request, response);
			} catch (Exception e) {
				fireOnError("onWrite: " + e);
			}
		}
	}

	public void fireOnClosed(Request request) {
		for (IoServiceListener l : listeners) {
			try {
				l.onClosed(request);
			} catch (Exception e) {
				fireOnError("onClosed: " + e);
			}
		}
	}

	public void fireOnError(String error) {
		for (IoServiceListener l : listeners) {
			l.onError(error);
		}
	}
}
