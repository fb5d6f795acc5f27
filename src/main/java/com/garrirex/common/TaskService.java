/*
 * Intent service base class that reports progress as Messages to a Handler supplied by a bound
 * client. send builds a message, keeps it as mLastMessage and forwards a copy. When a client
 * attaches through TaskBinder.setHandler, the last message is replayed, so a client that
 * reconnects sees the latest state at once. With no handler attached, messages are dropped but the
 * last one is still kept.
 */
package com.garrirex.common;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

//Base intent service that reports task progress to a bound handler
public abstract class TaskService extends IntentService {
	
	public static final String SCAN = "com.garrirex.retro8.action.SCAN";
	public static final String DRIVE = "com.garrirex.retro8.action.DRIVE";
	public static final String DRIVE_ONLY = "com.garrirex.retro8.action.DRIVE_ONLY";
	
	/**
	 * Values for Message.what: the kind of update that is being sent.
	 */
	public static final int ON_PROGRESS = 1, ON_COMPLETE = 2, ON_TASK_CHANGE = 3, ON_EXCEPTION = 4, ON_BITMAP = 5;
	
	/**
	 * Set only through TaskBinder.requestStop.
	 */
	public boolean isStopping;
	
	private Handler mHandler;		
	protected Message mLastMessage;
	protected String mCurrentTask;
	
	public TaskService() {		
		super("Service");
		
		isStopping = false;
		mLastMessage = null;
		mCurrentTask = null;		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {		
		return new TaskBinder();
	}
	
	protected boolean send(final int what, final int arg1, final String obj) {
		mLastMessage = new Message();
		mLastMessage.what = what;
		mLastMessage.obj = obj;
		mLastMessage.arg1 = arg1;
		return sendMessage(mLastMessage);
	}
	
	protected boolean sendMessage(final Message msg) {		
		final Handler handler = mHandler;
		// A copy is sent because a Message can be enqueued only once. This keeps mLastMessage
		// reusable for the replay in setHandler. The handler is read once into a local so that a
		// concurrent detach cannot null it between the check and the send.
		return msg != null && handler != null 
				? handler.sendMessage(Message.obtain(msg))
				: false;
	}
	
	protected void setTask(final String name) {
		mCurrentTask = name;
		send(ON_TASK_CHANGE, 0, mCurrentTask);
	}
	
	public final class TaskBinder extends Binder {

		/**
		 * Holds the enclosing service so binder calls can reach its handler and state.
		 */
		private TaskService service;
		public TaskBinder() { service = TaskService.this; }		
		//attaches the handler and replays the last message to it
		public final void setHandler(final Handler handler) {
			service.mHandler = handler;
			service.sendMessage(service.mLastMessage);
		}
		public final void detachHandler() {
			service.mHandler = null;
		}
		public final String getCurrentTask() {
			return service.mCurrentTask;
		}
		public final void requestStop() {
			service.isStopping = true;
		}		
	}
}
