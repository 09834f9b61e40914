/*
 * Builds the rows of the "about" menu, each with its own tap handler, and then lets the base list
 * class draw them. show fills the list first and then calls the base show. Tapping the version row
 * quickly several times in a row opens a dialog with server details. The other rows open the
 * welcome page, update check, user agreement, feedback and share screens.
 */
package ui.common;

import GalviZa.PtRemoteAddr;
import GalviZa.YxdAlertDialog;
import GalviZa.YxdAppUpdate;

import android.content.Context;
import android.content.Intent;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import java.util.Date;

import phb.CxtGpsClient.ui_Feedback;
import phb.CxtGpsClient.ui_Logon;
import phb.CxtGpsClient.ui_UserProtocol;

/**
 * 关于菜单项管理代码
 */
public class YxdAboutList extends YxdMoreList {
	/**
	 * clickref counts taps in the current fast run and lastclick stores when the previous tap
	 * happened; together they detect the quick taps on the version row.
	 */
	private int clickref = 0;
	private long lastclick = 0L;

	public YxdAboutList(Context context, ListView lstView) {
		super(context, lstView, R.layout.lst_item_normal, R.layout.lst_item_top, R.layout.lst_item_bottom, R.layout.lst_item_alone);
	}

	// 添加菜单项
	private void initData() {
		list.add(new ListItem("当前版本", MsgCommon.GetVersionName(context), false, new INotifyEvent() {
			public void exec(Object sender) {
				// 连续快速点击超过3次时显示服务器信息
				if (MsgCommon.getDateMillSecond(lastclick, (new Date()).getTime()) < 300) {
					clickref++;
				} else
					clickref = 1;
				lastclick = (new Date()).getTime();
				if (clickref > 3)
					YxdAlertDialog.MsgBox(context, "服务器信息", "登录服务器: \t" + PtRemoteAddr.RemoteAddr + "\n官方下载地址: \t" + YxdAppUpdate.getDownloadURL(context));
			}
		}).setFlags(3));

		list.add(new ListItem("欢迎页", null, true, new INotifyEvent() {
			public void exec(Object sender) {
				// 启动欢迎页窗口
				Intent intent = new Intent(context, ui_Logon.class);
				intent.putExtra("flags", 1 | 0);
				context.startActivity(intent);
			}
		}).setFlags(1));

		list.add(new ListItem("检查更新", null, true, new INotifyEvent() {
			public void exec(Object sender) {
				// 检查升级
				YxdAppUpdate.CheckUpdate(context, "http://update.example/PZTUpdate/android.cxt.ver.html", true, null);
			}
		}));

		list.add(new ListItem("用户协议和会员条款", null, true, new INotifyEvent() {
			public void exec(Object sender) {
				Intent intent = new Intent(context, ui_UserProtocol.class);
				intent.putExtra("flags", 0); // 用户协议
				context.startActivity(intent);
			}
		}));

		list.add(new ListItem("在线反馈", null, true, new INotifyEvent() {
			public void exec(Object sender) {
				Intent intent = new Intent(context, ui_Feedback.class);
				context.startActivity(intent);
			}
		}));

		list.add(new ListItem("分享", null, true, new INotifyEvent() {
			public void exec(Object sender) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
				shareIntent.putExtra(Intent.EXTRA_TEXT, "安卓版" + context.getString(R.string.app_name) + "上线了，找车配货求货，方便快捷。下载地址："
						+ YxdAppUpdate.getDownloadURL(context));
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.app_name)));

			}
		}));

		// Measures the list view once all rows have been added.
		this.lstView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	}

	/**
	 * initData must run before super.show so that the base class draws a list that already holds
	 * the rows.
	 */
	@Override
	public void show() {
		// 显示初始信息
		initData();
		// 列表刷新显示
		super.show();
	}

}
