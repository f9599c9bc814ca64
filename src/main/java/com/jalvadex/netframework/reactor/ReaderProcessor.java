/*
 * Decodes framed requests on keys the acceptor hands over: processRequest queues a key and wakes
 * the worker thread, which takes keys oldest first and calls read. Each frame is a 6-byte header,
 * a 0x55AA marker short and a big-endian int body length, then that many body bytes. These become
 * the Request attachment's input before onRead fires and the key goes back to the acceptor. read
 * repeats this until the channel has no more data, closing the key on end of stream, a bad header
 * or any exception.
 */
package com.jalvadex.netframework.reactor;

import com.jalvadex.netframework.itil.ItilHepler;
import com.jalvadex.netframework.reactor.common.NamePreservingRunnable;
import com.jalvadex.netframework.reactor.common.Request;
import com.jalvadex.netframework.reactor.processor.Processor;
import com.jalvadex.netframework.util.ReactorNetUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class ReaderProcessor implements Processor {
	
	/**
	 * The logger that messages may be appended to.
	 */
	private static Logger logger = Logger.getLogger("netframework");

	//要处理的链接队列
	private final List<SelectionKey> readQueue = new ArrayList<SelectionKey>();

	private final Object lock = new Object();

	private final Executor executor;

	private final String threadName;

	private Worker worker;

	private static Dispatcher notifier = Dispatcher.getNotifier();

	/**
	 * Caps the first body allocation; longer bodies are enlarged through grow as the data arrives.
	 */
	private static final int INITIAL_BODY_CAPACITY = 8192;

	private final SocketAcceptor service;
	
	
	ReaderProcessor(String threadName, Executor executor, SocketAcceptor service){
		this.threadName = threadName;
		this.executor = executor;
		this.service = service;
	}

	/**
	 * Start the worker thread. If the thread is already started, this method
	 * does nothing.
	 */
	public void startupWorker() throws IOException {
		synchronized (lock) {
			if (worker == null) {
				worker = new Worker();
				executor.execute(new NamePreservingRunnable(worker, threadName));
			}
		}
	}




	/**
	 * Waits on the readQueue monitor until processRequest adds a key, then decodes it outside the
	 * lock so producers are not held during I/O. An interrupt ends the thread; any other exception
	 * is dropped and the loop goes on.
	 */
	private class Worker implements Runnable {
		public void run() {
			while (true) {
				try {
					SelectionKey key = null;
					
					synchronized (readQueue) {
						while (readQueue.isEmpty()) {
							readQueue.wait();
						}
						key = readQueue.remove(0);
					}
					
					if (key != null) {
						read(key);
					}

				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
				}
			}
		}
	}

	
	/**
	 * This is where the decoding takes place
	 * 
	 */
	public void read(SelectionKey key) {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		ByteBuffer requestHeader = null;
		ByteBuffer requestBody = null;
		requestHeader = ByteBuffer.allocate(6);
		try {
			while(true){
				requestHeader.clear();
				int readRet = 0;
				// Once part of a header has arrived, its rest is awaited as the body's is below.
				while (requestHeader.hasRemaining() && ((readRet = socketChannel.read(requestHeader)) > 0
						|| (readRet == 0 && requestHeader.position() > 0))) {
				}
				// A negative result means the peer closed, even partway through a header; zero
				// means nothing waited at the start of a frame, so the method returns without
				// closing the key.
				if (readRet < 0) {
					ReactorNetUtil.closeSelectionKey(key);
					return;
				}
				else if (readRet == 0) {
					return;
				}
				requestHeader.flip();
				// ByteBuffer defaults to big-endian, so the first two bytes must be 0x55 then
				// 0xAA.
				short PkgHeadSTX = requestHeader.getShort();
				if (PkgHeadSTX != (short) 0x55AA) {
					ItilHepler.toNetErrorItilid();
					logger.info("TID: "
							+ Thread.currentThread().getId()
							+ " NET_DECODE_ERROR Invalid pkg recved:PkgHeadSTX <0x"
							+ Long.toHexString(PkgHeadSTX)
							+ "> invalid, from "
							+ socketChannel.socket().getInetAddress()
									.getHostAddress());
					ReactorNetUtil.closeSelectionKey(key);
					return;
				}
				int bodyLength = requestHeader.getInt();
				// A zero or negative length is rejected, since the body loop needs at least one
				// byte to read.
				if (bodyLength <= 0) {
					ItilHepler.toNetErrorItilid();
					logger.info("TID: "
							+ Thread.currentThread().getId()
							+ " NET_DECODE_ERROR Invalid pkg recved:iPkgLength<"
							+ bodyLength + "> invalid");
					ReactorNetUtil.closeSelectionKey(key);
					return;
				}
				//读取请求体
				requestBody = ByteBuffer.allocate(Math.min(bodyLength, INITIAL_BODY_CAPACITY));
				readRet = 0;
				// Reads until the declared length has arrived, repeating the call on zero-byte
				// reads. Example: length 20000 starts at 8192, grows to 16384, then to 20000.
				while (bodyLength > 0) {
					if (!requestBody.hasRemaining()) {
						requestBody = grow(requestBody, bodyLength);
					}
					readRet = socketChannel.read(requestBody);
					if (readRet < 0){
						break;
					}
					bodyLength -= readRet;
				}
				if (readRet < 0 || bodyLength > 0) {
					ItilHepler.toNetErrorItilid();
					ReactorNetUtil.closeSelectionKey(key);
					return;
				}
				requestBody.flip();
				Request request = (Request) key.attachment();
				// The whole backing array is handed over; grow never passes the declared length,
				// so it holds exactly the body.
				request.setDataInput(requestBody.array());
				// Listeners see the data first; the key is then queued on the acceptor, which
				// registers it for writing.
				notifier.fireOnRead(request);
				//放到写出队列去处理,由不同的worker线程处理
				service.processRequest(key);
			} //end while
		} catch (Exception e) {
			ItilHepler.toNetErrorItilid();
			logger.info("TID: " + Thread.currentThread().getId()
					+ " NET_DECODE_ERROR  decode Exception "
					+ e.getLocalizedMessage());
			ReactorNetUtil.closeSelectionKey(key);
		} finally{
			requestHeader.clear();
			if(requestBody != null){
				requestBody.clear();
				requestBody=null;
			}
		}
	}

	/**
	 * Adds the smaller of the bytes still owed and the current capacity, so capacity at most
	 * doubles and never exceeds the frame length. The old contents go to the front, with the
	 * position left just after them.
	 */
	private static ByteBuffer grow(ByteBuffer buffer, int remaining) {
		ByteBuffer larger = ByteBuffer.allocate(buffer.capacity()
				+ Math.min(remaining, buffer.capacity()));
		buffer.flip();
		larger.put(buffer);
		return larger;
	}

	public void processRequest(SelectionKey key) {
		synchronized (readQueue) {
			readQueue.add(key);
			readQueue.notifyAll();
		}
	}
}
