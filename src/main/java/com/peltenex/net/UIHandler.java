/*
 * Runs Message callbacks on the thread that called initialize, because a Handler created with no
 * arguments binds to that thread's Looper. initialize must be called before post, or post throws
 * InitializeException. Messages whose obj is not a Message are ignored.
 */
package com.peltenex.net;

import android.os.Handler;

public class UIHandler {
	private static Handler handler;

	public static void initialize() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					if (msg.obj instanceof Message) {
						((Message) msg.obj).execute();
					}
				}
			};
		}
	}

	public static void post(Message runnable) {
		if (handler == null) {
			throw new InitializeException();
		}

		android.os.Message msg = handler.obtainMessage();
		msg.obj = runnable;
		handler.sendMessage(msg);
	}

	public static class InitializeException extends RuntimeException {
		private static final long serialVersionUID = -6194745482617480522L;

		public InitializeException() {
			super();
		}

		public InitializeException(String detailMessage) {
			super(detailMessage);
		}
	}

	public interface Message {
		public void execute();
	}
}
