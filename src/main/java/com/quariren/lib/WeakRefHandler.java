package com.quariren.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its target weakly, so a pending message does not keep a
 * finished activity alive. Messages that arrive after the target is gone are dropped.
 */
public class WeakRefHandler extends Handler {
	public interface IOnHandlerMessage {
		void handleMessage(Message msg);
	}

	private final WeakReference<IOnHandlerMessage> target;

	public WeakRefHandler(IOnHandlerMessage target) {
		super(Looper.getMainLooper());
		this.target = new WeakReference<IOnHandlerMessage>(target);
	}

	@Override
	public void handleMessage(Message msg) {
		IOnHandlerMessage t = target.get();
		if(t != null)
			t.handleMessage(msg);
	}
}
