/*
 * Screen for looking up another user by typed text, showing a result card, and then adding that
 * user as a friend or opening their info page. finduser first checks YxdCache under "userdata."
 * plus the query. On a miss it asks PtUser.User.findUser, caches the raw reply and parses its
 * CRLF-separated lines into a NearDevicesItem. Each parsed user's name and icon are pushed into
 * chat data and the friend list. The callback then gets one of three results, which find() handles
 * separately: an item, an error string, or null.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.CityManage;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdCache;

import phb.data.PtChatData;
import phb.data.PtCommon;
import phb.data.PtUser;
import phb.data.PtUserManage;

public class ui_AddFriend extends Activity {
	private ImageView image;
	private EditText edtText;
	private Button btnFind;
	private LinearLayout layView;
	private TextView tvTitle;
	private TextView tvHint;
	private TextView tvValue;
	private TextView tvCity;
	private Button btnAdd;
	private Button btnInfo;
	/**
	 * Holds the last user found; the add and info listeners read this field when clicked, so a
	 * newer search replaces their target.
	 */
	private PtUser.NearDevicesItem item = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ui_addfriend);
		
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
        });
        // Must come before the Find listener is set, because btnFind is assigned only in initUI.
        initUI();
        btnFind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				find();
			}
		});
	}
	
	private void initUI() {
		image = (ImageView)findViewById(R.id.image);
		edtText = (EditText)findViewById(R.id.edtText);
		btnFind = (Button)findViewById(R.id.btnFind);
		btnAdd = (Button)findViewById(R.id.btnAdd);
		btnInfo = (Button)findViewById(R.id.btnInfo);
		layView = (LinearLayout)findViewById(R.id.layView);
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvHint = (TextView)findViewById(R.id.tvHint);
		tvValue = (TextView)findViewById(R.id.tvValue);
		tvCity = (TextView)findViewById(R.id.tvCity);
		
		// The result card and both buttons stay hidden until a search succeeds.
		layView.setVisibility(View.GONE);
		btnAdd.setVisibility(View.GONE);
		btnInfo.setVisibility(View.GONE);
	}
	
	private void find() {
		// Without a logged-in user the search does nothing, since findUser and the friend check
		// need PtUser.User.
		if (PtUser.User == null)
			return;
		if (edtText.getText().length()==0) {
			MsgCommon.DisplayToast(this, "请输入要查找的内容");
			return;
		}
		// Clears the previous result and disables Find until the callback re-enables it, so
		// searches cannot overlap.
		layView.setVisibility(View.GONE);
		btnAdd.setVisibility(View.GONE);
		btnInfo.setVisibility(View.GONE);
		btnFind.setEnabled(false);
		
		finduser(this, edtText.getText().toString(), new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				btnFind.setEnabled(true);
				// An exact class match is required; a subclass instance would fall to the
				// not-found branch.
				if (sender != null && sender.getClass() == PtUser.NearDevicesItem.class) {
    				item = (PtUser.NearDevicesItem)sender;
    				if (item.tag==1)
    					tvHint.setText("货e通");
    				else
    					tvHint.setText("车信通");
    				// With no real name the device number becomes the title and the second line is
    				// cleared.
    				if (item.realName==null || item.realName.length()==0) {
    					tvTitle.setText(item.deviceNo);
    					tvValue.setText("");
    				} else {
    					tvTitle.setText(item.realName);
    					tvValue.setText(item.deviceNo);
    				}
    				// A city code of 0 or less shows no city; this text is later passed to add()
    				// as the friend's city.
    				if (item.citycode > 0)
    					tvCity.setText(CityManage.CityCodeToCityName(item.citycode));
    				else
    					tvCity.setText("");
    				image.setImageBitmap(PtUser.userIconToResId(ui_AddFriend.this, item.icon));
    				// The add button is offered only when the device number is not already a
    				// friend.
    				if (PtUser.User.existFriend(item.deviceNo))
    					btnAdd.setVisibility(View.GONE);
    				else {
    					btnAdd.setVisibility(View.VISIBLE);
    					btnAdd.setEnabled(true);
    					btnAdd.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								add(item);
							}
						});
    				}
    				btnInfo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ui_AddFriend.info(ui_AddFriend.this, item);
						}
					});
    				layView.setVisibility(View.VISIBLE);
    				btnInfo.setVisibility(View.VISIBLE);
    				MsgCommon.DisplayToast(ui_AddFriend.this, "找到了联系人“"+tvTitle.getText().toString()+"”");
				} else if (sender != null && sender.getClass() == String.class) {
 					// A String sender carries the server's error message, which is shown in a
 					// dialog instead of a toast.
 					YxdAlertDialog.MsgBox(ui_AddFriend.this, "查找联系人", (String)sender);
				} else {
    				MsgCommon.DisplayToast(ui_AddFriend.this, "系统中不存在你想找的人");
				}
			}
		});
	}
	
	/**
	 * A cache hit runs the callback immediately, before this method returns; a miss runs it later
	 * from findUser. For example, query "abc" is looked up under key "userdata.abc". The reply is
	 * stored under obj.findUser.
	 */
	public static void finduser(final Context context, String user, final INotifyEvent callback) {
		PtUser.NearDevicesItem item = parsUserInfo(YxdCache.getString("userdata." + user)); 
		if (item != null) {
			updateDeviceData(item);
			if (callback != null)
				callback.exec(item);
			return;
		}
		PtUser.User.findUser(user, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// Any result that is not a PtExecFindUser is reported as null, the same as not
				// found.
				if (sender == null || sender.getClass() != PtUserManage.PtExecFindUser.class) {
					if (callback != null)
						callback.exec(null);
					return;
				}
				PtUserManage.PtExecFindUser obj = (PtUserManage.PtExecFindUser)sender;
				// A non-empty error message wins over IsOK and is passed on as the String result.
				if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
					if (callback != null)
						callback.exec(obj.ErrorMessage);
				} else if (obj.IsOK) {
	    			PtUser.NearDevicesItem item = parsUserInfo(obj.ResultContent);
	    			// The raw reply is cached even when it parses to null; such an entry still
	    			// parses to null on the next lookup, which then goes to findUser again.
	    			YxdCache.put("userdata." + obj.findUser, obj.ResultContent);
    				if (item != null) {
    					updateDeviceData(item);
	        			if (callback != null)
	        				callback.exec(item);
	    			} else if (callback != null)
	    				callback.exec(null);
	    		} else {
	    			if (callback != null)
	    				callback.exec(null);
	    		}
			}
        });
	}
	
	/**
	 * Pushes the found user's icon, device number and real name into the chat nick list and the
	 * friend list.
	 */
	private static void updateDeviceData(PtUser.NearDevicesItem item) {
		PtChatData.chat.updateUserNick(item.icon, item.deviceNo, item.realName);
		PtUser.User.updateFriendNickName(item.citycode, item.icon, item.deviceNo, item.realName);
	}
	
	private static PtUser.NearDevicesItem parsUserInfo(String data) {
		if (data==null) return null;
		String[] s = data.split("\r\n");
		if (s.length<3) return null;
		PtUser.NearDevicesItem item = new PtUser.NearDevicesItem();
		item.tag = MsgCommon.strToInt(s[0], 1);
		item.deviceNo = s[2];
		if (s.length < 4)
			item.realName = null;
		else 
			item.realName = s[3];
		if (item.tag==1) {
			if (s.length>5)
				item.uid = MsgCommon.strToInt(s[5], 0);
			if (s.length>6)
				item.icon = MsgCommon.strToInt(s[6], 0);
			if (s.length>7)
				item.type = MsgCommon.strToInt(s[7], 0);
			if (s.length>10) {
				item.praise_High = MsgCommon.strToInt(s[8], 0);
				item.praise_General = MsgCommon.strToInt(s[9], 0);
				item.praise_Poor = MsgCommon.strToInt(s[10], 0);
			}
			if (s.length>11)
				item.corpName = s[11];
			if (s.length>12)
				item.tel = s[12];
			if (s.length>13)
				item.phone = s[13];
			if (s.length>14)
				item.lasttime = MsgCommon.StrToDate(s[14], "yyyy-MM-dd kk:mm:ss").getTime();
		} else {
			if (s.length>5)
				item.realNameAuth = MsgCommon.strToInt(s[5], 0)>0;
			if (s.length>6)
				item.lasttime = MsgCommon.StrToDate(s[6], "yyyy-MM-dd kk:mm:ss").getTime();
			if (s.length>7)
				item.icon = MsgCommon.strToInt(s[7], 0);
		}
		item.citycode = MsgCommon.strToInt(s[1], 0);
		return item;
	}
	
	public void add(PtUser.NearDevicesItem item) {
		// Rejects a user without a device number or with a tag below 1, the same guard info()
		// uses.
		if (item==null || item.deviceNo==null || item.deviceNo.length()==0 || item.tag<1)
			return;
		PtUser.FriendItem fitem = new PtUser.FriendItem(item.deviceNo, item.realName, tvCity.getText().toString(), item.tag, item.icon, null);
		PtUser.User.addFriend(fitem);
		// Disabling the button after adding stops the same user from being added twice; the shared
		// isFriendChange flag records that the friend list changed.
		btnAdd.setEnabled(false);
		PtCommon.isFriendChange = true;
	}
	
	public static void info(Context context, PtUser.NearDevicesItem item) {
		if (item==null || item.deviceNo==null || item.deviceNo.length()==0 || item.tag<1)
			return;
		// Tag 1 opens the goods-station view; any other tag of 1 or more opens the LBS-user view,
		// both labelled with the join time.
		if (item.tag ==1)
			ui_ChatUserInfo.showGoodsStation(context, item, "加入时间");
		else
			ui_ChatUserInfo.showLbsUser(context, item, "加入时间");
	}
}
