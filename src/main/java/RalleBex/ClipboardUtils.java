/*
 * Copies text to the system clipboard and reads text from it. At run time it uses the old
 * text-only clipboard service before Honeycomb and the ClipData-based service from Honeycomb on.
 */
package RalleBex;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

/**动态扩展剪切版本
 * **/

public class ClipboardUtils {
    /**
     * The lint suppression is needed because the ClipData calls are only reached on Honeycomb or
     * later, behind the SDK check.
     */
    @SuppressLint("NewApi")
	public static void copy(String content, Context context) {
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB) {
         ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
         // Only this older path trims the text; the ClipData path below stores it unchanged.
         cmb.setText(content.trim());
        }
        else {
	         android.content.ClipboardManager cmb = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);  
	        // The text itself also serves as the clip's label.
	        ClipData clip = ClipData.newPlainText(content, content);
	        cmb.setPrimaryClip(clip);
        }
    }

    @SuppressLint("NewApi")
	public static String paste(Context context){
	    	String s=null;
	        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB) {
	                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	                s=cmb.getText().toString().trim();
	        }
	        else {
	            android.content.ClipboardManager cmb = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	           // Returns null when the clipboard is empty or does not hold plain text, and only
	           // the first item is read.
	           if(cmb.getPrimaryClipDescription() != null && cmb.getPrimaryClipDescription().hasMimeType("text/plain"))
	           {
	        	   ClipData.Item item =cmb.getPrimaryClip().getItemAt(0);
	        	   if (item.getText()!=null){
	            s =item.getText().toString();
	        	   }
	            }
	        }
	        return s;
	    } 
}
