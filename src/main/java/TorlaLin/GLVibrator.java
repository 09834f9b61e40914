/*
 * Triggers the device vibrator through the Vibrator system service, using either a fixed pattern
 * or one the caller supplies.
 */
package TorlaLin;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrator 手机振动类 使用要开权限
 * <uses-permission android:name="android.permission.VIBRATE" />
 */
public class GLVibrator {

	public static void Vibrator(Activity activity) {
		Vibrator mVibrator = (Vibrator) activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);	
		// Durations are in milliseconds, alternately off and on; repeat index -1 plays the pattern
		// once.
		long[] Rhythm = { 500, 200, 500, 200 }; // 停止 开启 停止 开启
		mVibrator.vibrate(Rhythm, -1);
	}

	public static void Vibrator(Activity activity, long[] Rhythm, int Times) {
			Vibrator mVibrator = (Vibrator) activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

			// Times is the index in Rhythm to loop back to, not a count; -1 plays the pattern
			// once.
			mVibrator.vibrate(Rhythm, Times);
		}
}
