/*
 * Converts between a Bitmap and Base64 text, so an image can be kept or passed as a string and
 * rebuilt later.
 */
package RalleBex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtil {
	
	 public static String bitmapToString(Bitmap bitmap , int quality){
	        //将Bitmap转换成字符串    
		   	String string=null; 
	        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
	        // Encodes the image as PNG in memory, and the array read next holds the whole
	        // compressed image.
	        bitmap.compress(Bitmap.CompressFormat.PNG, quality, bStream);
	        byte[] bytes = bStream.toByteArray();
	        try {
				bStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        string = Base64.encodeToString(bytes, Base64.DEFAULT);
	        return string;   
	    }
	 

	    public static Bitmap stringToBitmap(String string ){
	        //将字符串转换成Bitmap类型    
	        Bitmap bitmap = null;
	        byte[] bitmapArray=Base64.decode(string, Base64.DEFAULT);
	        // BitmapFactory returns null here when the decoded bytes are not an image it can read.
	        bitmap=BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
	        return bitmap;
	    }
}
