/*
 * Provides an abstract chat screen for one conversation, whose layout and message sending are
 * supplied by subclasses. onCreate reads the contact from the launching Intent, and initUI finds
 * or creates that contact's UserMsgRec in the shared chat store. It then binds ListViewAdapter to
 * the list and replaces the global PtChatData.onChange listener with one that refreshes this
 * screen. The previous listener is saved and put back in onBackPressed or onDestroy. LoadMore runs
 * YxdExecLoadMoreReqObj through YxdExecBase to pull stored records into the conversation and then
 * refreshes the list in its callback.
 */
package phb.CxtGpsClient;

import static phb.data.PtChatData.chat;
import static phb.data.PtCommon.isMsgListChange;

import GalviZa.BitmapCache;
import GalviZa.Common;
import GalviZa.PtRequestObj;
import GalviZa.YxdAlertDialog;
import GalviZa.YxdEmojiManage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.CityManage;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdExecBase;

import phb.data.PtChatData;
import phb.data.PtChatData.MsgRec;
import phb.data.PtChatData.MsgType;
import phb.data.PtChatData.UserMsgRec;
import phb.data.PtChatData.UserType;
import phb.data.PtCommon;
import phb.data.PtUser;
import phb.data.PtUserManage.PtExecSendMsg;
import phb.data.PtUserManage.PtExecSendReqGoodsMsg;
import phb.server.GetMsgService_CXT;

import ui.common.YxdListView;
import ui.common.YxdListView.OnLoadListener;

public abstract class ui_Chat_Base extends Activity {
	protected TextView tvName;
	protected YxdListView lstView;
	protected ListViewAdapter adapter;
	/**
	 * The PtChatData.onChange listener that was installed before this screen replaced it, kept so
	 * it can be restored on leave.
	 */
	private INotifyEvent lastOnChange=null;
	protected String username;
	protected int usertype;
	protected int usericon;
	protected String nickname;
	protected int idtype;
	/**
	 * The conversation shown; it stays null when the Intent gives no usable username or user type,
	 * and then no list or adapter is built.
	 */
	protected UserMsgRec item=null;
	/**
	 * True while the conversation was created locally and not yet found in the chat store;
	 * onChange then swaps in the stored record.
	 */
	private boolean isNew=false;
	/**
	 * Starts true so the first completed batch of image loads scrolls to the newest row; it is
	 * cleared after that scroll and set again when the newest record is an image.
	 */
	private boolean isScrollToBottom=true;
	private BitmapCache bmCache=null;
	/**
	 * True only when this screen started the message service, so onDestroy unbinds and stops only
	 * a service it owns.
	 */
	private boolean isbindsvr=false;
	
	@Override
	public void onDestroy(){
		// Restores the saved listener unless onBackPressed has already done so and cleared the
		// field.
		if(lastOnChange!=null){
			PtChatData.onChange=lastOnChange;
		}
		// Clearing chatuser marks that no conversation is open any more.
		PtChatData.chatuser=null;
		if(isbindsvr){
			PtCommon.unbindSvr(this);
			PtCommon.stopSvr(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		// Clearing the field after restoring stops onDestroy from reassigning the same listener a
		// second time.
		PtChatData.onChange = lastOnChange;
		lastOnChange=null;
		super.onBackPressed();
	}
	
	protected abstract int getContentViewResId();
	
	@Override
	public void onRestart(){
		super.onRestart();
		// Leaving background mode when the screen comes back, and refreshing in case messages
		// arrived while it was stopped; adapter is null when initUI skipped the list setup.
		if(PtCommon.msgSvr!=null){
			PtCommon.msgSvr.setbgMode(false);
		}
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		username=intent.getStringExtra("username");
		usertype=intent.getIntExtra("usertype",0);
		usericon=intent.getIntExtra("usericon", 0);
		nickname=intent.getStringExtra("nickname");
		idtype=intent.getIntExtra("idtype", 0);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout comes from the subclass, but it must contain btnBack, tvName and listview,
		// since this class looks all three up.
		setContentView(this.getContentViewResId());
		Button btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0){
				ui_Chat_Base.this.onBackPressed();
			}
		});
		tvName=(TextView)findViewById(R.id.tvName);
		initUI();
		GetMsgService_CXT.cancelNotification();
	}
	protected void initUI(){
		// A usertype outside 0..UserType.values().length-1 would overflow the values() index on
		// the next line, so such Intents only get the plain title.
		if((username==null)||(username.length()<=0)
				||(usertype<=-1)||(usertype>=UserType.values().length)){
			tvName.setText("会话");
		}else{
			item=chat.getValue(this.username, UserType.values()[this.usertype]);
			if(item==null){
				item=chat.newUser(this.username, this.nickname, UserType.intToUserType(this.usertype), this.usericon);
				isNew=true;
				// Loads stored records for the new conversation; the callback adds it to the chat
				// store only when LoadMore reports at least one loaded record, so an empty
				// conversation is not listed.
				this.LoadMore(200,new INotifyEvent(){
					public void exec(Object sender){
						chat.addUser(ui_Chat_Base.this.item);
						isMsgListChange=true;
					};
				});
			}
			tvName.setText(item.getTitle());

			// Opening the conversation marks it read; the shared change flag is raised only if it
			// actually had unread messages.
			isMsgListChange=(item.unread>0);
			item.unread=0;
			item.newmsgtime=0;
				
			lstView=(YxdListView)findViewById(R.id.listview);
			

			
			adapter = new ListViewAdapter(this);
			lstView.setPullLoadEnable(false);
			// Pull-to-refresh stays enabled while the record reports its initial load as
			// unfinished, and LoadMore turns it off once isInitEnd holds.
			lstView.setPullRefreshEnable(!item.isInitEnd());//刚打开，显示下拉刷新
			lstView.setAdapter(adapter);
			lstView.setDivider(null);

			lstView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				}
			});
			lstView.setOnLoadListener(new OnLoadListener() {
				@Override
				public void onRefresh() {
            		// A pull with no conversation disables further loading instead of starting a
            		// request.
            		if(item!=null){
            			ui_Chat_Base.this.LoadMore(200,null);
            		}else{
                		lstView.setLoadMoreable(false);
            		}
				}
				
				@Override
				public void onLoadMore() {}
			});
			// Selects the last adapter row, which is the newest message because getView shows the
			// list in reverse order.
			lstView.setSelection(adapter.getCount()-1);
			lastOnChange=PtChatData.onChange;
			PtChatData.onChange=new INotifyEvent(){
				@Override
				public void exec(Object arg0){
					// The record is looked up by name again on every change event, because the
					// stored record can differ from the one created locally.
					UserMsgRec tmp=chat.getValue(ui_Chat_Base.this.username, UserType.intToUserType(ui_Chat_Base.this.usertype));
					// Once a locally created conversation appears in the store, the stored record
					// replaces it and keeps the icon passed in the Intent.
					if(isNew){
						if(tmp!=null){
							tmp.icon=ui_Chat_Base.this.usericon;
							ui_Chat_Base.this.item=tmp;
							ui_Chat_Base.this.isNew=false;
						}
					}
					// list.get(0) is the newest record; if it is an image (wp 2), the next
					// finished image load scrolls to the bottom again.
					if((!isScrollToBottom)&&(tmp!=null)&&(tmp.list.size()>0)){
						MsgRec rec=tmp.list.get(0);
						isScrollToBottom=(rec.wp==2);
					}
					adapter.notifyDataSetChanged();
					lstView.setSelection(adapter.getCount());

				}
			};
			PtChatData.chatuser=this.username;
			// The service is started only when none is running, and isbindsvr records that this
			// screen owns it.
			if(PtCommon.msgSvr==null){
				PtCommon.startSvr(this);
				isbindsvr=true;
			}
			
		}
	
	}
	
	/**
	 * Subclasses send or resend a message record and call onsended with the send result; getView
	 * uses this for the resend dialog.
	 */
	protected abstract void doSend(MsgRec msgrec,INotifyEvent onsended);
	
	/**
	 * Helper for subclasses: sends through PtUser to the open conversation's username and nickname
	 * with the given path and wp kind.
	 */
	protected void doSend(MsgRec msgrec,String path,int wp,INotifyEvent onsended){
		PtUser.User.SendMsg(item.username,item.nickname, path, wp, msgrec,onsended);
	}
	
	/**
	 * keeptime is passed unchanged to YxdExecBase.ExecuteRequest; the request object captures item
	 * as it is at call time.
	 */
	public void LoadMore(int keeptime,INotifyEvent callout){
		YxdExecLoadMoreReqObj execobj=new YxdExecLoadMoreReqObj();
		execobj.Owner=null;
		execobj.item=item;
		execobj.context=this;
		execobj.CallBack=new INotifyEvent(){
			public void exec(Object sender){
				// The callback ignores any sender that is not exactly a YxdExecLoadMoreReqObj, so
				// subclasses of it are ignored too.
				if((sender==null)||(sender.getClass()!=YxdExecLoadMoreReqObj.class)){
					return;
				}
				YxdExecLoadMoreReqObj obj=(YxdExecLoadMoreReqObj)sender;
				// callout runs only when records were loaded; a failed load leaves loadCount at 0
				// and skips it.
				if((callout!=null)&&(obj.loadCount>0)){
					callout.exec(sender);
				}
				adapter.notifyDataSetChanged();
				lstView.stopRefresh();
				// Selects the row at index loadCount; for example, if 20 records were loaded at
				// the top, row 20 is the one the reader was seeing before.
				if(lstView.getCount()>obj.loadCount){
					lstView.setSelection(obj.loadCount);
				}
				lstView.setPullRefreshEnable(!item.isInitEnd());
			}
		};
		YxdExecBase.ExecuteRequest(null, execobj, keeptime);
	}
	
	/**
	 * Empty hook called when a voice bubble is tapped; subclasses override it to play fname and
	 * animate imgPlaying.
	 */
	protected void playAudio(ImageView imgPlaying,MsgRec msg,String fname){
		
	}
	
	protected void sendReqGoodsMsg(MsgRec msg){
		// Only driver goods-request messages (wp 4) can be forwarded; msg.lp holds their target
		// city code.
		if((item==null)||(msg==null)||(msg.wp!=4)){
			return;
		}
		if (msg.lp<0) {
			MsgCommon.DisplayToast(this, "信息目标城市不正确");
		}else{
			Common.showWaitDlg(this, "正在发送...");
			PtUser.User.SendReqGoodsMsg(msg.lp, item.username, msg.msg, new INotifyEvent(){
				public void exec(Object sender){
					Common.hideWaitDlg();
					// The wait dialog is hidden before the sender check so it never stays open.
					if((sender==null)||(sender.getClass()!=PtExecSendReqGoodsMsg.class)){
						return ;
					}
					PtExecSendReqGoodsMsg obj=(PtExecSendReqGoodsMsg)sender;
					// Network errors show no toast here; otherwise a server error text wins over
					// the plain success or failure toast.
					if(!obj.isNetError()){
						if ((obj.ErrorMessage==null)||(obj.ErrorMessage.length()<=0)){
							if(obj.IsOK){
								MsgCommon.DisplayToast(obj.context, "发送成功");
							}else{
								MsgCommon.DisplayToast(obj.context, "发送失败");
							}
						}else{
							MsgCommon.DisplayToast(obj.context, obj.ErrorMessage);
						}
					}
				}
			});
		}
	}
	
	protected class ListViewAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;
		protected String[] menulist = null;
		private float dpMetrics = 1.0f;  

		@Override
		public int getCount() {
			// Row count comes from the conversation; with no conversation the list is empty.
			return (item!=null)?item.count():0;
		}
		
		@Override
		public Object getItem(int position) {
			return chat.getItem(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// The density converts the dp widths of voice bubbles into pixels.
			dpMetrics = context.getResources().getDisplayMetrics().density;
		}
			
		/**
		 * Chooses the layout from direction and kind: received messages use left layouts and sent
		 * ones right, wp 2 gives image and wp 1 sound, and every other wp gives text.
		 */
		private int getViewID(boolean isrecv,int wp){
		    int viewID = isrecv?R.layout.lst_chating_item_msg_text_left:R.layout.lst_chating_item_msg_text_right;  
		    if(isrecv){  
		    	switch (wp) {  
		            // 如果是文本信息  
		            case 0:  
		            default:  
		                viewID = R.layout.lst_chating_item_msg_text_left;  
		                break;  
		            // 如果是图片  
		            case 2:  
		                viewID = R.layout.lst_chating_item_msg_image_left;  
		                break;  
		                // 如果是语音  
		            case 1:  
		                viewID = R.layout.lst_chating_item_msg_sound_left;  
		                break;  
		        } 
		    }else{  
		    	switch (wp) {  
		            // 如果是文本信息  
		            case 0:  
		            default:  
		                viewID = R.layout.lst_chating_item_msg_text_right;  
		                break;  
		            // 如果是图片  
		            case 2:  
		                viewID = R.layout.lst_chating_item_msg_image_right;  
		                break;  
		                // 如果是语音  
		            case 1:  
		                viewID = R.layout.lst_chating_item_msg_sound_right;  
		                break;  
		        } 
		    }   
		    return viewID;  
		}
		
		private SpannableString getMsgContext(String fname){
			return YxdEmojiManage.getInstace(ui_Chat_Base.this).getExpressionString(ui_Chat_Base.this,fname);
		}
		
		/**
		 * Long-click on an image or voice bubble offers one delete entry; index is the position in
		 * item.list, not the adapter position.
		 */
		private class MyDeleteMsgItem implements OnLongClickListener{
			private int index;
			
			public MyDeleteMsgItem(int index){
				this.index=index;
			}
			
			@Override
			public boolean onLongClick(View v) {
				boolean ret=false;
				if (item!=null){
					menulist = new String[]{"删除"};
					new YxdAlertDialog.Builder(ui_Chat_Base.this)
							.setTitle(item.getTitle())
							.setItems(menulist, new Dialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int prwhich) {
										if (prwhich==0){
											// The shared change flag tells other screens the
											// conversation list changed.
											item.remove(index);
											isMsgListChange=true;
											notifyDataSetChanged();
										}
									}
								})
							.show();
					ret=true;
				}
				return ret;

			}
			
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are drawn in reverse list order: with 5 records, position 0 shows list index 4
			// and position 4 shows index 0, the newest.
			int index=item.list.size()-position-1;
			MsgRec msg=item.list.get(index);
			int flags=getViewID(msg.isrecv,msg.wp);
			ViewHolder holder = null;
			// A recycled view is reused only if it was inflated from the same layout id, which is
			// stored in holder.flags.
			if ((convertView != null)&&(convertView.getTag()!=null)){
				holder=(ViewHolder)convertView.getTag();
				if (holder.flags!=flags){
					holder=null;
				}
			}
			if(holder==null){
				convertView = mInflater.inflate(flags, null);
				holder = new ViewHolder();
				holder.img_chatcontent=null;
				holder.tvSendTime=(TextView)convertView.findViewById(R.id.tv_sendtime);
				holder.tvContent=(TextView)convertView.findViewById(R.id.tv_chatcontent);
				holder.icon=(ImageView)convertView.findViewById(R.id.iv_userhead);
				holder.iv_failed = (ImageView) convertView.findViewById(R.id.iv_failed);
				// Only sound layouts have the playing icon and sound container, and only image
				// layouts have the picture view, so the lookups depend on wp.
				if(msg.wp==1){
					holder.soundplaying=(ImageView) convertView.findViewById(R.id.iv_playing);
					holder.lay_sound=(LinearLayout) convertView.findViewById(R.id.lay_sound);
				}else if(msg.wp==2){
					holder.img_chatcontent=(ImageView)convertView.findViewById(R.id.img_chatcontent);
				}
				holder.flags=flags;
				convertView.setTag(holder);
			}
			
			//仅同一分钟内的信息显示一个时间，消息时钟
			if((index<item.list.size()-1)&&(MsgCommon.cmpTimeMinute(msg.time, item.list.get(index+1).time))){
				holder.tvSendTime.setVisibility(View.GONE);
			}else{
				holder.tvSendTime.setText(msg.getTimeStr(true));
				holder.tvSendTime.setVisibility(View.VISIBLE);
			}
			
			//信息发送失败
			if(msg.isrecv){
				holder.icon.setImageBitmap(item.getImg(ui_Chat_Base.this));
			}else{
				holder.icon.setImageBitmap(chat.getImg(ui_Chat_Base.this));
				// A sent message with flags 0 shows the failure icon, and tapping it offers a
				// resend through the subclass doSend.
				if(msg.flags==0){
					final ViewHolder mholder=holder;
					holder.ip_progressBar=(ProgressBar) convertView.findViewById(R.id.ip_progressBar);
					holder.iv_failed.setVisibility(View.VISIBLE);
					holder.iv_failed.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Dialog dialog = new YxdAlertDialog.Builder(ui_Chat_Base.this)
							.setTitle("重发")
							.setMessage("确认重发该消息?")
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									mholder.ip_progressBar.setVisibility(View.VISIBLE);
									mholder.iv_failed.setVisibility(View.GONE);
									// The progress bar shown before the resend is hidden in the
									// callback whatever the result; a toast appears only for a
									// failure with an error text.
									doSend(msg,new INotifyEvent(){
										@Override
										public void exec(Object sender) {
											mholder.ip_progressBar.setVisibility(View.GONE);
											if ((sender!=null)&&(sender.getClass()==PtExecSendMsg.class)){
												PtExecSendMsg obj=(PtExecSendMsg)sender;
												if ((!obj.getIsOK())&&(obj.ErrorMessage!=null)&&(obj.ErrorMessage.length()>0)){
													MsgCommon.DisplayToast(ui_Chat_Base.this, obj.ErrorMessage);
												}
											}
										}
									});
								}
							}).create();
							dialog.show();
						}
					});
				}else
					holder.iv_failed.setVisibility(View.GONE);
			}
			
			boolean istext=true;
				
			// Click listeners are cleared first so a recycled row does not keep the handler of the
			// message it showed before.
			if(msg.type==MsgType.msg_Chat){//聊天消息
				if(holder.tvContent!=null)
					holder.tvContent.setOnClickListener(null);
				if(holder.img_chatcontent!=null)
					holder.img_chatcontent.setOnClickListener(null);
				
				if 	(msg.wp==0){
					holder.tvContent.setTextColor(Color.BLACK);
					
					holder.tvContent.setText(getMsgContext(msg.msg));
				}
				else if (msg.wp==2){//图片
					istext=false;
					if (holder.img_chatcontent!=null){
						if(bmCache==null){
							bmCache=new BitmapCache(ui_Chat_Base.this);
						}
						// syncDelImageRef counts image loads still pending across all rows; each
						// display call adds one and each callback removes one.
						syncDelImageRef++;
						bmCache.displayBmp(holder.img_chatcontent, null,msg.msg,new BitmapCache.ImageCallback() {
							@Override
							public void imageLoad(ImageView imageView,Bitmap bitmap, Object... params) {
								syncDelImageRef--;
								// The list is redrawn only when every pending image has loaded,
								// and the scroll to the bottom happens at most once per
								// isScrollToBottom setting.
								if(syncDelImageRef<1){//所有图片加载完后再刷新
									lstView.invalidateViews();//强制刷新
									if(isScrollToBottom){
										lstView.setSelection(adapter.getCount());
										isScrollToBottom=false;	
									}
									syncDelImageRef=0;
									
								}
							}
						});
						holder.img_chatcontent.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent m=new Intent(ui_Chat_Base.this,ui_ViewPicture.class);
								m.putExtra("fname", msg.msg);
								m.putExtra("flags", -1);
								startActivity(m); 
							}
						});
						holder.img_chatcontent.setOnLongClickListener(new MyDeleteMsgItem(index));
					}
				}
				else if (msg.wp==6){//添加用户申请
					holder.tvContent.setTextColor(Color.BLUE);
					// The extra hint is appended only when the text contains ") 接受" after its
					// first character.
					if((msg.msg!=null)&&(msg.msg.indexOf(") 接受")>0)){
						holder.tvContent.setText(getMsgContext("[添加“车信通用户”申请]\n"+msg.msg+"【刷新车信通用户或GPS定位车辆列表就能看到TA了】"));
					}else{
						holder.tvContent.setText(getMsgContext("[添加“车信通用户”申请]\n"+msg.msg));
					}
				}
				else if (msg.wp==4){//司机求货信息
					holder.tvContent.setTextColor(Color.BLUE);
					// A goods request shows its text with a tag, and tapping it opens a dialog
					// naming the target city from msg.lp, whose forward button calls
					// sendReqGoodsMsg.
					holder.tvContent.setText(getMsgContext("[司机求货]"+msg.msg+"\n(按按，转发到一点通)"));
					holder.tvContent.setOnClickListener(new OnClickListener(){
						public void onClick(View v){
							String strmsg="　　这是一条司机求货信息，点击“转发”可以将这条求货信息转发到全国物流信息网一点通配货平台。\n\n"
									+"【目标城市】"+CityManage.CityCodeToCityName(msg.lp)+"\n\n【信息内容】\n"+msg.msg;
							Dialog dialog = new YxdAlertDialog.Builder(ui_Chat_Base.this)
								.setTitle("司机求货")
								.setMessage(strmsg)
								.setNegativeButton("取消", null)
								.setPositiveButton("转发",new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,int which){
										sendReqGoodsMsg(msg);
									}

								})
								.create();
						    dialog.show();
						}
						
					});
				}
				else if (msg.wp==1){//音频
					// msg.lp is shown divided by 1000 with a quote mark; the bubble width is 84dp
					// plus 5dp per unit of lp/1000, capped at 204dp.
					holder.tvContent.setText(String.valueOf(msg.lp/1000)+"\"");
					ViewGroup.LayoutParams p=holder.lay_sound.getLayoutParams();
					// For example, lp 10000 gives m 50 and width 134dp, and lp 30000 gives 150,
					// capped to 120, so 204dp; lp of 1 or less gives 80dp.
					if (msg.lp>1){
						int m=msg.lp/1000*5;
						if (m>120) m=120;
						p.width=(int)(((m+84))*dpMetrics);
					}else{
						p.width=(int)(80*dpMetrics);
					}
					holder.lay_sound.setLayoutParams(p);
					istext=false;
					final ImageView imgPlaying=holder.soundplaying;
					holder.lay_sound.setOnClickListener(new OnClickListener(){  
		                @Override  
		                public void onClick(View v) {  
		                    v.setSelected(true);  
		                    playAudio(imgPlaying,msg,msg.msg);
		                }
					});
					holder.lay_sound.setOnLongClickListener(new MyDeleteMsgItem(index));
				}
			}
			else if (msg.type==MsgType.msg_Gps){
				holder.tvContent.setTextColor(Color.GRAY);
				holder.tvContent.setText(getMsgContext("[GPS平台信息]\n"+msg.msg));
			}
			else if (msg.type==MsgType.msg_ReqGoods){
				holder.tvContent.setTextColor(Color.DKGRAY);
				holder.tvContent.setText(getMsgContext("[货源信息]\n"+msg.msg));
			}
			else {
				holder.tvContent.setTextColor(Color.RED);
				holder.tvContent.setText(getMsgContext("[系统信息]\n"+msg.msg));
			}
			
			// Image and voice rows set istext false because they use MyDeleteMsgItem; text rows
			// get a two-entry menu instead.
			if (istext){
				holder.tvContent.setOnLongClickListener(new OnLongClickListener (){  
	                @Override  
	                public boolean onLongClick(View v) {  
	                	boolean ret=false;
	                	
	                	if (item!=null){
							menulist = new String[]{"复制消息","删除"};
							new YxdAlertDialog.Builder(ui_Chat_Base.this)
									.setTitle(item.getTitle())
									.setItems(menulist, new Dialog.OnClickListener() {
										public void onClick(DialogInterface dialog, int prwhich) {
												if (prwhich==0){
												ClipboardManager cmb=(ClipboardManager) ui_Chat_Base.this.getSystemService(CLIPBOARD_SERVICE);
												// Copies the raw message text, without the tag
												// prefix added for display.
												cmb.setText(msg.msg);
												}else{
													item.remove(index);
													isMsgListChange=true;
													notifyDataSetChanged();
												}
											}
										})
									.show();
							ret=true;
						}
						return ret;
	                }
				});
			}
			
			return convertView;
		}
		
		/**
		 * Pending image load count shared by all rows of this adapter; it is set back to 0 when it
		 * drops below 1.
		 */
		private int syncDelImageRef=0;
		
		private class ViewHolder {
			public TextView tvSendTime;
			public TextView tvContent;
			public ImageView icon;
			public ImageView iv_failed;
			public ProgressBar ip_progressBar;
			public ImageView img_chatcontent;
			public ImageView soundplaying;
			public LinearLayout lay_sound;
			/**
			 * Layout resource id the view was inflated from, compared in getView before reuse.
			 */
			public int flags;
		}
	}
	
	/**
	 * Background request that loads stored records into one conversation; loadCount holds how many
	 * were loaded, or 0 after an exception, and the LoadMore callback reads it.
	 */
	public static class YxdExecLoadMoreReqObj extends PtRequestObj{
		public int loadCount=0;
		public UserMsgRec item=null;
		
		@Override
		protected void Execute(){
			try {
				if (item!=null){
					loadCount=item.loadFromFile(null,6, false);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
}
