/*
 * Screen for querying the road distance between two cities. The start city defaults to the
 * configured city, and the end city is chosen through YxdSelectCity. request() validates both
 * cities and sends them GB2312-encoded in an HTTP GET. The callback turns the JSON reply into an
 * HTML line and prepends it to the result history kept in PtCommon.mileagequeryResult. The history
 * is shared through that static field, so it is shown again when the screen is reopened. A
 * progress dialog disables the OK button while a request is in flight.
 */
package phb.userservice;

import GalviZa.YxdProgressDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.IHttpGetCallBack;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdHttp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import phb.data.PtCommon;
import phb.data.PtConfig;

import ui.common.YxdSelectCity;

public class ui_MileageQuery extends Activity{
	private YxdProgressDialog waitdlg=null;
	private TextView tvFrom;
	private TextView tvTo;
	private TextView tvResult;
	private Button   btnOK;
	/**
	 * Holds the value from YxdSelectCity.getCity() once a city is picked, while tvFrom and tvTo
	 * show the city name.
	 */
	private String  from;
	private String  to;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ui_mileagequery);
		
		Button btnBack=(Button)findViewById(R.id.btnBack);
		if(btnBack!=null)
		{
			btnBack.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ui_MileageQuery.this.onBackPressed();
				}
			});
		}

		this.initUI();
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	protected void initUI() {
		tvTo    =(TextView)findViewById(R.id.tvTo    );
		tvFrom  =(TextView)findViewById(R.id.tvFrom  );
		tvResult=(TextView)findViewById(R.id.tvResult);
		btnOK   =(Button  )findViewById(R.id.btnOK   );

		LinearLayout layFrom=(LinearLayout)findViewById(R.id.layFrom);
		layFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selcity(tvFrom);
			}
		});
		LinearLayout layTo=(LinearLayout)findViewById(R.id.layTo);
		layTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selcity(tvTo);
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request();
			}
		});
		tvFrom.setText(PtConfig.Config.CityName);
		// The start city begins as the configured city name; it is replaced by getCity() after a
		// selection.
		from=PtConfig.Config.CityName;
		if(PtCommon.mileagequeryResult!=null)
			tvResult.setText(Html.fromHtml(PtCommon.mileagequeryResult));
	}

	/**
	 * Creates the dialog once and reuses it with a new message. The OK button stays disabled until
	 * the dialog is dismissed or hideWaitDlg runs, which blocks overlapping queries.
	 */
	private void showWaitDlg(String msg)
	{
		if(waitdlg==null)
			waitdlg=new YxdProgressDialog(this,msg);
		else
			waitdlg.updateMsg(msg);
		waitdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				btnOK.setEnabled(true);
			}
		});
		btnOK.setEnabled(false);
		if(!waitdlg.isShowing())
			waitdlg.show();
	}
	private void hideWaitDlg()
	{
		if(waitdlg!=null)
			waitdlg.dismiss();
		btnOK.setEnabled(true);
	}
	private void selcity(final TextView v)
	{
		// The dialog opens preselected with the city currently shown in the tapped field.
		YxdSelectCity dlg=new YxdSelectCity(this,v.getText().toString(),false,new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				YxdSelectCity obj=(YxdSelectCity)sender;
				v.setText(obj.getCityName());
				// The identity of the tapped TextView decides whether the start or the end city is
				// updated.
				if(v==tvFrom)
					from=obj.getCity();
				else
					to=obj.getCity();
				
			}
		});
		dlg.show();
	}
	private void request()
	{
		// Both cities must be non-empty before any request is sent; each missing one gets its own
		// toast.
		if(from==null || from.length()==0)
		{
			MsgCommon.DisplayToast(this, "请选择始发城市");
			return;
		}
		if(to==null || to.length()==0)
		{
			MsgCommon.DisplayToast(this, "请选择目的城市");
			return;
		}
		this.showWaitDlg("正在查询，请稍等...");
		try {
			// City values are percent-encoded as GB2312 before they go into the query string.
			String url=String.format("http://auto.freight-portal.example/service/QLC/QueryLiChengJson.asp?fromCity=%s&toCity=%s",URLEncoder.encode( from,"gb2312"),URLEncoder.encode( to,"gb2312"));
			YxdHttp.HttpGet(this, url, new IHttpGetCallBack() {
				@Override
				public void resultData(Object reqObj,byte[] data,String encoding,String flag) {
					// The dialog is hidden on every callback, before the result is checked, so the
					// button comes back even when the reply is rejected.
					hideWaitDlg();
					// Callbacks whose request object is not a YxdExecuteHttpReqObj are ignored
					// without a message.
					if(reqObj!=null && reqObj.getClass()==YxdHttp.YxdExecuteHttpReqObj.class)
					{
						YxdHttp.YxdExecuteHttpReqObj obj=(YxdHttp.YxdExecuteHttpReqObj)reqObj;
						try {
							String datastr=obj.resultAsString();
							if(datastr==null || datastr.length()==0)
							{
								MsgCommon.DisplayToast(ui_MileageQuery.this,"网络异常");
								return;
							}
							// Only the text returned by getHtmlBody is parsed. A missing fromCity,
							// ToCity or mileage key throws and shows the data-error toast.
							JSONObject json=new JSONObject(YxdHttp.YxdExecuteHttpReqObj.getHtmlBody(datastr));
							String resultText=String.format("从 <font color='#008000'>%s</font> 到 <font color='#008000'>%s</font> 里程为 %s km",
									json.getString("fromCity"),
									json.getString("ToCity"),
									json.getString("mileage"));
							// The newest result goes first: with history "B", a new line "A" gives
							// "A<br>B".
							if(PtCommon.mileagequeryResult==null)
								PtCommon.mileagequeryResult=resultText;
							else
								PtCommon.mileagequeryResult=resultText+"<br>"+PtCommon.mileagequeryResult;
							tvResult.setText(Html.fromHtml(PtCommon.mileagequeryResult));

						} catch (Exception e) {
							e.printStackTrace();
							MsgCommon.DisplayToast(ui_MileageQuery.this, "服务器返回数据异常");
							return;
						}
					}
				}

			});
			
		} catch (UnsupportedEncodingException e) {
			// An encoding failure never reaches the network, so the dialog is closed here and the
			// exception message is shown.
			this.hideWaitDlg();
			MsgCommon.DisplayToast(this, e.getMessage());
		}
		

		
	}
}
