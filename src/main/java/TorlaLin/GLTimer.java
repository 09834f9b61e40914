/*
 * Repeats a Runnable every Times milliseconds through a Handler bound to the thread that
 * constructs the timer, so the callback runs on that thread. A self-reposting wrapper keeps the
 * cycle going until Stop removes its pending post.
 */
package TorlaLin;

import android.os.Handler;

/**
 * 定时器类
 * 
 */
public class GLTimer {
	private Handler handler = null;
	private Runnable runnable = null;
	private Runnable runnabletem = null;
	private int Times;

	/**
	 * 定时器类
	 * @param Time 间隔时间 毫秒
	 * @param Arunnable 要执行的方法
	 */
	public GLTimer(int Time, Runnable Arunnable) {
		// Handler() takes the constructing thread's Looper, so construct the timer on a thread
		// that has one, such as the UI thread.
		handler = new Handler();
		Times = Time;
		runnable = Arunnable;
	}
	
	/**
	 * 启动时钟
	 */
	public void Start() {
		if (runnable != null) {
			if (runnabletem == null) {
				runnabletem = new Runnable() {
					@Override
					public void run() {
						runnable.run();
						// Reposted only after the work finishes, so each gap is Times measured
						// from the end of a run. For example, a 100 ms task with Times 1000 fires
						// about every 1100 ms.
						handler.postDelayed(runnabletem, Times);

					}
				};
			}

			handler.postDelayed(runnabletem, Times);
		}
	}

	/**
	 * 停止时钟
	 */
	public void Stop() {
		if (runnabletem != null) {
			// Removes the pending wrapper post; a later Start reuses the same wrapper.
			handler.removeCallbacks(runnabletem);
		}
	}

}
