/*
 * Shows the user agreement from a bundled HTML asset in a WebView, in one of two modes chosen by
 * the "flags" extra. With flags 0 it is read-only: the accept and reject buttons are hidden and
 * back closes the screen normally. With any other value, accepting opens registration with flags
 * 2, while rejecting or pressing back opens the login screen. Each navigation finishes this
 * activity so it does not stay on the back stack.
 */
package phb.CxtGpsClient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.ValraTix.R;

public class ui_UserProtocol extends Activity{
	private int flags = 0;
	@Override
	public void onBackPressed() {
		if(flags==0)
			super.onBackPressed();
		else
			gotoLogin();
	}
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  setContentView(R.layout.ui_userprotocol);
		  
		  Button btnBack = (Button) findViewById(R.id.btnBack);
		  btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		  });
		  // The field must be set before setFlags runs, because setFlags tests the flags field and
		  // not its parameter.
		  flags = getIntent().getIntExtra("flags", 0);
		  setFlags(flags);
	 }
	 
	    @SuppressLint("SetJavaScriptEnabled")
		public void setFlags(int value){
			 // Failures while loading the page are swallowed, so the buttons below are still set
			 // up even when the WebView cannot show the asset.
			 try{ 
			        WebView webview = (WebView)findViewById(R.id.webUserProtocol); 
			        webview.getSettings().setJavaScriptEnabled(true); 
			        webview.loadUrl("file:///android_asset/UserProtocol.html"); 
			        			    
			    }catch (Exception e) { 
				}

		    final Button accept_btn  = (Button) findViewById(R.id.accept_btn); 
		    final Button reject_btn  = (Button) findViewById(R.id.reject_btn); 
		    
		    if(flags==0){
		    	accept_btn.setVisibility(View.GONE);
		    	reject_btn.setVisibility(View.GONE);
		    }
		    else {
			    accept_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(flags==0)
							gotoMain();
						else
							gotoRegister();
					}
			    });
			    
			    reject_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(flags==0)
							System.exit(0);
						else
							gotoLogin();
					}
			    });
		    }
		    
	    }
	    
	    private void gotoMain() {
			Intent intent = new Intent(this,ui_Main.class); 
			startActivity(intent);
			finish();
		}
	    
	    private void gotoRegister() {
			Intent intent = new Intent(this, ui_Register.class);
			// Passes flags 2 so the registration screen can tell that it was reached by accepting
			// the agreement.
			intent.putExtra("flags", 2);
			startActivity(intent); 
			finish();
		}
	    
	    private void gotoLogin() {
			Intent intent = new Intent(this, ui_Login.class); 
			startActivity(intent);
			finish();
		}
}
