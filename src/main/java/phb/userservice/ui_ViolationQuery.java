/*
 * Runs a traffic-violation lookup screen: the user picks a province and city from a shared grid,
 * enters a plate number and any per-city extra numbers, and submits a query to a remote service.
 * Bundled JSON assets supply the province list, a per-province plate prefix and each province's
 * city entries, which decide which extra fields are shown and how long they must be. Submission
 * validates the inputs, posts form pairs, then reacts to the returned job status: it may reveal a
 * captcha, show the result, or poll again with a job id. A progress dialog stays up across polls
 * and disables the submit button until the exchange ends.
 */
package phb.userservice;

import GalviZa.YxdProgressDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdHttp;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ui.common.YxdCarNumberInput;

public class ui_ViolationQuery extends Activity {
	private Button btnOK;
	private CheckBox chkbtn_province, chkbtn_city;
	private LinearLayout layCarNo,layCJHM,layFDJH,layGridView,layCaptcha;
	private ImageView imgCaptcha;
	private TextView tvCarNo,tvResult;
	private EditText edtCJHM,edtFDJH,edtCaptcha;
	private GridView grid_view;
    private YxdProgressDialog waitdlg = null;
  
	/**
	 * Province names from the bundled asset; the first one is selected on startup.
	 */
	private JSONArray provincelist = null;
	/**
	 * One adapter serves both pickers; its flags field chooses whether it lists provinces or the
	 * current province's cities.
	 */
	private YxdGridViewAdapter gridAdapter = null;

	/**
	 * Maps a province name to the string that replaces the first character of the plate text.
	 */
	private JSONObject license = null;
	private JSONObject citylist = null;
	/**
	 * City entries of the currently selected province, or null when none are known; set only by
	 * setProvince.
	 */
	private JSONArray provincedata = null;
	/**
	 * Index into provincedata of the selected city, -1 when no valid city is chosen; request
	 * refuses to run while it is negative.
	 */
	private int curcityindex = -1;
	/**
	 * Required lengths taken from the selected city entry; 0 hides the field and a negative value
	 * means any non-empty input.
	 */
	private int cjhm_length = 0;
	private int fdjh_length = 0;
	/**
	 * Recomputed from the screen width in changeGridViewColumns and used by getRowCount to size
	 * the grid.
	 */
	private int gridviewColumn = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.ui_violationquery);

	  final Button btnBack = (Button)findViewById(R.id.btnBack);
	  if(btnBack!=null){
    	  btnBack.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  			  ui_ViolationQuery.this.onBackPressed();
  			}
  		 });
      }	
	  
	  // Data must load before the UI is built and before setProvince runs, because setProvince
	  // reads license and citylist and writes to the views.
	  initData();
	  initUI();
	  
	  // Selecting the first province also selects its first city, so the form starts with a
	  // location already chosen.
	  if(null!=provincelist)
		  setProvince(provincelist.getString(0));
	}
    
	@Override
	public void onBackPressed(){
    	super.onBackPressed();
    }
	
	/**
	 * Reads the whole asset in one call, sizing the buffer with available(); any failure,
	 * including a missing file, is swallowed and yields null.
	 */
	private byte [] readAssetsFile(String filename){
		byte[] ret = null;
		
		try{
			InputStream is = getResources().getAssets().open(filename);
			try{
				ret=new byte[is.available()];
				is.read(ret);
			}finally{
				is.close();
			}
		}catch(Exception e){
		}		
		
		return(ret);
	}

	/**
	 * Returns null if the asset could not be read or the charset name is not supported.
	 */
	private String readAssetsFile(String filename, String charsetnName) {
		String ret = null;

		byte[] bytes = readAssetsFile(filename);
		if (bytes != null) {
			try {
				ret = new String(bytes, charsetnName);
			} catch (UnsupportedEncodingException e) {
			}
		}

		return (ret);
	}
	
	private void initData(){
		{
			// Each block catches its own parse failure, so one bad asset leaves only its own field
			// null while the others still load.
			String str=readAssetsFile("vqprovincelist.json","utf-8");
	        try{
			   provincelist=JSONArray.parseArray(str);
	        }catch(Exception e){
		      e.printStackTrace();
            }  
		}

		{
			String str=readAssetsFile("vqlicense.json","utf-8");
	        try{
	        	license=JSONObject.parseObject(str);
	        }catch(Exception e){
		      e.printStackTrace();
            }  
		}

		{
			String str=readAssetsFile("vqcitylist.json","utf-8");
	        try{
	        	citylist=JSONObject.parseObject(str);
	        }catch(Exception e){
		      e.printStackTrace();
            }  
		}
	}
	
	protected void initUI(){
		btnOK=(Button)findViewById(R.id.btnOK);
		chkbtn_province=(CheckBox)findViewById(R.id.chkbtn_province);
		chkbtn_city=(CheckBox)findViewById(R.id.chkbtn_city);
		layCarNo=(LinearLayout)findViewById(R.id.layCarNo);
		layCJHM=(LinearLayout)findViewById(R.id.layCJHM);
		layFDJH=(LinearLayout)findViewById(R.id.layFDJH);
		layGridView=(LinearLayout)findViewById(R.id.layGridView);
		layCaptcha=(LinearLayout)findViewById(R.id.layCaptcha);
		imgCaptcha=(ImageView)findViewById(R.id.imgCaptcha);
		tvCarNo=(TextView)findViewById(R.id.tvCarNo);
		tvResult=(TextView)findViewById(R.id.tvResult);
		edtCJHM=(EditText)findViewById(R.id.edtCJHM);
		edtFDJH=(EditText)findViewById(R.id.edtFDJH);
		edtCaptcha=(EditText)findViewById(R.id.edtCaptcha);
		
		grid_view=(GridView)findViewById(R.id.grid_view);
		gridAdapter=new YxdGridViewAdapter(this);
		grid_view.setAdapter(gridAdapter);
		
		// The captcha row stays hidden until the service asks for one or the user taps the image.
		layCaptcha.setVisibility(View.GONE);
		
        // A province tap sets the province and then checks the city box, whose listener switches
        // the grid to that province's cities; a city tap applies the city and unchecks the box,
        // which hides the grid.
        grid_view.setOnItemClickListener(new OnItemClickListener() {
              @Override
              public void onItemClick( AdapterView<?> parent, View view,int position, long id) {
                  if(chkbtn_province.isChecked())
                  {
	                 setProvince(gridAdapter.getdata(position));
                     chkbtn_city.setChecked(true); 
                  }
                  else if(chkbtn_city.isChecked())
                  {
	                 setCity(position);
                     chkbtn_city.setChecked(false); 
                  } 
              }

           });
        
        // Column count must be set before the adapter is refreshed so getRowCount uses the real
        // value when the grid is later sized.
        changeGridViewColumns();
        gridAdapter.notifyDataSetChanged();
	    layGridView.setVisibility(View.GONE);
		
		btnOK.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				request();
			}
		});
		
		layCarNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selCarNumber();
			}
		});		
		
		chkbtn_province.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		  @Override
		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The two boxes are mutually exclusive; unchecking the city box first fires its
			// listener, which hides the grid, so updateGridView must run afterwards to show it
			// again.
			if(!isChecked)
				layGridView.setVisibility(View.GONE);
			else
			{
				chkbtn_city.setChecked(false);
			    gridAdapter.flags = 0;
			    updateGridView();
			}
		  }
		 
	    });		
		
		chkbtn_city.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		  @Override
		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(!isChecked)
				layGridView.setVisibility(View.GONE);
			else
			{
			  String text=chkbtn_province.getText().toString(); 
			  // Cities cannot be listed before a province is chosen; the box is reset to unchecked
			  // so the grid stays hidden.
			  if(null==text || text.length()==0)
			  {
			    MsgCommon.DisplayToast(ui_ViolationQuery.this,"请选择省份");
			    chkbtn_city.setChecked(false);
			  }
			  else
			  {
			    chkbtn_province.setChecked(false);	
			    gridAdapter.flags = 1;
                updateGridView();
			  }
			}
		  }
		 
	    });		
		
		// Tapping the captcha image fetches a new one and clears the typed code.
		imgCaptcha.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCaptcha(true);
			}
		});	
		
	}
	
	/**
	 * Allows about 160 pixels per column; for example a 480-pixel-wide screen gives 480/160 = 3
	 * columns, and a screen narrower than 160 pixels would give 0.
	 */
	private void changeGridViewColumns() {
	    gridviewColumn = MsgCommon.getScreenWidth(getWindow())/160;
	    grid_view.setNumColumns(gridviewColumn);
	}	
	
	/**
	 * Rounds up to whole rows and never returns less than 1; with 3 columns, 7 items give 7/3 = 2
	 * plus 1 for the remainder, so 3 rows, and 0 items give 1 row.
	 */
	private int getRowCount(int count) {
		int rowcount = 1;
	    if(count >= 1){
	       rowcount =  count/gridviewColumn;
	       if((count%gridviewColumn)>0)
	          rowcount++;
	    }
	    return rowcount;
	}
	
	private void showCaptcha(boolean show){
		if(show){
			YxdHttp.getHttpBitmap(this,"http://cha.weiche.me/getcaptcha", new INotifyEvent() {
				@Override
				public void exec(Object obj) {
					// The callback ignores a null result, so the previous image stays in place if
					// the download fails.
					if(obj!=null)
						imgCaptcha.setImageBitmap((Bitmap)obj);					
				}
			});
		  edtCaptcha.setText("");
		  layCaptcha.setVisibility(View.VISIBLE);
		}
		else{
			layCaptcha.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sizes the grid container to fit every row, because the grid sits inside a layout whose
	 * height is set explicitly here.
	 */
	private void updateGridView(){
		gridAdapter.notifyDataSetChanged();
        if(grid_view.getCount()>0){
           try{
        	  int h=0;
        	  // Row height comes from the first visible cell plus 1 dp; before any cell has been
        	  // laid out it falls back to 23 dp plus the large text size, 1 dp more than the cell
        	  // height set in getView.
        	  View v=grid_view.getChildAt(0); 
        	  if(null!=v)
        	      h = v.getHeight()+MsgCommon.DpToPx(this,1.0f);
        	  else{
        		  h=MsgCommon.DpToPx(this,23.0f)+(int)this.getResources().getDimension(R.dimen.LargeTextSize);
              }  
              ViewGroup.LayoutParams p = layGridView.getLayoutParams();
              // For example 7 items in 3 columns with rows 40 pixels high give 3 * 40 = 120
              // pixels.
              p.height = getRowCount(grid_view.getCount())*h;
              layGridView.setLayoutParams(p);
           }catch(Exception e){
	       }
        }
        layGridView.setVisibility(View.VISIBLE);
	}
	
    /**
     * Reuses a single dialog across polls and only updates its text; the submit button stays
     * disabled until the dialog is dismissed or hideWaitDlg runs, so a second query cannot start
     * while one is pending.
     */
    private void showWaitDlg(String msg){
      if(waitdlg==null){
	     waitdlg=new YxdProgressDialog(this,msg);  
      }else{
    	 waitdlg.updateMsg(msg);  
      }
      waitdlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
		  @Override
		  public void onDismiss(DialogInterface dialog) {
			btnOK.setEnabled(true);
		  }
      });
      
      btnOK.setEnabled(false);
      
      if(!waitdlg.isShowing())
      {
        waitdlg.show();
      }
    }
    
    private void hideWaitDlg(){
      if(waitdlg!=null){
    	 waitdlg.dismiss(); 
      }
      btnOK.setEnabled(true);
    }	
	
	private void selCarNumber() {
		YxdCarNumberInput dlg=new YxdCarNumberInput(this,tvCarNo.getText().toString(),new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// The callback copies the plate chosen in the input dialog back into the plate
				// text.
				tvCarNo.setText(((YxdCarNumberInput)sender).getCarNumber());
			}
		});
		dlg.show();
	}
	
	/**
	 * Ignores an empty name; otherwise it updates the province label and plate prefix, then always
	 * ends by selecting the first city or clearing the city when none exist.
	 */
	private void setProvince(String pname){
		if(null==pname || pname.length()==0)return;
		
		chkbtn_province.setText(pname);
		
		if(null!=license){
		   String s=license.getString(pname);
		   if(null!=s && s.length()>0){
			   // An empty plate becomes just the prefix; otherwise only the first character is
			   // swapped, so a plate of X12345 with prefix A becomes A12345.
			   if(tvCarNo.getText().length()==0)
			       tvCarNo.setText(s);
			   else{
		           String txt = tvCarNo.getText().toString();
		           txt = s+txt.substring(1);
		           tvCarNo.setText(txt);
			   }
		   }
		}
		
		if(null!=citylist){
		  provincedata=citylist.getJSONArray(pname);
		  if(null!=provincedata && provincedata.size()>0)
		      setCity(0);
		  else { 
			  setCity(-1);
		  }
		}
		else{
			provincedata=null;
			setCity(-1);
		}
	}
	
	// city entry: [0] name, [1] engine number length, [2] frame number length, [3] city pinyin;
	// a length of 0 hides the field, a negative length asks for the full number
	private void setCity(int index){
		// Out-of-range indexes and entries that do not have exactly four items both clear the
		// selection through invalcity.
		if(null!=provincedata && index>=0 && index<provincedata.size())
		{
			JSONArray data=provincedata.getJSONArray(index);
			if(null!=data && data.size()==4)
			{
				curcityindex=index;
				chkbtn_city.setText(data.getString(0));
				cjhm_length=data.getIntValue(2);
				fdjh_length=data.getIntValue(1);
				if(cjhm_length==0)
				    layCJHM.setVisibility(View.GONE);
				else if(cjhm_length<0){
				    layCJHM.setVisibility(View.VISIBLE);
			        edtCJHM.setHint("输入全部车架号码");
				}
				else
				{
				    layCJHM.setVisibility(View.VISIBLE);
			        edtCJHM.setHint(String.format("输入后%d位车架号码",cjhm_length));
				}
				
				if(fdjh_length==0)
				    layFDJH.setVisibility(View.GONE);
				else if(fdjh_length<0){
				    layFDJH.setVisibility(View.VISIBLE);
			        edtFDJH.setHint("输入全部发动机号");
				}
				else
				{
				    layFDJH.setVisibility(View.VISIBLE);
			        edtFDJH.setHint(String.format("输入后%d位发动机号",fdjh_length));
				}
				
			}
			else
				invalcity();
		}
		else
			invalcity();
	}
	
	/**
	 * Clears the city and hides both extra-number fields, leaving request to refuse with a prompt
	 * to choose a location.
	 */
	private void invalcity(){
		curcityindex=-1;
		chkbtn_city.setText("");
        layCJHM.setVisibility(View.GONE);
        layFDJH.setVisibility(View.GONE);
	}
	
	private void request(){
	  if(null!=provincedata && curcityindex>=0){	
		// Plates shorter than seven characters are rejected; the first character is later sent on
		// its own as the province part.
		if(tvCarNo.getText().length()<7){
      	  MsgCommon.DisplayToast(this,"请填写车牌号码.");
           return;
        }
		
        int cjhm=edtCJHM.getText().length();
  	    int fdjh=edtFDJH.getText().length();
  	    
        // A negative required length only demands a non-empty entry, while a positive one demands
        // that exact length; for example a length of 6 rejects both 5 and 7 characters.
        if(cjhm_length<0 && cjhm<1){
        	MsgCommon.DisplayToast(this,"请输入全部车架号.");
            return;
        }

        if(cjhm_length>0 && cjhm!=cjhm_length){
        	MsgCommon.DisplayToast(this,String.format("请输入后%d位车架号.", cjhm_length));
            return;
        }

        if(fdjh_length<0 && fdjh<1){
        	MsgCommon.DisplayToast(this,"请输入全部发动机号.");
            return;
        }

        if(fdjh_length>0 && fdjh!=fdjh_length){
        	MsgCommon.DisplayToast(this,String.format("请输入后%d位发动机号.", fdjh_length));
            return;
        }
        
        // The captcha is checked only while its row is visible, and must be at least two
        // characters long.
        if(layCaptcha.getVisibility()==View.VISIBLE && (edtCaptcha.getText().length()<2)) {
          MsgCommon.DisplayToast(ui_ViolationQuery.this,"请输入正确的验证码");	
          return;
        }
        
	    JSONArray data=provincedata.getJSONArray(curcityindex);
	    if(data!=null && data.size()!=0){
  	      String body_num=edtCJHM.getText().toString();
  	      // Hidden fields are sent as a fixed placeholder string rather than left empty; the
  	      // hidden captcha is handled the same way below.
  	      if(cjhm_length==0) body_num="选填";
        
  	      String engine_num=edtFDJH.getText().toString();
  	      if(fdjh_length==0) engine_num="选填";
  	      
  	      String captcha=edtCaptcha.getText().toString();
  	      if(layCaptcha.getVisibility()==View.GONE) captcha="验证码";
  	    
     	  List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    	  pairs.add(new BasicNameValuePair("province", chkbtn_province.getText().toString()));
    	  // Item 3 of the city entry is passed as the city identifier expected by the service.
    	  pairs.add(new BasicNameValuePair("city_pinyin", data.getString(3)));
    	  pairs.add(new BasicNameValuePair("car_province", tvCarNo.getText().subSequence(0, 1).toString()));  
    	  pairs.add(new BasicNameValuePair("license_plate_num", tvCarNo.getText().toString().substring(1)));
    	  pairs.add(new BasicNameValuePair("body_num", body_num));
      	  pairs.add(new BasicNameValuePair("engine_num", engine_num));
      	  pairs.add(new BasicNameValuePair("save", "0"));
          pairs.add(new BasicNameValuePair("captcha", captcha));
          // The dialog is shown before posting so the submit button is disabled for the whole
          // exchange, including any later polls.
          showWaitDlg("正在查询...");
          httpRequest(pairs);
	    }
	    else{
	      MsgCommon.DisplayToast(this,"请选择查询地点.");
	      return;
	    }
	  }
	  else{
	      MsgCommon.DisplayToast(this,"请选择查询地点.");
	      return;
	  }
	}
	
	private void httpRequest(List<NameValuePair> pairs){
	  YxdHttp.httpPost(this,"http://chaxun.weiche.me/",pairs,true,0,new INotifyEvent() {

		   @Override
          public void exec(Object sender) {
			  // Only a post result object with isOK reaches procQuery; any other or null result
			  // closes the dialog without a message.
			  if(sender!=null && (sender.getClass()== YxdHttp.YxdHttpPostReqObj.class)){
				YxdHttp.YxdHttpPostReqObj obj=(YxdHttp.YxdHttpPostReqObj)sender;
				if(obj.getIsOK()){
				  procQuery(obj);
				}
				else{
				  hideWaitDlg();	
				  MsgCommon.DisplayToast(ui_ViolationQuery.this,"查询失败, 请稍候再试.");
				}
			  }
			  else{
				 hideWaitDlg(); 
			  }
		   }
	    });		
	}
	
	/**
	 * Every branch except a successful poll ends at hideWaitDlg, which re-enables the submit
	 * button.
	 */
	private void procQuery(YxdHttp.YxdHttpPostReqObj obj){
		try{
			JSONObject json=JSONObject.parseObject(obj.ResultContent);
			int job_status = json.getIntValue("job_status");
			// Status 0 means the service wants a captcha; the row is shown with a fresh image and
			// the user must submit again.
			if(job_status==0){
				MsgCommon.DisplayToast(ui_ViolationQuery.this,"请输入验证码");
				showCaptcha(true);
			}
			else if(job_status==1){
				// The returned data is inserted as HTML after the plate, which is shown in red.
				tvResult.setText(Html.fromHtml("<font color=\"red\">" + tvCarNo.getText().toString() + "</font>的违章信息: " + json.getString("data")));
			}
			else if(job_status==2){
				// query still running: poll again with the returned job id
				String job_id = json.getString("job_id");
				if(null==job_id || job_id.length()==0){
		    		MsgCommon.DisplayToast(this,"查询失败.(状态:2)");
		    		hideWaitDlg();
		    		return;
	            }
				List<NameValuePair> params = new ArrayList<NameValuePair>();
	            // The follow-up request carries only the job id, and its response runs back
	            // through this method until the status changes.
	            params.add(new BasicNameValuePair("job_id", json.getString("job_id")));
	            
	            httpRequest(params);
	            
	            return;
			}
			else{
				MsgCommon.DisplayToast(ui_ViolationQuery.this,String.format("查询失败.(状态:%d)", job_status));
			}
		}catch(Exception e){
		  // A parse failure or a missing field shows the exception message and then closes the
		  // dialog.
		  MsgCommon.DisplayToast(ui_ViolationQuery.this,e.getMessage());
		}
		
		hideWaitDlg();
	}
	
	/**
	 * Reads the activity's provincelist and provincedata directly, so notifyDataSetChanged is
	 * enough after either changes.
	 */
	public class YxdGridViewAdapter extends BaseAdapter{
		 public int flags = 0;
		 public Context context=null;
		 private LayoutInflater inflater = null;

		 @Override
		 public int getCount() {
			int ret = 0;
			if(flags==0){
			   if(provincelist!=null)
		          ret=provincelist.size();
			}
			else{
			   if(provincedata != null)
			      ret = provincedata.size();
			}
			return ret;
		 }

		 @Override
		 public Object getItem(int position) {
			return position;
		 }

		 @Override
		 public long getItemId(int position) {
			return position;
		 }
		 
		 /**
		  * Used for province taps to return the tapped province name; for a city list it returns
		  * the whole array as text, not one entry.
		  */
		 public String getdata(int position){
			 String ret=null;
			 if(flags==0){
				if(provincelist!=null)
				   ret=provincelist.getString(position);
			 }
			 else{
				if(provincedata!=null) 
			       ret=provincedata.toString();
			 }
			 return ret;
		 }

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
	        if(convertView == null){
	          // New cells are inflated with a fixed height of 22 dp plus the large text size and
	          // keep their text view in a Holder tag, so recycled cells skip the lookup.
	          convertView = inflater.inflate(R.layout.msg_selectcity_gridview_item, null);
	          holder=new Holder();
	          holder.tv=(TextView)convertView.findViewById(R.id.gridview_text);
	          convertView.setTag(holder);
	          
	          int h = MsgCommon.DpToPx(context,22.0f)+(int)getResources().getDimension(R.dimen.LargeTextSize);
	          convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,h));
	        }
	        else{
	          holder=(Holder)convertView.getTag();
	        }
	        
	        if(flags==0){
	           if(provincelist==null)
		          holder.tv.setText(null);  
	           else
			      holder.tv.setText(provincelist.getString(position));
	        }
	        else{
	          if(provincedata==null)
		         holder.tv.setText(null); 
	          else
	             holder.tv.setText(provincedata.getJSONArray(position).getString(0));
	        }
	        
	        return convertView;
		 }
		 
		 public class Holder{
			 public TextView tv = null;
		 }
		 
		 public YxdGridViewAdapter(Context context){
			  this.context = context;
			  inflater = LayoutInflater.from(context);
		 }
		 
	}

}
