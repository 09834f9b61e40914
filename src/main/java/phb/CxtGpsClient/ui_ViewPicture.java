/*
 * Shows one image file in a pan-and-zoom control and either just views it or returns it to the
 * caller. onCreate reads the path and flags from the Intent and sets up Send; every window focus
 * change runs init, which decodes the file and passes the control the usable screen size. Touches
 * go to the control, and a slow, nearly still press below the title bar toggles that bar.
 */
package phb.CxtGpsClient;

import GalviZa.YxdActivity;
import GalviZa.YxdImageControl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ValraTix.R;

import gxt.common.MsgCommon;

public class ui_ViewPicture  extends YxdActivity {
	private String fname=null;
	/**
	 * Negative means view only, with Send hidden; 0, which is also the default when the extra is
	 * absent, deletes the file on Back.
	 */
	private int flags=0;
	private YxdImageControl imgControl;
	RelativeLayout llTitle;
	Button btnSend;
	
	@Override
	public int getContentView(){
		return R.layout.ui_viewpicture;
	}
	@Override
	public void onBackPressed() {
		if(flags==0)
			MsgCommon.DeleteFile(fname);
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		fname=intent.getStringExtra("fname");
		flags=intent.getIntExtra("flags",0);
		
		findView();
		
		if(flags<0){
			btnSend.setVisibility(View.INVISIBLE);
		}else{
			btnSend.setVisibility(View.VISIBLE);
			btnSend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Hands the same path and flags back with RESULT_OK; finish bypasses
					// onBackPressed, so the file is kept.
					Intent resultIntent=new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("fname", fname);
					bundle.putInt("flags",flags);
					resultIntent.putExtras(bundle);
			        setResult(RESULT_OK, resultIntent);
			        finish();
				}
			});
		}
	}
	@Override public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Runs on focus gain and loss alike, so the file is decoded and the control reinitialised
		// on each change.
		if(!this.isFinishing()){
			init();
		}
	}
	private void findView(){
		imgControl =(YxdImageControl)this.findViewById(R.id.common_imageview_imageControl1);
		llTitle=(RelativeLayout)this.findViewById(R.id.common_imageview_llTitle);
		btnSend=(Button)this.findViewById(R.id.btnSend);
	}
	private void init(){
		if(flags<0){
			setTitle("图像查看");
		}else{
			setTitle("发送图像");
		}
		Bitmap bm;
		if(fname!=null){
			try{
				imgControl.setImageBitmap(null);
				bm=BitmapFactory.decodeFile(fname);
				imgControl.setImageBitmap(bm);
			}catch(Exception ex){
				MsgCommon.DisplayToast(this, ex.getMessage());
			}
		}
		Bitmap bmp = null;
		// Prefers a copy of the drawing cache, else the drawable's bitmap, which the cast requires
		// to be a BitmapDrawable.
		if(imgControl.getDrawingCache()!=null) {
			bmp = Bitmap.createBitmap(imgControl.getDrawingCache());
		}else if(imgControl.getDrawable()!=null){
			bmp=((BitmapDrawable)imgControl.getDrawable()).getBitmap();
		}
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int screenW=getWindowManager().getDefaultDisplay().getWidth();
		// The status bar height is the top of the visible display frame, and it is taken off the
		// usable height.
		int screenH=getWindowManager().getDefaultDisplay().getHeight()-statusBarHeight;
		if (bmp != null) {
			imgControl.imageInit(bmp,screenW,screenH,statusBarHeight,new YxdImageControl.ICustomMethod(){
				@Override
				public void customMethod(Boolean currentStatus) {
					if(currentStatus){
						llTitle.setVisibility(View.GONE);
					}else{
						llTitle.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			MsgCommon.DisplayToast(this,"图片加载失败，请稍候再试！");
		}
	}
	private float lastX,lastY; 
	private long lastTime=0L;
	@Override public boolean onTouchEvent(MotionEvent event){
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				imgControl.mouseDown(event);
				lastX=event.getRawX();
				lastY=event.getRawY();
				lastTime=System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				imgControl.mousePointDown(event);
				// After a second finger the start point becomes the origin, so the later release
				// toggles only near the top-left corner.
				lastX=0;
				lastY=0;
				lastTime=System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:
				imgControl.mouseMove(event);
				break;
			case MotionEvent.ACTION_UP:
				imgControl.mouseUp();
				if(event.getRawY()>llTitle.getBottom()){
					// Example: down at (400,800) and up at (430,820) after 500 ms gives x 30 and y
					// 20, so the bar toggles; the same release after 200 ms, or a 120-pixel drag,
					// does not.
					if(System.currentTimeMillis()-lastTime>300){
						float x=Math.abs(lastX-event.getRawX());
						float y=Math.abs(lastY-event.getRawY());
						Log.d(getClass().getName(),String.format("x: %.2f, y: %.2f", x,y));
						if(x<100&&y<100){
							if(llTitle.getVisibility()==View.VISIBLE){
								llTitle.setVisibility(View.GONE);
							}else{
								llTitle.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				break;
		}
		return super.onTouchEvent(event);
	}
}
