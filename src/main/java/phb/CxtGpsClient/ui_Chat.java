/*
 * Chat screen built on ui_Chat_Base that adds the input bar: typed text with a face panel,
 * hold-to-talk voice clips, and pictures from the camera, album or a file picker. The tag on
 * button_setmode holds the input mode (null for text, non-null for voice), and doSend reads it to
 * choose between sending the edit box text and sending the recorded clip through sendFile.
 * Recording is a small state machine in flags, driven by voiceTouch, start, stop and the mPollTask
 * amplitude poll. Picture requests chain through onActivityResult: a pick or capture opens
 * ui_ViewPicture, and its WAIT_SEND_PICTURE result sends the file. The isPlaying flag is shared by
 * playback, the frame-animation thread and the press handler.
 */
package phb.CxtGpsClient;

import GalviZa.BitmapCache;
import GalviZa.ExtAudioRecorder;
import GalviZa.ResizeLayout;
import GalviZa.YxdAlertDialog;
import GalviZa.YxdAudio;
import GalviZa.YxdFaceView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.MsgEventHandler;

import java.io.File;
import java.io.IOException;

import phb.data.PtChatData;
import phb.data.PtUser;
import phb.data.PtUserManage;

public class ui_Chat extends ui_Chat_Base {

	/**
	 * BIGGER and SMALLER travel as arg1 of MSG_RESIZE messages from the root layout's resize
	 * listener to InputHandler; a drop in height is read as the soft keyboard opening.
	 */
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	private static final int MSG_RESIZE = 1;
	/**
	 * Delay in ms between amplitude polls while recording; it is also the resolution of the
	 * 30-second recording limit.
	 */
	private static final int POLL_INTERVAL = 300;

	/**
	 * Request codes that let onActivityResult tell the camera, picker and picture-preview results
	 * apart.
	 */
	private final static int CAMERA_WITH_DATA = 3023;
	private final static int PHOTO_PICKED_WITH_DATA = 3021;
	private final static int WAIT_SEND_PICTURE = 3026;
    
	private final static String TAG=ui_Chat.class.getName();
	/**
	 * Sound slots 0 to 4 are filled in initUI, and playSound calls elsewhere refer to those slot
	 * indexes.
	 */
	protected YxdAudio audio = new YxdAudio(this);
	private ExtAudioRecorder mSensor = ExtAudioRecorder.getInstanse(true);

	/**
	 * Recording state: 0 idle, 1 recording and sent on release, 2 recording with the finger slid
	 * above the button so release cancels. Any non-zero value also blocks a new press and
	 * playAudio.
	 */
	private int flags = 0;
	/**
	 * Time of the last accepted press; voiceTouch ignores a press that comes within 1000 ms of it.
	 */
	private long lastDownVoice = 0;
	private long startVoiceT = 0;
	/**
	 * Path of the clip being recorded, null when no recording is under way; stop clears it only
	 * after doSend has used it.
	 */
	private String voiceName = null;
	private int voiceLength = 0;
	private boolean isPlaying = false;
	/**
	 * Output path handed to the camera before launch and read back in onActivityResult; the
	 * preview result later overwrites it with the file to send.
	 */
	private String picPath = null;
	private Button button_addtofirend;
	private RelativeLayout button_add;// 点击加号到添加界面(打开系统相机等)

	private LinearLayout layTop;
	private RelativeLayout button_setmode;// 点击输入条左边的按钮，改变输入方式
	private Button button_voice;// 录音
	private ProgressBar progressBar;
	private Button btnSend; // 发送按钮
	private EditText chat_editmessage;// 输入框
	private RelativeLayout layVoice;
	private ImageView volume;
	private ImageView imgVoice;
	private ImageView imgMode;
	private TextView tvProgress;

	private Button btnFace;
	private YxdFaceView faceView;

	/**
	 * Window position of the voice button, captured on each press; ACTION_MOVE compares the
	 * finger's raw Y with its top edge.
	 */
	private Rect btnVoiceRect = new Rect();// 为了录音控件提供
	private Handler mHandler = new Handler();
	private InputHandler mInputHandler = new InputHandler();

	@Override
	protected int getContentViewResId() {
		return R.layout.ui_chat;
	}

	/**
	 * Volume keys step the music stream by one with the system volume UI; Back closes the face
	 * panel first and leaves the screen only when the panel is already hidden. Volume and Back are
	 * always reported as handled, and other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean stateHandled = true;
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1,
					AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1,
					AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_BACK:
			if (faceView.isShow()) {
				faceView.hide();
			} else {
				onBackPressed();
			}
			break;
		default:
			stateHandled = super.onKeyDown(keyCode, event);
		}
		return stateHandled;
	}

	@Override
	protected void initUI() {
		super.initUI();

		try {
			// All five sounds share one try, so a failure on one asset skips the ones after it
			// while the rest of initUI still runs.
			audio.addSound(0, getResources().getAssets().openFd("sound/talkroom_press.mp3"));
			audio.addSound(1, getResources().getAssets().openFd("sound/talkroom_up.mp3"));
			audio.addSound(2, getResources().getAssets().openFd("sound/time_limit.mp3"));
			audio.addSound(3, getResources().getAssets().openFd("sound/after_upload_voice.mp3"));
			audio.addSound(4, getResources().getAssets().openFd("sound/play_completed.mp3"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 发送按钮
		btnSend = (Button) findViewById(R.id.chat_send);
		// The send button is visible only while the edit box has text, so doSend with a null
		// record sends that text; the callback hides the progress bar and toasts the server's
		// error message when the result is a failed PtExecSendMsg.
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSend(null, new INotifyEvent() {
					@Override
					public void exec(Object result) {
						progressBar.setVisibility(View.GONE);
						if (result != null && result.getClass() == PtUserManage.PtExecSendMsg.class) {
							PtUserManage.PtExecSendMsg obj = (PtUserManage.PtExecSendMsg)result;
							if (!obj.getIsOK() && obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)
								MsgCommon.DisplayToast(ui_Chat.this, obj.ErrorMessage);
						}
					}
				});
			}
		});

		LinearLayout rl_bottom=(LinearLayout)findViewById(R.id.rl_bottom);
		// 输入框初始化
		chat_editmessage = (EditText) findViewById(R.id.chat_editmessage);
		// 改变输入方式按钮
		button_setmode = (RelativeLayout) findViewById(R.id.button_setmode);
		button_voice = (Button) findViewById(R.id.button_voice);
		button_addtofirend = (Button) findViewById(R.id.button_addtofirend);
		button_add = (RelativeLayout) findViewById(R.id.button_add);
		btnFace = (Button) findViewById(R.id.button_face);
		layTop = (LinearLayout) findViewById(R.id.rl_top);
		// 录音功能
		layVoice = (RelativeLayout) findViewById(R.id.layVoice);
		imgVoice = (ImageView) findViewById(R.id.imgVoice);
		imgMode =(ImageView)findViewById(R.id.imgMode);
		tvProgress = (TextView) findViewById(R.id.tvProgress);
		volume = (ImageView) findViewById(R.id.volume);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		
		ResizeLayout layout = (ResizeLayout)findViewById(R.id.root_layout);
		// Resize events are only turned into a message here; InputHandler later decides whether to
		// hide or restore the face panel.
		layout.setOnResizeListener(new ResizeLayout.OnResizeListener(){
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				int change = BIGGER;
				if (h<oldh) {
					change = SMALLER;
				}
				
				Message msg = new Message();
				msg.what = MSG_RESIZE;
				msg.arg1 = change;
				mInputHandler.sendMessage(msg);			
			}
		});

		chat_editmessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The send button and the mode button swap places: any text shows send and hides
				// the mode switch, an empty box does the reverse. The visibility checks skip
				// redundant updates on every keystroke.
				if (chat_editmessage.getText().length() > 0) {
					if (btnSend.getVisibility() != View.VISIBLE) {
						btnSend.setVisibility(View.VISIBLE);
						button_setmode.setVisibility(View.GONE);
					}
				} else {
					if (btnSend.getVisibility() != View.GONE) {
						btnSend.setVisibility(View.GONE);
						button_setmode.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The face panel is attached to the bottom bar and writes into the edit box; it starts
		// hidden.
		faceView = new YxdFaceView(this,rl_bottom,chat_editmessage);
		faceView.hide();
		// Only ut_User chats get the input bar; for other user types the bar stays hidden.
		// changeMode applies the starting text mode, since the mode tag is still null here.
		if (super.item.usertype==PtChatData.UserType.ut_User){
			rl_bottom.setVisibility(LinearLayout.VISIBLE);
			changeMode();
		} else {
			rl_bottom.setVisibility(LinearLayout.GONE);
		}
		
		button_setmode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doChangeMode();
			}
		});
		button_voice.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return voiceTouch(v, event);
			}
		});

		layVoice.setVisibility(View.GONE);

		// This local button is the same view as the btnFace field. Opening the panel first leaves
		// voice mode; it is shown at once only when faceView.tag is 0, and with tag 1 it reappears
		// through InputHandler once the keyboard closes.
		Button btnFace = (Button) findViewById(R.id.button_face);
		btnFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!faceView.isShow()) {
					if (button_setmode.getTag() != null)// 语音模式下先切回文字输入
						doChangeMode();
					if (faceView.tag==0)
						faceView.show();
					hideInputMethod();
				} else {
					faceView.hide();
				}
			}
		});

		button_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSendMoreTypeMsg();
			}
		});
		
		// The add-friend bar appears only for a user not yet in the friend list; a tap adds the
		// friend, hides the bar and drops the listener so a second tap cannot add it again.
		if (!PtUser.User.existFriend(username)) { // 先判断是否已经是好友
			button_addtofirend.setOnClickListener(new View.OnClickListener() { // 添加好友
				@Override
				public void onClick(View v) {
					PtUser.FriendItem tmp = new PtUser.FriendItem(username, item.nickname,null,
							usertype,usericon, null);
					PtUser.User.addFriend(tmp); // 增加到好友列表

					layTop.setVisibility(View.GONE);
					button_addtofirend.setOnClickListener(null);
				}

			});
			layTop.setVisibility(View.VISIBLE);

		} else {
			layTop.setVisibility(View.GONE);
		}

	}
	
	/**
	 * 点击输入条左边的按钮，改变输入方式
	 */
	private void doChangeMode(){
		// Toggles the mode tag between null (text) and 1 (voice); in voice mode the button shows
		// the keyboard icon for switching back.
		if (button_setmode.getTag() == null) {
			button_setmode.setTag(1);
			imgMode.setImageResource(R.drawable.chatting_setmode_keyboard_btn);
		} else {
			button_setmode.setTag(null);
			imgMode.setImageResource(R.drawable.chatting_setmode_voice_btn);
		}
		changeMode();
	}

	/**
	 * 点击话筒录音
	 * @param v 按钮
	 * @param event 事件
	 * @return
	 */
	private boolean voiceTouch(View v, MotionEvent event) {
		// ACTION_DOWN starts a recording only when idle, not playing, and more than 1000 ms after
		// the last accepted press: with a press at 5000 ms, another at 5800 ms is ignored and one
		// at 6100 ms starts recording. ACTION_UP sends when flags is 1 and cancels when it is 2,
		// then resets flags.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			Log.d(TAG, "voiceTouch ACTION_DOWN.");
			if (flags != 0 || System.currentTimeMillis() - lastDownVoice <= 1000)
				break;
			if (isPlaying){
				MsgCommon.DisplayToast(this, "正在播放声音，请稍等");
				break;
			}
			

			flags = 1;
			lastDownVoice = System.currentTimeMillis();
			// The button's position is captured before recording so the ACTION_MOVE checks use the
			// current layout.
			getBtnVoicePosition();
			button_voice.setText("松开 结束");
			tvProgress.setText("手指上滑，取消发送");
			tvProgress.setTextColor(Color.rgb(176, 176, 176));
			start(); // 开始录音
			button_voice.setBackgroundResource(R.drawable.chat_btn_pressed);
			imgVoice.setImageResource(R.drawable.chat_recorder);
			volume.setVisibility(View.VISIBLE);
			audio.playSound(0, 0);// 按下,声音提醒
			layVoice.setVisibility(View.VISIBLE);
			break;
		}
		case MotionEvent.ACTION_UP:
			Log.d(TAG, "voiceTouch ACTION_UP.");
			button_voice.setBackgroundResource(R.drawable.chat_btn);
			if (flags > 0) {
				audio.playSound(1, 0);// 抬起,声音提醒
				stop(flags == 1); // 结束录音
				flags = 0;
			}
			break;
		case MotionEvent.ACTION_MOVE: // 手指移动
			if (flags <= 0)
				break;
			// With the button top at 1500, a finger at raw Y 1400 arms cancel (flags 2), and
			// moving back to 1550 returns to flags 1 with the recorder icon and volume meter
			// restored.
			long y = (long) event.getRawY();
			if (y < btnVoiceRect.top) {
				if (flags == 1) {
					flags = 2;
					imgVoice.setImageResource(R.drawable.rcd_cancel_icon);
					volume.setVisibility(View.GONE);
					tvProgress.setTextColor(Color.rgb(0, 255, 51));
					tvProgress.setText("手指松开，取消发送");
				}
			} else if (flags == 2) {
				flags = 1;
				imgVoice.setImageResource(R.drawable.chat_recorder);
				volume.setVisibility(View.VISIBLE);
				tvProgress.setTextColor(Color.rgb(176, 176, 176));
				tvProgress.setText("手指上滑，取消发送");
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	// 弹来选择发送图片界面(相机，相册等)
	private void showSendMoreTypeMsg() {
		// Dialog item indexes 0, 1 and 2 map to the camera, the album and the cropping file picker
		// in the switch below.
		String[] items = { "图片 - 拍张照片", "图片 - 从相册选择", "图片 - 选择图像文件" };
		new YxdAlertDialog.Builder(this)
				.setTitle("发送给 " + item.getTitle())
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// 根据点击的arg1,弹出相应的启动信息
						switch (arg1) {
						case 0:
							getImageFromCamera();
							break;
						case 1:
							getImageFromAlbum();
							break;
						case 2:
							getImageFromFileList();
							break;
						}
					}
				})
				.show();
	}
	
	// 启动相机拍照获取图片
	protected void getImageFromCamera() {	    
	    try {
	    	// The camera is used only with external storage mounted. picPath is chosen before
	    	// launch because the camera writes to EXTRA_OUTPUT and the CAMERA_WITH_DATA branch
	    	// reads the file from picPath, not from the result intent.
	    	if (Environment.getExternalStorageState().equals(
	        		Environment.MEDIA_MOUNTED)) {
	    		Intent getImageByCamera= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
	    		picPath = PtChatData.getImageMsgFileName(0);
	    		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picPath)));
	    		getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(getImageByCamera, CAMERA_WITH_DATA);
	    	} else {
	    		MsgCommon.DisplayToast(this, "请确认已经插入SD卡");
	    	}
	    } catch (Exception e) {
			MsgCommon.DisplayToast(this, "启动相机失败。" + e.getMessage());
		}
	  	    
	}

	// 根据文件列表选择图片发送
		protected void getImageFromFileList(){
		    // Uses the cropping intent from getPhotoPickIntent; its result arrives under
		    // PHOTO_PICKED_WITH_DATA like the album's.
		    try {
				Intent intent = getPhotoPickIntent();
				startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		    } catch (Exception e) {
				MsgCommon.DisplayToast(this, "启动文件选择器失败。" + e.getMessage());
			}
		    
		}
	
	// 跳转到相册选图片
	protected void getImageFromAlbum() {
	    try {
	    	// ACTION_PICK on the media store is tried first; ACTION_GET_CONTENT is used only when
	    	// starting that intent threw.
	    	if (!getImageFromAlbumEx()) {
	    		Intent intent = new Intent();
	    		intent.addCategory(Intent.CATEGORY_OPENABLE);
	    		intent.setType("image/*"); 
	    		intent.setAction(Intent.ACTION_GET_CONTENT); 
	            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA); 
			}		   
	    } catch (Exception e) {
			MsgCommon.DisplayToast(this, "启动相册失败。" + e.getMessage());
		}		    
	}
	
	protected boolean getImageFromAlbumEx() {
	    try {
				Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
				return true;
	    } catch (Exception e) {
	    	return false;
		}	    
	}
	
	/**
	 * Requests a 1:1 crop scaled to 200 by 200 with the bitmap returned in the extras;
	 * onActivityResult handles both a returned bitmap and a returned uri.
	 */
	public static Intent getPhotoPickIntent() { 
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null); 
		intent.setType("image/*"); 
		intent.putExtra("crop", "true"); 
		intent.putExtra("aspectX", 1); 
		intent.putExtra("aspectY", 1); 
		intent.putExtra("outputX", 200); 
		intent.putExtra("outputY", 200); 
		intent.putExtra("return-data", true); 
		return intent; 
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) { 
		// Cancelled or failed results are ignored. A picked bitmap is saved to a new chat file and
		// previewed with flags 0; a picked uri is resolved to a file path and previewed with flags
		// 1, which marks a file the chat does not own.
		if (resultCode == Activity.RESULT_OK) { 
			switch (requestCode) { 
			case PHOTO_PICKED_WITH_DATA: {
				Uri uri = data.getData();
				if (uri == null) {
					// use bundle to get data
					Bitmap photo = data.getParcelableExtra("data"); 
					if (photo != null) {
						String picPath = PtChatData.getImageMsgFileName(0);
						MsgCommon.saveBitmapToJPEG(photo, picPath);
						Intent i = new Intent(this, ui_ViewPicture.class);
						i.putExtra("fname", picPath);
						i.putExtra("flags", 0);
						startActivityForResult(i, WAIT_SEND_PICTURE);
					}
				} else {
					  String path = getPath(uri);
					  if (path == null) {
						  MsgCommon.DisplayToast(this, "获取照片数据失败！");
						  break;
					  }
					  Intent i = new Intent(this, ui_ViewPicture.class);
					  i.putExtra("fname", path);
					  i.putExtra("flags", 1);
					  startActivityForResult(i, WAIT_SEND_PICTURE);
				}
				break;
			}
			case CAMERA_WITH_DATA: {
				String fileName = picPath;
				if (fileName == null) {
					MsgCommon.DisplayToast(this, "获取照片数据失败！");
				} else {
				    Bitmap bmp;
					try {
						// The capture is scaled to fit 1000 by 1000 and rewritten under the same
						// name; if scaling throws, the delete is skipped and the original capture
						// is previewed as it is.
						bmp = BitmapCache.revitionImageSize(fileName, 1000, 1000);
						MsgCommon.DeleteFile(fileName);
						MsgCommon.saveBitmapToJPEG(bmp, fileName);
					} catch (IOException e) {
						e.printStackTrace();
					}
					Intent i = new Intent(this, ui_ViewPicture.class);
					i.putExtra("fname", fileName);
					i.putExtra("flags", 0);
					startActivityForResult(i, WAIT_SEND_PICTURE);					
				}
				break;
			}
			case WAIT_SEND_PICTURE: {
				Bundle b= data.getExtras();
				picPath = b.getString("fname");
				// This local flags is the preview's value, not the recording state. With 1 the
				// source belongs to someone else, so a scaled copy is written to a new chat file
				// and that copy is sent instead.
				int flags=b.getInt("flags");
				if (flags==1) {
					Bitmap bmp;
					try {
						bmp = BitmapCache.revitionImageSize(picPath, 1000, 1000);
						picPath = PtChatData.getImageMsgFileName(0);
						MsgCommon.saveBitmapToJPEG(bmp, picPath);					
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// Pictures go out as chat type 2 with tag 0, and the progress bar stays up until
				// the callback runs.
				sendFile(picPath, 0, 2,new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						progressBar.setVisibility(View.GONE);
						if (sender != null && sender.getClass() == PtUserManage.PtExecSendMsg.class) {
							PtUserManage.PtExecSendMsg obj = (PtUserManage.PtExecSendMsg)sender;
							if (!obj.getIsOK() && obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)
								MsgCommon.DisplayToast(ui_Chat.this, obj.ErrorMessage);	
						}
					}
				});
				progressBar.setVisibility(View.VISIBLE);				
				break;
			}
			default:
				break;
			}
		} 
		
	} 
	
	/**
	 * Resolves a content uri through the media store's DATA column; returns null when the query
	 * gives no cursor, the column is missing or there are no rows.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

	private void changeMode() {
		// Voice mode hides the edit box and face button, shows the hold-to-talk button and closes
		// the face panel and keyboard; text mode restores the edit box and face button. The send
		// button is hidden in both cases and comes back through the text watcher.
		if (button_setmode.getTag() != null) {
			chat_editmessage.setVisibility(View.GONE);
			btnFace.setVisibility(View.GONE);
			button_voice.setVisibility(View.VISIBLE);
			faceView.hide();
			hideInputMethod();
		} else {
			button_voice.setVisibility(View.GONE);
			chat_editmessage.setVisibility(View.VISIBLE);
			btnFace.setVisibility(View.VISIBLE);
		}
		btnSend.setVisibility(View.GONE);
 
	}

	private void hideInputMethod() {
		// Hiding the keyboard needs a focused view's window token; with nothing focused the call
		// is skipped.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		View focus = ui_Chat.this.getCurrentFocus();
		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏软键盘 
	}

	/**
	 * 获取按键的长宽与位置
	 */
	private void getBtnVoicePosition() {
		int[] mDrawingLocation = new int[2];
		// Window coordinates, with right and bottom derived from the button's current size.
		button_voice.getLocationInWindow(mDrawingLocation);
		btnVoiceRect.left = mDrawingLocation[0];
		btnVoiceRect.top = mDrawingLocation[1];
		btnVoiceRect.right = button_voice.getWidth() + btnVoiceRect.left;
		btnVoiceRect.bottom = button_voice.getHeight() + btnVoiceRect.top;
		Log.d(TAG, String.format("btnVoiceRect: %d,%d,%d,%d",btnVoiceRect.left,btnVoiceRect.top,btnVoiceRect.right,btnVoiceRect.bottom));
	}

	/**
	 * startVoiceT is set first because stop computes the clip length from it and mPollTask uses it
	 * for the 30-second limit. Polling begins only after the recorder has started.
	 */
	private void start() {
		startVoiceT = System.currentTimeMillis();
		voiceName = PtChatData.getUserChatFileDataPath(username);
		MsgCommon.CreateDir(voiceName);
		voiceName += String.valueOf(startVoiceT);
		// setOutputFile may replace the name or return null. The base is the user's chat directory
		// plus the start time in ms. A recorder that cannot prepare or start drops the name too, so
		// nothing is sent.
		voiceName = mSensor.setOutputFile(voiceName);
		if (voiceName != null && !(mSensor.prepare() && mSensor.start()))
			voiceName = null;
		if (voiceName == null) {
			MsgCommon.DisplayToast(this, "设备还未准备好");
		} else {
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	}

	/**
	 * 
	 * @param send
	 *            true:发送 false:不发送
	 */
	private void stop(boolean send) {
		// Polling is cancelled first so no amplitude update or auto-stop runs after the clip ends.
		// A clip under 300 ms is dropped: a press at 5000 ms released at 5250 ms gives 250, so it
		// is cleared rather than sent.
		mHandler.removeCallbacks(mPollTask);
		volume.setImageResource(R.drawable.amp1);
		layVoice.setVisibility(View.GONE);
		button_voice.setText("按住 说话");
		voiceLength = (int) (System.currentTimeMillis() - startVoiceT);
		if (send && voiceLength<300 ){
			MsgCommon.DisplayToast(this, "语音时间太短了");
			send = false;
		}
		// Without a recording (start showed 设备还未准备好) nothing is sent.
		if (voiceName == null)
			send = false;
		// The recorder is finalised before doSend, and voiceName stays set until after that call
		// because, in voice mode, doSend passes it to sendFile as the clip path.
		if (send) {
			mSensor.stop();
			mSensor.release();
			mSensor.reset();
			doSend(null, new INotifyEvent() {
				@Override
				public void exec(Object result) {
					ui_Chat.this.audio.playSound(3, 0);// 发送完成,声音提醒
					progressBar.setVisibility(View.GONE);
					if (result != null && result.getClass() == PtUserManage.PtExecSendMsg.class) {
						PtUserManage.PtExecSendMsg obj = (PtUserManage.PtExecSendMsg)result;
						if (!obj.getIsOK() && obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)
							MsgCommon.DisplayToast(ui_Chat.this, obj.ErrorMessage);
					}
				}
			});
		} else {
			mSensor.clear();
			voiceLength = 0;
		}
		
		voiceName = null;
	}

	private Runnable mPollTask = new Runnable() {
		public void run() {
			// The amplitude is tripled before mapping to the meter. Past 30000 ms from the start
			// the clip ends as a release would; otherwise the task reschedules itself only while
			// flags is non-zero.
			double amp = mSensor.getAmplitude();
			updateDisplay(amp * 3.0);
			if (System.currentTimeMillis() - ui_Chat.this.startVoiceT > 30000){
				MsgCommon.DisplayToast(ui_Chat.this, "已经录制了30秒,自动停止.");
				ui_Chat.this.audio.playSound(2, 0);// 录音超时,声音提醒
				// The clip is sent or dropped as a release would, and flags 0 keeps the later
				// ACTION_UP from calling stop a second time.
				ui_Chat.this.stop(flags == 1); // 结束录音
				flags=0;
				button_voice.setBackgroundResource(R.drawable.chat_btn);
			
			} else if (flags > 0)
				mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * The value is rounded and mapped in pairs to seven meter images: an amplitude of 1.5 scales
	 * to 4.5, rounds to 5 and shows amp3, and anything from 12 up shows amp7.
	 */
	private void updateDisplay(double signalEMA) {
		Log.d(TAG, String.format("signalEMA %.3f", signalEMA));
		switch ((int) Math.round(signalEMA)) {
		case 0:
		case 1:
			volume.setBackgroundResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volume.setBackgroundResource(R.drawable.amp2);
			break;

		case 4:
		case 5:
			volume.setBackgroundResource(R.drawable.amp3);
			break;

		case 6:
		case 7:
			volume.setBackgroundResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volume.setBackgroundResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volume.setBackgroundResource(R.drawable.amp6);
			break;
		default:
			volume.setBackgroundResource(R.drawable.amp7);
			break;
		}
	}

	@Override
    protected void doSend(PtChatData.MsgRec msgrec,INotifyEvent callback) {
		// Only ut_User chats send. With no record given, voice mode sends the clip as type 1
		// tagged with its length, and text mode sends the box text as type 0 after clearing the
		// box. An empty box only refocuses it and returns before the progress bar is shown.
		if (item.usertype==PtChatData.UserType.ut_User){
			String msg = null;
			if (msgrec==null) {
		        if (button_setmode.getTag() != null) {
		        	sendFile(voiceName, voiceLength, 1,callback);
		        } else {
			        if (chat_editmessage.getText().length() == 0) {
			        	MsgCommon.SetFoucs(this, chat_editmessage, true);
			        	return;
			        }
			        msg = chat_editmessage.getText().toString();
			        chat_editmessage.setText("");
			        super.doSend(msgrec, msg,0,callback);
		        }
				progressBar.setVisibility(View.VISIBLE);
			} else
				super.doSend(msgrec, msg,0,callback);
		}
    }

	private void sendFile(String fname, int tag, int chatDataType,INotifyEvent callback) {
		if (fname != null) {
			// The payload is the tag run through MsgCommon.shortToHex with width 4, followed by
			// the file path; the tag is the clip length in ms for voice and 0 for pictures. A null
			// name sends nothing.
			String msg = MsgCommon.shortToHex(tag, 4) + fname;
			super.doSend(null, msg,chatDataType,callback);
		}
	}

	@Override
	protected void playAudio(final ImageView imgPlaying,final PtChatData.MsgRec msg,String filename) {
		// Playback is refused while recording. A tap during playback stops it instead of starting
		// another clip; completion and error both release the player and clear isPlaying.
		if (flags != 0 || audio == null)
			return;
		if (isPlaying) {
			stopPlay();
		} else {
			if (MsgCommon.existsFile(filename)) {
				audio.playBackMusic(filename, new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						ui_Chat.this.stopCallback();
						ui_Chat.this.audio.playSound(4, 0);// 播放完成,声音提醒
					}
				}, new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.release();
						ui_Chat.this.stopCallback();
						MsgCommon.DisplayToast(ui_Chat.this, "啊呀,声音损坏了，无法播放");
						return false;
					}
				});
				isPlaying = true;
				if (imgPlaying != null) {
					final ImageView img=imgPlaying;
					final boolean isrecv=msg.isrecv;
					// The animation thread cycles three frames every 300 ms while isPlaying holds.
					// Each frame id travels as the notification's sender and the callback sets it
					// on the image; when playback ends, the static icon for the message's
					// direction is restored.
					Thread thread = new Thread() {
						int imgId=0;
						private void updateImg() {
							MsgEventHandler.postNotify(ui_Chat.this, imgId, null, new INotifyEvent() {
								@Override
								public void exec(Object arg0) {
									MsgEventHandler.MsgInfoCls obj = (MsgEventHandler.MsgInfoCls) arg0;
									int imgId = (Integer) obj.sender;
									img.setImageResource(imgId);
									img.invalidate();	
								}});
						}
						@Override
						public void run() {
							int frame=0;
							while(isPlaying) {
								// The frame index wraps after 2, giving the order 0, 1, 2, 0 and
								// so on.
								if (frame>2) frame=0;
								if (isrecv) {
									switch(frame) {
									  case 0:imgId=R.drawable.chatfrom_voice_playing_f1;break;
									  case 1:imgId=R.drawable.chatfrom_voice_playing_f2;break;
									  case 2:imgId=R.drawable.chatfrom_voice_playing_f3;break;
									  default:
									}
								} else {
									switch(frame) {
									  case 0:imgId=R.drawable.chatto_voice_playing_f1;break;
									  case 1:imgId=R.drawable.chatto_voice_playing_f2;break;
									  case 2:imgId=R.drawable.chatto_voice_playing_f3;break;
									  default:
									}									
								}
								updateImg();
								frame++;
								try {
									sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							};		
							if (isrecv)
								imgId=R.drawable.chatfrom_voice_playing;
							else 
								imgId=R.drawable.chatto_voice_playing;
							updateImg();
						};
					};
					thread.start();
				}
			} else
				MsgCommon.DisplayToast(this, "啊呀，声音不存在了.");
		}
	}

	/**
	 * Clearing isPlaying also ends the animation thread's loop within one 300 ms sleep.
	 */
	private void stopPlay() {
		if (audio != null) {
			audio.stopBackMusic();
			stopCallback();
		}
	}

	private void stopCallback() {
		isPlaying = false;
	}
	
	/**
	 * When the keyboard opens (SMALLER), an open face panel is hidden and remembered with tag 1.
	 * When it closes (BIGGER), the panel reappears only if it was remembered and the bar is still
	 * in text mode, and the tag is reset to 0 either way.
	 */
	class InputHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_RESIZE:
				if (msg.arg1==BIGGER) {
					if (faceView.tag==1) {
						if (button_setmode.getTag() == null)
							faceView.show();
						faceView.tag=0;
					}
				} else {
					if (faceView.isShow())
						faceView.tag=1;
					faceView.hide();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}	
	
}
