/*
 * Shows a short toast message over the given activity.
 */
package TorlaLin;

import android.app.Activity;
import android.widget.Toast;

/**
 * 提示信息
 */
public class GLToastUtil {

	public static void showMessageShort(Activity activity, String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}
}
