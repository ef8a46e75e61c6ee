/*
 * A process-wide registry that routes a task to the receiver registered for its integer type.
 * Registering the same type again replaces the earlier receiver.
 */
package com.alibaba.mobileim.utility;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 按任务类型把任务交给调用方注册的接收者（3：HJTribe会话）
 */
public class TaskReceiverMgr {
	private static final TaskReceiverMgr sInstance = new TaskReceiverMgr();
	private final Map<Integer, ITaskReceiver> mReceivers = new HashMap<Integer, ITaskReceiver>();

	public interface ITaskReceiver {
		void onTask(Object task, IWxCallback callback);
	}

	public static TaskReceiverMgr getInstance() {
		return sInstance;
	}

	public synchronized void registerTaskReceiver(int type, ITaskReceiver receiver) {
		mReceivers.put(type, receiver);
	}

	public void beginTask(int type, Object task, IWxCallback callback) {
		ITaskReceiver receiver;
		// Only the map lookup holds the lock. onTask runs outside it, so a slow receiver does not
		// hold up other threads' registrations or lookups.
		synchronized (this) {
			receiver = mReceivers.get(type);
		}
		if (receiver == null) {
			// With no receiver, the task is dropped after logging and the callback is never
			// invoked.
			WxLog.i("TaskReceiverMgr", "没有接收者, type=" + type);
			return;
		}
		receiver.onTask(task, callback);
	}
}
