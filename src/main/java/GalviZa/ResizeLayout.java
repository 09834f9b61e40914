/*
 * A LinearLayout that reports each size change to one optional listener.
 */
package GalviZa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ResizeLayout extends LinearLayout{
	
	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}
	
	private OnResizeListener mListener;
	   public ResizeLayout(Context context, AttributeSet attrs) {  
	      super(context, attrs);  
	   } 
	   @Override  
	   protected void onSizeChanged(int w, int h, int oldw, int oldh) {  
	      // Calls the listener after the superclass handles the change, with the new and old width
	      // and height; with no listener set, nothing is reported.
	      super.onSizeChanged(w, h, oldw, oldh);    
	      if (mListener != null) {  
	    	  mListener.OnResize(w, h, oldw, oldh);
	       } 
	   }  
	   public void setOnResizeListener(OnResizeListener l) {  
	      mListener = l;  
	   }
}
