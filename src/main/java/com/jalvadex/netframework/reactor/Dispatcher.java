/*
 * Fans each I/O event out through one helper that wraps the call for every listener. Because the
 * list is copy-on-write, a listener may be added or removed during a notification; the loop
 * already running goes on over the old snapshot.
 */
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

	/**
	 * The constructor is private, so getNotifier returns the only instance.
	 */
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
		each("onAccept", l -> l.onAccept());
	}

	public void fireOnAccepted(final Request request) {
		each("onAccepted", l -> l.onAccepted(request));
	}

	public void fireOnRead(final Request request) {
		each("onRead", l -> l.onRead(request));
	}

	public void fireOnWrite(final Request request, final Response response) {
		each("onWrite", l -> l.onWrite(request, response));
	}

	public void fireOnClosed(final Request request) {
		each("onClosed", l -> l.onClosed(request));
	}

	private interface Event {
		void fire(IoServiceListener l) throws Exception;
	}

	/**
	 * A listener that throws does not stop the others: the error, e.g. "onRead:
	 * java.io.IOException: x", goes to every listener's onError, and the loop then moves on to the
	 * next listener.
	 */
	private void each(String name, Event event) {
		for (IoServiceListener l : listeners) {
			try {
				event.fire(l);
			} catch (Exception e) {
				fireOnError(name + ": " + e);
			}
		}
	}

	/**
	 * Exceptions from onError itself are not caught here, so one that throws ends this loop and
	 * leaves the fire method.
	 */
	public void fireOnError(String error) {
		for (IoServiceListener l : listeners) {
			l.onError(error);
		}
	}
}
