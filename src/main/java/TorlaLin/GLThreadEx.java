/*
 * Runs a task on a background thread, then posts an optional follow-up to the owning Activity's UI
 * thread. The setters return this for chaining and must be called before start. Code inside the
 * task can fetch this thread with getCurrentThread and call UICall to post callInThread to the UI
 * thread mid-run.
 */
package TorlaLin;

import android.app.Activity;

/**
 * 可回调的线程
 * 
 */
public class GLThreadEx extends Thread {
	Runnable afterRun = null;
	Runnable threadRun = null;
	Runnable callInThread = null;
	Activity Owner;

	public GLThreadEx(Activity activity,
						  Runnable runnable) {
		
		threadRun = runnable;
		Owner = activity;
	}

	
	public GLThreadEx AfterThreadRun(Runnable runnable) {
		afterRun = runnable;
		return this;
	}

	
	public GLThreadEx CallInThreadRun(Runnable runnable) {
		callInThread = runnable;
		return this;
	}

	/**
	 * 得到当前线程对象
	 */

	public static GLThreadEx getCurrentThread() {
		// Throws ClassCastException when the calling thread is not a GLThreadEx, so call it only
		// from inside threadRun.
		GLThreadEx thread = (GLThreadEx) Thread.currentThread();
		return thread;
	}

	/**
	 * 在线程内回调
	 */

	public void UICall() {
		if (callInThread != null) {
			Owner.runOnUiThread(callInThread);
		}
	}

	@Override
	public void run() {
		threadRun.run();
		// Runs only after threadRun returns normally; an exception from threadRun skips it.
		if (afterRun != null) {
			Owner.runOnUiThread(afterRun);
		}

	}

}
