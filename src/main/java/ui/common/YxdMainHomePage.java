/*
 * Binds an existing home-page view: it shows the user's icon and a password label read from the
 * global PtConfig and PtUser state, and wires nine buttons so that each starts an activity. show()
 * must be called first, since it looks up the widgets that refresh() and invalid() use. invalid()
 * runs the whole binding again, which replaces the click listeners and reloads the icon and label,
 * then redraws the view.
 */
package ui.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import phb.CxtGpsClient.ui_About;
import phb.CxtGpsClient.ui_Goods;
import phb.CxtGpsClient.ui_Gps;
import phb.CxtGpsClient.ui_Man;
import phb.CxtGpsClient.ui_MyLocation;
import phb.CxtGpsClient.ui_Phone;
import phb.CxtGpsClient.ui_Register;
import phb.CxtGpsClient.ui_ShareCars;
import phb.data.PtConfig;
import phb.data.PtUser;

public class YxdMainHomePage {
	protected View v;
	/**
	 * Read by the click listeners when a button is tapped, not when they are set, so setContext
	 * takes effect for later taps without rebinding.
	 */
	protected Context context;
	private ImageView img_UserIcon;
	private TextView tvSetPwd;
	private LinearLayout btn001, btn002, btn003, btn004, btn005, btn006, btn007, btn008, btn009;
	
	public YxdMainHomePage(Context ctx, View m_v) {
		v = m_v;
		context = ctx;
	}
	
	/**
	 * An icon value of 0 falls back to the built-in drawable; any other value is resolved by
	 * PtUser.userIconToResId, which returns the bitmap to show.
	 */
	private Bitmap getUserIcon() {
		if (PtConfig.Config.UserIcon==0)
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.man);
		else
			return PtUser.userIconToResId(context, PtConfig.Config.UserIcon);
	}
	
	public void show() {
		img_UserIcon = (ImageView)v.findViewById(R.id.img_UserIcon);
		tvSetPwd = (TextView)v.findViewById(R.id.tvSetPwd);
		btn001 = (LinearLayout)v.findViewById(R.id.btn001);
		btn002 = (LinearLayout)v.findViewById(R.id.btn002);
		btn003 = (LinearLayout)v.findViewById(R.id.btn003);
		btn004 = (LinearLayout)v.findViewById(R.id.btn004);
		btn005 = (LinearLayout)v.findViewById(R.id.btn005);
		btn006 = (LinearLayout)v.findViewById(R.id.btn006);
		btn007 = (LinearLayout)v.findViewById(R.id.btn007);
		btn008 = (LinearLayout)v.findViewById(R.id.btn008);
		btn009 = (LinearLayout)v.findViewById(R.id.btn009);

		initData();
	}
	
	private void upadteinfo() {		
		img_UserIcon.setImageBitmap(getUserIcon());
		// A missing user record, a missing password or an empty password all show the set-password
		// text; any non-empty password shows the reset-password text.
		if (PtUser.User.Info==null || PtUser.User.Info.Password==null || PtUser.User.Info.Password.length() == 0) {
			tvSetPwd.setText("设置登录密码");				
		} else {
			tvSetPwd.setText("重置登录密码");				
		}
	}
	
	/**
	 * Reloads the icon and label, then rebinds through invalid(), which also redraws the view.
	 */
	public void refresh() {
		upadteinfo();
		invalid();
	}
		
	public void setContext(Context ctx) {
		context = ctx;
	}
	
	private void initData() {
		upadteinfo();

		btn001.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	Intent intent =new Intent(context, ui_Gps.class);
            	context.startActivity(intent);
            }        	
        });
		btn002.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	Intent intent =new Intent(context, ui_Phone.class);
            	context.startActivity(intent);
            }        	
        });
		btn003.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	Intent intent =new Intent(context, ui_Goods.class);
            	context.startActivity(intent);
            }        	
        });
		btn004.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	Intent intent =new Intent(context, ui_Man.class);
            	context.startActivity(intent);
            }        	
        });
		btn005.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	Intent intent =new Intent(context, ui_ShareCars.class);
            	context.startActivity(intent);
            }        	
        });
		btn006.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	// btn006 and btn008 open the same ui_Register activity and differ only in the
            	// flags extra, 0 here and 1 for btn008.
            	Intent intent =new Intent(context, ui_Register.class);
            	intent.putExtra("flags", 0);
            	context.startActivity(intent);
            }        	
        });

		btn007.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	Intent intent =new Intent(context, ui_MyLocation.class);
            	intent.putExtra("flags", 0);
            	context.startActivity(intent);
            }        	
        });
		btn008.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	Intent intent =new Intent(context, ui_Register.class);
            	intent.putExtra("flags", 1);
            	context.startActivity(intent);
            }        	
        });
		btn009.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	Intent intent =new Intent(context, ui_About.class);
            	context.startActivity(intent);
            }        	
        });
	}
	
	/**
	 * Reruns initData instead of only redrawing, so the icon and password label follow the latest
	 * global state before invalidate() schedules a redraw.
	 */
	public void invalid() {
		initData();
		v.invalidate();
	}
}
