/*
 * Shows, hides or toggles the soft keyboard through the system InputMethodManager.
 */
package RalleBex;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/** 管理输入法 
 * */
public class InputMethodUtils {

	/**切换系统输入法的显示状态*/
	public static void softKeyboard(Context context){
		InputMethodManager inputMethodManager =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS lets the hide half of the toggle leave alone a keyboard that was shown
		// forced.
		inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	/**弹出系统输入法*/
	public static boolean showSoftKeyboard(Context context,TextView editText){
		InputMethodManager InputMethod = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		return InputMethod.showSoftInput(editText, 0);
	}
	
	/**隐藏系统输入法*/
	public static boolean hideSoftKeyboard(Context context,TextView editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE);  
	    // Hides by the given view's window token, so the view must be attached to a window; the
	    // boolean reports whether the request took effect.
	    return imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
}
