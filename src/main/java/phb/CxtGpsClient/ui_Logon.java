/*
 * Splash screen that shows a centred logo, loads the server configuration, checks for an app
 * update when on Wi-Fi, and then either logs in automatically with saved credentials or opens the
 * login screen. Control runs from onCreate through next(0) and next(1), then InitApp (reached from
 * the update callback or from a 2.5-second delayed InitAppEvent), into gotoLogin(true),
 * PtUser.User.Login and back through OnLogin to gotoMain or the login activity. The logining flag
 * blocks a second InitApp or login while one is running, and isgotomain keeps the main screen from
 * being started twice.
 */
package phb.CxtGpsClient;

import GalviZa.Common;
import GalviZa.PtRemoteAddr;
import GalviZa.YxdAlertDialog;
import GalviZa.YxdAppUpdate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.MsgResponseCode;
import gxt.common.YxdWeather;

import phb.common.PtExecBase;
import phb.data.PtCar;
import phb.data.PtCarGroup;
import phb.data.PtConfig;
import phb.data.PtGoods;
import phb.data.PtMan;
import phb.data.PtPhoneCar;
import phb.data.PtShareCar;
import phb.data.PtUser;
import phb.data.PtUserManage;
import phb.data.PtWebShareCar;

public class ui_Logon extends Activity {
	private int flags =0;

	private boolean logining = false;

	private boolean isgotomain = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
	showHelp();

	// The "flags" extra defaults to 0. With 1 the activity only shows the logo; any value other
	// than 0 or 1 skips the server config and update steps and calls InitApp at once.
	flags = getIntent().getIntExtra("flags", 0);
	if(flags != 1)
	{
		if (flags == 0)	  
			logining = false;
		if (flags == 0) 
			next(0);
		else
		InitApp();
	}
  }

	private void next(final int tag) 
	{
		if(flags == 0)
		{
			if ( tag == 0 )
			{
				// A null sender means the configuration could not be loaded, so the process exits.
				// next(1) is called right after this call returns, not from inside the callback.
				Common.initServerConfig(this, new INotifyEvent() {
					@Override
					public void exec(final Object sender) {
						if (sender == null){
							MsgCommon.DisplayToast(ui_Logon.this, "很报谦，加载服务器配置失败，请检查您的手机是否可以访问互联网，或者您已经禁止了相关权限。");
							System.exit(0);
							return;
						}
					}
				});

				next(1);
				return;
			}

			// The update check runs only when there is a network connection and Wi-Fi. The delayed
			// InitAppEvent below is scheduled either way, so InitApp can be reached from this
			// callback and from the timer.
			if ( MsgCommon.existNetConnect(this) && MsgCommon.existWifiConnect(this)) {	// 有网, 检查版本, 并提示下载
				String url = PtExecBase.VerCheckURL;
				if ( TextUtils.isEmpty(url) )
				{
					url = "http://update.example/PZTUpdate/android.cxt.ver.html";
				}
				YxdAppUpdate.CheckUpdate(this, url, false, new INotifyEvent(){
					@Override
					public void exec(final Object sender) {
						// The app exits when a new version has been downloaded or the update is
						// mandatory; otherwise start-up continues.
						if ( YxdAppUpdate.update != null && ( YxdAppUpdate.update.downOK || YxdAppUpdate.update.mustUpdate ) )
							System.exit(0);
						else
							InitApp();
					}
				});
			}
			PtExecBase.delayedExec(this, 2500, new InitAppEvent());
		}
	}

	/**
	 * 版本检查结束 继续运行
	 *
	 */
	public class InitAppEvent implements INotifyEvent {

		/**
		 * 版本检查结束
		 */
		@Override
		public void exec(final Object sender) {
			// Skips start-up while the user is still being asked about a download, or while a
			// login started by an earlier InitApp is still running.
			if ( !YxdAppUpdate.isWaitDownloading() && !logining )
				InitApp();
		}
	}

  
  @Override
  public void onRestart() {
  	super.onRestart();
		if (flags == 1) {
		}
  }

  @Override
  public void onBackPressed() {  
		//如果提示下载新版本
  	if ( flags == 0 && YxdAppUpdate.isWaitDownloading() )
  		System.exit(0);
  	else
  		super.onBackPressed();
  }
 
  @Override
  public void onDestroy() {	
    super.onDestroy();		
    if(laybubble != null) laybubble.dispose();

  }

  private LogonScreen laybubble;
  
  private void showHelp()  {
	  laybubble = new LogonScreen(this);
        // Each tap re-decodes the logo from the resource, so scaling never compounds.
        laybubble.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                laybubble.nextBitmap();
            }
        });
        setContentView(laybubble.getView());
  }

	/**
	 * 登录结束事件
	 **/
	protected void OnLogin(Object sender)
	{
		PtUserManage.PtExecLogin obj = (PtUserManage.PtExecLogin)sender;
		// A non-empty error message takes priority over IsOK.
		if ( obj.ErrorMessage != null && obj.ErrorMessage.length() > 0 )
		{
			// A network error reported while the phone still has a connection does not block
			// start-up: the credentials are copied into PtUser.User and the main screen opens as
			// if logged in.
			if ( obj.ResultCode == MsgResponseCode.rq_NetError.getIndex() && MsgCommon.existNetConnect(ui_Logon.this) )
			{
				MsgCommon.DisplayToast(obj.context, "网络连接不可用");
				PtUser.User.setUserName(obj.UserName);
				PtUser.User.setPassword(obj.Password);
				gotoMain();
			}
			else
			{
				String tmp = PtUser.User.getAgentTel();
				// When an agent phone number is known it is shown in a dialog, and the login
				// screen opens only after the user dismisses it.
				if(tmp != null && tmp.length() > 0) {
					YxdAlertDialog.MsgBox(obj.context, "自动登录", obj.ErrorMessage + "\n代理电话: " + tmp,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									gotoLogin(false);
								}
							});
				} else {
					MsgCommon.DisplayToast(obj.context, obj.ErrorMessage);
					gotoLogin(false);
				}
			}
		}
		else if ( obj.IsOK ) {
			gotoMain();
		} else
			  gotoLogin(false);  

	}

	/**
	 * 转到登录界面
	 */
	private void gotoLogin(final Boolean autologin)
	{
		// No navigation while an update is pending or running, or while a login is in flight
		// (gotoLogin(false) comes from OnLogin, when the login has ended).
		if ( !autologin )
			logining = false;
		if ( YxdAppUpdate.isWaitDownloading() || YxdAppUpdate.isUpdateing() || logining )
			return;

		// Auto-login needs both a saved user name and a saved password; without them the login
		// activity is opened.
		if ( autologin && PtConfig.Config.UserName != null && PtConfig.Config.UserName.length() > 0 && PtConfig.Config.Password != null && PtConfig.Config.Password.length() > 0 )
		{
			// Already logged in, or no network: the saved credentials are copied and the main
			// screen opens without contacting the server.
			if ( !PtUser.User.Logined && MsgCommon.existNetConnect(ui_Logon.this) )
			{
				logining = true;
						PtUser.User.context = ui_Logon.this;
						PtUser.User.OnLogin = new INotifyEvent(){
							@Override
							public void exec(final Object sender) {
								OnLogin(sender);
							}
						};
						// An empty RemoteAddr is used when no custom server IP is saved.
						if ( PtConfig.Config.CustomServerIP != null && PtConfig.Config.CustomServerIP.length() > 0 )
							PtRemoteAddr.RemoteAddr = PtConfig.Config.CustomServerIP ;
						else
							PtRemoteAddr.RemoteAddr = "";
						// Without a positive custom port, the default port is written into the
						// config and RemotePort keeps its current value.
						if ( PtConfig.Config.CustomServerPort > 0 )
							PtRemoteAddr.RemotePort = PtConfig.Config.CustomServerPort ;
						else
							PtConfig.Config.CustomServerPort = PtExecBase.DefaultPort;
						// The result comes back through the OnLogin callback set above, which
						// resets logining via gotoLogin(false) or moves on to gotoMain.
						PtUser.User.Login(PtConfig.Config.UserName, PtConfig.Config.Password, null);
			}
			else
			{
				PtUser.User.setUserName(PtConfig.Config.UserName);
				PtUser.User.setPassword(PtConfig.Config.Password);
				gotoMain();
			}
		}
		else
		{
			logining = false;
			Intent intent = new Intent(this ,ui_Login.class);
			startActivity(intent);
			this.finish();
		}
	}

	/**
	 * 转到 地图界面
	 **/
	protected void gotoMain()
	{
		// Both the update callback and the delayed timer can lead here, so only the first call
		// starts ui_Main.
		if ( isgotomain )
			return ;
		isgotomain = true;
		Intent intent = new Intent(this ,ui_Main.class);
		startActivity(intent);
		this.finish();
	}


	/**
	 * 初始化对象
	 **/
	public static void Init(final Context context) {
		// Each shared object is created only when still null, so repeated calls keep the existing
		// instances, and the car cache is read from file only when PtCar.Car is first created.
		if(PtConfig.Config == null) PtConfig.Config = new PtConfig();

		if(PtUser.User == null) PtUser.User = new PtUser(context);
		if(PtCarGroup.CarGroup == null) PtCarGroup.CarGroup =new PtCarGroup(context);
		if(PtCar.Car == null) {
			PtCar.Car = new PtCar(context);
			PtCar.Car.LoadCacheFromFile(null);
		}
		if(PtPhoneCar.Car == null) PtPhoneCar.Car = new PtPhoneCar(context);
		if(PtShareCar.Car == null) PtShareCar.Car = new PtShareCar(context);
		if(PtWebShareCar.Car == null) PtWebShareCar.Car = new PtWebShareCar(context);
		if(PtGoods.Goods == null) PtGoods.Goods = new PtGoods(context);
		if(PtMan.Man == null) PtMan.Man = new PtMan(context);
	}

	/**
	 * 初始化ui
	 */
	public void InitApp(){		
		// The download URL is logged before the logining guard, so it is logged on every call.
		Log.d("DownURL", YxdAppUpdate.getDownloadURL(this) );

        if ( logining )
        	return;
        try
        {
			Init( this );			
			YxdWeather.LoadCacheFromFile(null);
			gotoLogin(true);
		}
		catch (final Exception ex) {
			MsgCommon.DisplayToast(ui_Logon.this, ex.getMessage() );
		}
	}	

	/**
	 * 继承SurfaceView实现SurfaceHolder.Callback
	 * */
    public class LogonScreen extends SurfaceView implements SurfaceHolder.Callback{
        protected Canvas canvas;
        protected SurfaceHolder holder;
        protected final Context context;
        
        private Paint paint;
        /**
         * sw and sh hold the surface size, and x and y the top-left corner where the scaled logo
         * is drawn.
         */
        private float sw,sh,x,y;
        private Matrix matrix;
        private Bitmap bmp = null;

        
        public LogonScreen(final Context context) {
            super(context);
            this.context = context;
            getHolder().addCallback(this);
            paint = new Paint();
            paint.setAntiAlias(true);
            matrix = new Matrix();
        }
   
        public void nextBitmap(){
            float s = 1.0f;
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logon);
            if(bmp!=null){
                float w = (float)bmp.getWidth();
                // Only width is limited. For a 1080x1920 image on a 720x1280 surface, s = 720/1080
                // ≈ 0.667, h = 1280, x = 0, y = 0; a 600x800 image keeps s = 1 and lands at x =
                // 60, y = 240. A tall image can give a negative y.
                if(w>(sw*s)){
                	w = sw*s;
                	s = w/(float)bmp.getWidth();
                }else s = 1.0f;
                float h = (float)bmp.getHeight()*s;
    			x = (sw - w )/2.0f ;
    			y = (sh - h )/2.0f ;
                matrix.reset();
                matrix.postScale(s, s);
                // The scale is applied to a new bitmap, so onDrawFrame draws it at x, y without a
                // matrix.
                bmp = Bitmap.createBitmap(bmp, 0,0,bmp.getWidth(),bmp.getHeight(), matrix, true);
            }
        }        
        public void onDrawFrame(final Canvas cs) {
            if(bmp!=null){
                // Clears the canvas, then paints it opaque white so the logo sits on a white
                // background.
                cs.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                paint.setAlpha(255);
                cs.drawARGB(0xff,0xff, 0xff, 0xff);               
                cs.drawBitmap(bmp,x,y, paint);//绘制Bitmap
            }
        }        
        public void update(final long deltaTime) {
            // holder is assigned in surfaceCreated, so this must run after the surface exists.
            // Unlocking in finally releases the canvas even if drawing throws.
            canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    synchronized (holder) {
                        onDrawFrame(canvas);//需要调用
                    }
                } finally {
					holder.unlockCanvasAndPost(canvas);
                }
            }
        }   
        
        public View getView() {
            return this;
        }
        
        public void dispose() {
	        destroyDrawingCache();//销毁绘图缓存
        }
       
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            this.holder = getHolder();
        }      
        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
            // The size is stored before nextBitmap because the scale and position depend on it.
            // The screen is drawn once per size change; there is no render loop.
            sw = (float)width;
            sh = (float)height;

            nextBitmap();

            update(0);//开始更新        
        }        
        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            dispose();
        } 
    }
   
}
