/*
 * Holds a single TCP connection to the camera on a background thread and sends queued Requests one
 * at a time, writing the next only after the current one has been answered. Callers go through
 * req, which hands a Request to the IO runnable's queue under requestLock. The IO thread takes
 * requests from that queue, writes them, then blocks in a Selector until data arrives or offer
 * wakes it. Replies with msg_id go to the NotificationListener, and replies with rval complete the
 * last written request. exit sends stop-session, waits for the thread to end and drops the
 * singleton, so a later getInstance opens a fresh connection.
 */
package com.peltenex.net;

import com.peltenex.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Requester {
	private static final Object instanceLock = new Object();
	/**
	 * Guards requestBuffer and the isEvtBlocked handshake between caller threads in offer and the
	 * IO thread.
	 */
	private static final Object requestLock = new Object();
	private static Requester instance;

	/**
	 * The first call creates the instance and, through the constructor, starts the connection
	 * thread.
	 */
	public static Requester getInstance() {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new Requester();
			}
			return instance;
		}
	}

	public interface ConnectStatusListener {
		public void onConnected();
		public void onDisconnected(Throwable cause);
	}

	public interface NotificationListener {
		public void notify(int notify, int error);
	}

	private Thread runner;
	/**
	 * No-op defaults let the IO thread invoke callbacks before any listener is set.
	 */
	private ConnectStatusListener connectStatusListener = new ConnectStatusListener() {
		@Override
		public void onConnected() {}

		@Override
		public void onDisconnected(Throwable e) {}
	};
	private NotificationListener notificationListener = new NotificationListener() {
		@Override
		public void notify(int notify, int error) {}
	};
	private IORunnable ioRunnable = new IORunnable();

	private Requester() {
		// runnable must be true before the thread starts, or the loop would exit on its first
		// pass.
		ioRunnable.setRunnable(true);
		runner = new Thread(ioRunnable);
		runner.start();
	}

	public void exit() {
		// Both outcomes end the loop: the listener runs inside the IO loop, so the flag is read on
		// the next pass. offer gives stop-session priority and clears queued requests.
		req(Request.JSON_STOP_SESSION, new Request.ResponseListener() {
			@Override
			public void onSuccess(JSONObject rsp) {
				ioRunnable.setRunnable(false);
			}
			@Override
			public void onFailure(int error) {
				ioRunnable.setRunnable(false);
			}
		});
		try {
			// Returns only after the IO thread leaves its loop, either after the stop-session
			// reply or after a connection error.
			runner.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Runs even if the join is interrupted, so getInstance builds a new Requester next
			// time.
			synchronized (instanceLock) {
				instance = null;
			}
		}
	}

	public void setNotificationListener(NotificationListener l) {
		// The listener is called on the IO thread.
		this.notificationListener = l;
	}

	/**
	 * To send the request with response handler
	 * @param jsonQuery The request data.
	 * @param l The response handler.
	 */
	public void req(String jsonQuery, Request.ResponseListener l) {
		// Reads the field once because run's finally block sets ioRunnable to null when the thread
		// ends. From then on, requests are dropped without any callback.
		IORunnable io = ioRunnable;
		if (io != null) {
			io.offer(new Request(jsonQuery, l));
		}
	}

	public void setConnectStatusListener(ConnectStatusListener cl) {
		this.connectStatusListener = cl;
	}


	private class IORunnable implements Runnable {
		private static final int PORT = 7878;
		/**
		 * Each readable event is handled with a single read of at most READ_CAPACITY bytes.
		 */
		private static final int WRITE_CAPACITY = 4096;
		private static final int READ_CAPACITY = 4096;
		/**
		 * select returns 0 when offer wakes it and no channel is ready.
		 */
		private static final int EVT_CANCEL = 0;

		private Selector selector;
		private SocketChannel channel;

		/**
		 * waitingForResponse is set by write and cleared when an rval reply arrives; while it is
		 * true, no new request is written. isEvtBlocked is true while the IO thread is in or
		 * entering select, which tells offer whether a wakeup is needed.
		 */
		private volatile boolean waitingForResponse;
		private volatile boolean isEvtBlocked;

		private boolean runnable;
		private LinkedList<Request> requestBuffer = new LinkedList<Request>();

		public void setRunnable(boolean runnable) {
			synchronized (this) {
				this.runnable = runnable;
			}
		}

		@Override
		public void run() {
			try {
				selector = Selector.open();
				// open(address) connects in blocking mode, so it returns connected or throws. The
				// finishConnect loop below therefore returns true at once.
				channel = SocketChannel.open(new InetSocketAddress(Request.HOST, PORT));
				channel.configureBlocking(false);

				// Register to selector before finishing connect.
				channel.register(selector, SelectionKey.OP_READ);

				while (!channel.finishConnect()) {
				}
				connectStatusListener.onConnected();

				SelectionKey key;
				int evt;
				JSONObject rsp;
				Request request = null;
				for (;;) {
					if (!runnable) {
						Logger.s("[SAFE] END IO THREAD...");
						break;
					}
					Logger.d("Runner", ">>> Running runner!!!");
					synchronized (requestLock) {
						// At most one request is written per pass, and only when no earlier reply
						// is still outstanding.
						if (!requestBuffer.isEmpty() && !waitingForResponse) {
							// Read data from buffer if the buffer is not empty
							// and thread not blocked.
							request = requestBuffer.poll();
							write(request.getJsonQuery());
						}
						// Set before requestLock is released, so that a request offered from here on
						// wakes the select below, or makes it return at once.
						isEvtBlocked  = true;
					}

					evt = selector.select(); 	// Blocked, waiting for response.
					isEvtBlocked  = false;
					Logger.s(evt == EVT_CANCEL ? "EVT CANCEL..." : "RECEIVED...");
					if (evt != EVT_CANCEL) {
						Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
						Logger.s("HAS KEY CHANNEL [" + keys.hasNext() + "]");
						while (keys.hasNext()) {
							key = keys.next();
							if (key.isReadable()) {
								rsp = read(key);
								// Notifications do not clear waitingForResponse, so the pending
								// request keeps waiting. The error is sent with its sign flipped:
								// a param of [-5] yields notify(code, 5), and a missing param
								// yields 0.
								if (rsp.has(Request.JSON_KEY_MSG_ID)) {
									int notiCode = rsp.getInt(Request.JSON_KEY_MSG_ID);
									int errCode = 0;
									if (rsp.has(Request.JSON_KEY_PARAM)) {
										errCode = rsp.getJSONArray(Request.JSON_KEY_PARAM).getInt(0);
									}
									notificationListener.notify(notiCode, -errCode);
								} else {
									// getInt throws JSONException if the reply has neither msg_id
									// nor rval, which ends the loop through the catch blocks
									// below.
									int rval = rsp.getInt(Request.JSON_KEY_RVAL);
									if (rval == Request.RSP_SUCCESS) {
										request.getResponseListener().onSuccess(rsp);
									} else {
										request.getResponseListener().onFailure(rval);
									}
									// Clearing this lets the next pass write the next queued
									// request.
									waitingForResponse = false;
								}
							}
                            // (Important) Remove the key after handling the readable event made by the current key,
                            // Otherwise the selector will always work on the same key in next select process.
                            keys.remove();
						}
					}
				}

			} catch(SocketException e) {
				// Every failure in connecting, selecting, reading, writing or parsing ends the
				// connection and is reported once through onDisconnected. The later catch blocks
				// do the same thing.
				e.printStackTrace();

				connectStatusListener.onDisconnected(e);
			} catch(NotYetConnectedException e) {
				e.printStackTrace();

				connectStatusListener.onDisconnected(e);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();

				connectStatusListener.onDisconnected(e);
			} catch (IOException e) {
				e.printStackTrace();

				connectStatusListener.onDisconnected(e);
			} catch (JSONException e) {
				e.printStackTrace();

				connectStatusListener.onDisconnected(e);
			} catch (Exception e) {
				e.printStackTrace();

				connectStatusListener.onDisconnected(e);
			} finally {
				// Closing both resources and nulling ioRunnable lets exit's join return and makes
				// req drop later requests.
				setRunnable(false);
				try {
					if (selector != null) {
						selector.close();
						selector = null;
					}
					if (channel != null) {
						channel.close();
						channel = null;
					}
					synchronized (this) {
						ioRunnable = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void offer(Request request) {
			// A wakeup is needed only when the IO thread is parked in select and is not waiting
			// for a reply. Otherwise it will check the queue on its next pass anyway.
			boolean doWakeUp = false;
			synchronized (requestLock) {
				switch (checkPriorityRequest(request)) {
					case Request.REQ_ID_STOP_SESSION:
						// Clear all request cause  by the top priority.
						requestBuffer.clear();
						requestBuffer.add(request);
						doWakeUp = isEvtBlocked && !waitingForResponse;
						break;
					case Request.REQ_ID_CHECK_DEVICE_ALIVE:
						// Goes ahead of queued requests but still waits for any outstanding reply.
						requestBuffer.addFirst(request);
						doWakeUp = isEvtBlocked && !waitingForResponse;
						break;
					default:
						// An ordinary request wakes the thread only if the queue was empty before
						// it was added; otherwise an earlier offer has already made that decision.
						doWakeUp = isEvtBlocked && !waitingForResponse && requestBuffer.isEmpty();
						requestBuffer.offer(request);
				}
				if (doWakeUp) {
					selector.wakeup();
				}
			}
		}

		private int checkPriorityRequest(Request request) {
			// Returns -1 for ordinary requests and also when msg_id is missing or not numeric,
			// because compare's JSONException is caught here.
			int rst = -1;
			try {
				if (request.compare(Request.JSON_KEY_MSG_ID, Request.REQ_ID_STOP_SESSION)) {
					rst = Request.REQ_ID_STOP_SESSION;
				} else if (request.compare(Request.JSON_KEY_MSG_ID, Request.REQ_ID_CHECK_DEVICE_ALIVE)) {
					rst = Request.REQ_ID_CHECK_DEVICE_ALIVE;
				} else {
					rst = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return rst;
		}

		/**
		 * Assumes one whole message arrives per read and drops the final byte read. For example,
		 * 20 bytes read yield a 19-byte UTF-8 string, which must parse as a JSONObject or
		 * JSONException is thrown.
		 */
		private JSONObject read(SelectionKey key) throws IOException, NotYetConnectedException, JSONException {
			int len;
			SocketChannel channel = (SocketChannel) key.channel();
			ByteBuffer src = ByteBuffer.allocateDirect(READ_CAPACITY);
			JSONObject obj = null;
			try {
				len = channel.read(src);

				// Padding with +1 to remove tailed symbol.(like "}^@^@")
				src.flip();
				byte[] dst = new byte[len - 1];
				src.get(dst);
				String jsonStr = new String(dst, "UTF-8");
				obj = new JSONObject(jsonStr);
				if (obj.has(Request.JSON_KEY_MSG_ID)) {
					Logger.s("++++++++++++++++++++++++++++++++++++++++++++++++++");
					Logger.s("<--- NOTI = " + obj.toString());
					Logger.s("++++++++++++++++++++++++++++++++++++++++++++++++++");
				} else {
					Logger.s("<--- RES = " + obj.toString());
					Logger.s("--------------------------------------------------");
				}
			} finally {
				clearBuffer(src);
			}
			return obj;
		}

		private void write(String jsonQuery) throws IOException {
			// getBytes uses the platform default charset. The bytes go out in a single write call.
			byte[] dst = jsonQuery.getBytes();
			ByteBuffer src = ByteBuffer.allocateDirect(dst.length);
			try {
				src.put(dst);
				src.flip();
				channel.write(src);
				Logger.s("---> REQ = " + jsonQuery);
			} finally {
				clearBuffer(src);
			}
			// Set only after the write returns, so a write that throws leaves the flag unchanged.
			waitingForResponse = true;
		}

		private void clearBuffer(ByteBuffer bb) {
			if (bb != null) {
				// clear resets position and limit; it does not erase the contents.
				bb.clear(); // Make buffer ready for next usage!
			}
		}
	}
}
