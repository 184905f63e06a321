/*
 * Coalesces change notifications onto one background handler thread, which the first getInstance
 * call creates and starts. scheduleNotify drops any pending message and posts a new one 400 ms
 * later, so a burst of calls produces one onChanged per listener, after the last call. Listeners
 * sit in a HashSet, so a listener added twice is called once.
 */
package com.lanrilor.bizlib.db;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

public class WorkspaceNotifier extends Handler {
	private static WorkspaceNotifier instance = null;
	Set<ChangeListener> listeners = new HashSet<ChangeListener>();
	private static HandlerThread thread;
	private WorkspaceNotifier(HandlerThread thread) {
		super(thread.getLooper());
	}
	
	public synchronized static WorkspaceNotifier getInstance() {
		if (instance == null) {
			thread = new HandlerThread("LanrilorDBThread");
			thread.start();
			instance = new WorkspaceNotifier(thread);
		}
		return instance;
	}
	
	public synchronized void addListener(ChangeListener listener) {
		listeners.add(listener);
	}
	
	public interface ChangeListener {
		public void onChanged();
	}

	public void scheduleNotify() {
		// Example: calls at 0, 100 and 300 ms leave a single message, delivered around 700 ms.
		removeMessages(0);
		sendEmptyMessageDelayed(0, 400);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			notifyListeners();
			break;

		default:
			break;
		}
	}

	public synchronized void notifyListeners() {
		for (ChangeListener listener : listeners) {
			listener.onChanged();
		}
	}
}
