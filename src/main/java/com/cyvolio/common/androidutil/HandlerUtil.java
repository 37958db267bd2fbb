package com.cyvolio.common.androidutil;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/** A Handler that holds its owner weakly, so a pending message does not keep it alive. */
public class HandlerUtil {
	public interface MessageListener {
		void handleMessage(Message msg);
	}

	public static class StaticHandler extends Handler {
		private final WeakReference<MessageListener> mListener;

		public StaticHandler(MessageListener listener) {
			mListener = new WeakReference<MessageListener>(listener);
		}

		@Override
		public void handleMessage(Message msg) {
			MessageListener listener = mListener.get();
			if (listener != null) {
				listener.handleMessage(msg);
			}
		}
	}
}
