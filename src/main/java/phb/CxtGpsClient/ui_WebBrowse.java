/*
 * Hosts a WebView page viewer with back, forward and refresh buttons, loading the url and title
 * passed in the Intent. onCreate builds the views, enables JavaScript and installs a client that
 * turns tel: links into a dial dialog and routes every other link through overrideUrlLoading;
 * initUI then wires the buttons and opens the first page. openUrl and pageInited bracket each
 * load: the first shows the progress bar and disables refresh, the second hides the bar, takes the
 * page title and refreshes the button states.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.MsgCommon;

public class ui_WebBrowse extends Activity{
    public WebView web;  
    public ProgressBar progressBar;  
    public Button btn_back,btn_forward,btn_refresh;
    public RelativeLayout layBottom;
    private    TextView tvName;
    private String murl;
	@SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // Subclasses may supply another layout through getContentViewResId, but it must hold every
	    // id looked up below except btnBack, which is optional.
	    setContentView(getContentViewResId());
        Button btnBack=(Button)findViewById(R.id.btnBack);
        if(btnBack!=null){
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
        }
	    this.tvName=(TextView)this.findViewById(R.id.tvName);

	    progressBar=(ProgressBar) findViewById(R.id.progressBar);
	    
	    btn_back=(Button) findViewById(R.id.btn_back);
	    btn_forward=(Button) findViewById(R.id.btn_forward);
	    btn_refresh=(Button) findViewById(R.id.btn_refresh);
	    layBottom=(RelativeLayout)findViewById(R.id.layBottom);
	    
        web=(WebView)findViewById(R.id.webView);
        web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setTextSize(WebSettings.TextSize.LARGER);
		web.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				final String tel;
				boolean mres=false;
				if(url!=null){
					// The number is everything after the first tel: anywhere in the url, so
					// tel:555 gives 555; returning true stops the WebView from loading it.
					int i=url.indexOf("tel:");
					if(i>-1){
						tel=url.substring(i+4);
						new YxdAlertDialog.Builder(ui_WebBrowse.this)
							.setItems(new CharSequence[]{tel}, 
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										MsgCommon.startDial(ui_WebBrowse.this, tel);
									}
								}).setTitle("拨打电话").show();
						mres=true;
					}else{
						mres=overrideUrlLoading(view, url);
					}
				}
				// A null url returns false, so the WebView loads it itself.
				return mres;
			}
            public void onPageFinished(WebView view, String url) {
            	pageInited(view,url,null);
    		}
        });
        this.initUI();
	}
	    
	@Override public void onBackPressed(){
		super.onBackPressed();
	}
	public void setTitle(CharSequence value){
		// Null or empty titles are ignored, so a page without a title keeps the title taken from
		// the Intent.
		if(value!=null&&value.length()>0)tvName.setText(value);
	}
	protected int getContentViewResId(){
		return R.layout.ui_webbrowse;
	}
	protected void initUI(){
	    layBottom.setVisibility(View.VISIBLE);
	    btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				web.goBack();
			}
	    });
	    btn_forward.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				web.goForward();
			}
	    });
	    btn_refresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				// Refresh stays disabled until pageInited calls updateUI after the page finishes.
				btn_refresh.setEnabled(false);
				web.reload();
			}
	    });
	    this.updateUI();
	    Intent intent=getIntent();
        murl=intent.getStringExtra("url");
        this.setTitle(intent.getStringExtra("title"));
        // With no url nothing loads, so the progress bar is hidden here because pageInited will
        // never run.
        if(murl==null||murl.length()==0){
        	progressBar.setVisibility(View.GONE);
        }else{
        	this.openUrl(murl);
        }
	}
	public void updateUI(){
		if(web!=null) {
			btn_back.setEnabled(web.canGoBack());
			btn_forward.setEnabled(web.canGoForward());
			btn_refresh.setEnabled(true);
		}
	}
	public void openUrl(String url){
        if(url!=null) {
            progressBar.setVisibility(View.VISIBLE);
            btn_refresh.setEnabled(false);
            web.loadUrl(url);
        }
	}
	public void pageInited(WebView view,String url,String data){
        progressBar.setVisibility(View.GONE);
        this.setTitle(view.getTitle());
        this.updateUI();
	}
	/**
	 * The default hook loads the link through openUrl so the progress bar shows, and returns true
	 * because the load has already started; subclasses can override it.
	 */
	public boolean overrideUrlLoading(WebView view, String url){
    	this.openUrl(url);
        return true;
	}
}
