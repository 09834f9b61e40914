/*
 * Provides shared helpers for a mobile client. It builds a hex login digest and checks device IDs
 * by shape. It keeps one process-wide wait dialog in static fields, and the show, hide and update
 * calls all act on it. It loads text configuration by preferring a downloaded copy, falling back
 * to a bundled asset, and refreshing that copy over HTTP. It also bootstraps the server
 * configuration by applying the cached copy first and then the downloaded one.
 */
package GalviZa;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import gxt.common.IHttpGetCallBack;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdHttp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class Common extends Object {

	/**
	 * The only wait dialog in the process. Its tag is 1 while it is shown through showWaitDlg and
	 * is reset to 0 when it is dismissed or hidden.
	 */
	private static YxdProgressDialog waitDlg = null;
	/**
	 * The caller's listener for the current showing. It fires at most once and is cleared
	 * afterwards.
	 */
	private static DialogInterface.OnDismissListener onDismiss = null;

	/**
	 * Joins the fields with CR separators, the "DLSMS" prefix and a char 26 terminator, then
	 * hashes the bytes from StrToPascalStrByte with MD5. Each digest byte becomes a two-digit hex
	 * group, so a 16-byte digest gives 32 characters.
	 */
	public static String CRC128(String deviceID, String uName, String uPass) {
		String crc = "DLSMS" + deviceID + "\r" + uName + "\r" + uPass + (char) 26;
		byte[] b_crc = MsgCommon.StrToPascalStrByte(crc);
		byte[] b_md5_crc = MsgCommon.MD5(b_crc);
		StringBuilder sb = new StringBuilder();
		for (int i_md5 = 0; i_md5 < b_md5_crc.length; i_md5++)
			sb.append(MsgCommon.byteToHex(b_md5_crc[i_md5], 2));
		return sb.toString();
	}


	/**
	 * Before hashing, re-decodes the default-charset bytes of the string as charset. An
	 * unsupported charset is swallowed, and the string is hashed unchanged.
	 */
	public static String CRC128(String deviceID, String uName, String uPass, String charset) {
		String crc = "DLSMS" + deviceID + "\r" + uName + "\r" + uPass + (char) 26;
		try {
			crc = new String(crc.getBytes(), charset);
		} catch (UnsupportedEncodingException e) {
		}
		byte[] b_crc = MsgCommon.StrToPascalStrByte(crc);
		byte[] b_md5_crc = MsgCommon.MD5(b_crc);
		StringBuilder sb = new StringBuilder();
		for (int i_md5 = 0; i_md5 < b_md5_crc.length; i_md5++)
			sb.append(MsgCommon.byteToHex(b_md5_crc[i_md5], 2));
		return sb.toString();
	}

	/**
	 * True only for exactly 12 characters starting with '9'. Null gives false.
	 */
	public static boolean deviceIsSmartPhone(String deviceID) {
		return !(deviceID == null || deviceID.length() != 12 || deviceID.charAt(0) != '9');
	}

	/**
	 * Also requires the other 11 characters to be ASCII digits. For example, "912345678901" passes
	 * but "9123456789A1" fails.
	 */
	public static boolean deviceIsSmartPhoneEx(String deviceID) {
		boolean b = deviceIsSmartPhone(deviceID);
		if (b) {
			for (int i = 1; i < deviceID.length(); i++) {
				char c = deviceID.charAt(i);
				if (c < '0' || c > '9') return false;
			}
		}
		return b;
	}

	/**
	 * Fires and clears the caller's listener itself, then detaches the dialog's listener before
	 * dismissing, so that listener does not run twice. The dialog object is kept.
	 */
	public static void hideWaitDlg() {
		if (waitDlg != null) {
			waitDlg.tag = 0;
			if (onDismiss != null) {
				onDismiss.onDismiss(waitDlg);
				onDismiss = null;
			}
			waitDlg.setOnDismissListener(null);
			waitDlg.dismiss();
		}
	}

	/**
	 * Returns null when neither the downloaded file nor the asset exists, or when reading throws.
	 */
	public static String initDataFromFile(Context context, String sFileName, String assetsName) {
		String s = null;
		InputStream inputStream = null;
		String filename = null;
		if (!TextUtils.isEmpty(sFileName)) {
			filename = PtDownloadRes.getDownResSaveFileName(sFileName);
		}
		try {
			if ((filename != null) && MsgCommon.existsFile(filename))
				inputStream = new FileInputStream(filename);
			else {
				if (!TextUtils.isEmpty(assetsName)) {
					inputStream = context.getResources().getAssets().open(assetsName);
				}
			}
			if (inputStream != null) {
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				// Uses UTF-8 because initDataFromURL writes its saved copy in UTF-8.
				s = new String(buffer, "utf-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Does nothing, and the callback never fires, when url is empty or callback is null. An empty
	 * response falls back to initDataFromFile. Otherwise the GB2312 text is cached so later file
	 * loads find it.
	 */
	public static void initDataFromURL(final Context context, String url, final String filename, final String assetsResName, final INotifyEvent callback) {
		if (!TextUtils.isEmpty(url) && callback != null) {
			YxdHttp.HttpGet(context, url, new IHttpGetCallBack() {
				public void resultData(Object httpState, byte[] resultData, String outboundIpBound, String sError) {
					String saveFileName = null;
					if (!TextUtils.isEmpty(filename)) {
						saveFileName = PtDownloadRes.getDownResSaveFileName(filename);
					}
					String s = null;
					if (resultData == null || resultData.length == 0) {
						s = initDataFromFile(context, filename, assetsResName);
					} else {
						try {
							s = new String(resultData, "gb2312");
							if (!TextUtils.isEmpty(s) && saveFileName != null) {
								// Creates the parent directory first, so the stream can open.
								MsgCommon.CreateDir(MsgCommon.ExtractDir(saveFileName));
								FileOutputStream os = new FileOutputStream(saveFileName);
								try {
									os.write(s.getBytes("utf-8"));
								} finally {
									os.close();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Runs even if saving failed or s is null.
					callback.exec(s);
				}
			}, 100);
		}
	}

	/**
	 * Runs only while PtExecBase.inited is false. The cached copy is applied synchronously, and
	 * then a download is always started so newer config replaces it.
	 */
	public static void initServerConfig(final Context context, final INotifyEvent callback) {
		if (!PtExecBase.inited) {
			String s = Common.initDataFromFile(context, "cxt.server.config", null);
			INotifyEvent c = new INotifyEvent() {
				public void exec(Object obj) {
					// Read before loadFromJson, so the caller's callback runs only if the flag was
					// already set before this result was parsed.
					boolean b = PtExecBase.inited;
					try {
						JSONObject jsConfig = JSONObject.parseObject((String) obj);
						PtExecBase.loadFromJson(jsConfig);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (callback != null && b) {
						callback.exec(obj);
					}
				}
			};
			if (!TextUtils.isEmpty(s)) {
				c.exec(s);
			}
			initServerConfig(context, "cxt.server.config", c);
		}
	}

	/**
	 * No asset fallback is used, so a failed download with no cached file passes null to callback.
	 */
	private static void initServerConfig(final Context context, final String filename, final INotifyEvent callback) {
		initDataFromURL(context, "http://update.example/PZTUpdate/server.config.htm", filename, null, callback);
	}

	/**
	 * True when a dialog exists whose tag is not 1, meaning it was hidden or dismissed. False if
	 * no dialog was ever created.
	 */
	public static boolean isCancelWait() {
		return waitDlg != null && waitDlg.tag != 1;
	}

	public static void showWaitDlg(Context context, String msg) {
		showWaitDlg(context, msg, null);
	}

	/**
	 * Reuses the dialog only for the same context while tag is 1, and then just updates the
	 * message. A different context hides the old dialog first. Each call replaces onDismiss, so a
	 * listener from an earlier showing is dropped without firing.
	 */
	public static void showWaitDlg(Context context, String msg, DialogInterface.OnDismissListener dismissListener) {
		if (waitDlg == null)
			waitDlg = new YxdProgressDialog(context, msg);
		else {
			if (waitDlg.context != context) {
				hideWaitDlg();
				waitDlg = new YxdProgressDialog(context, msg);
			} else {
				if (waitDlg.tag != 1) {
					waitDlg = new YxdProgressDialog(context, msg);
				} else {
					waitDlg.updateMsg(msg);
				}
			}
		}
		onDismiss = dismissListener;
		waitDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				if (onDismiss != null) onDismiss.onDismiss(dialogInterface);
				onDismiss = null;
				// Reads the static field, so this resets whichever dialog is current at dismissal.
				waitDlg.tag = 0;
			}
		});
		if (!waitDlg.isShowing() && !(waitDlg.tag == 1)) {
			waitDlg.tag = 1;
			waitDlg.show();
		}
	}

	public static void updateWaitMsg(Context context, String msg) {
		// Ignored when there is no dialog or it belongs to another context.
		if (waitDlg != null && waitDlg.context == context) waitDlg.updateMsg(msg);
	}
}
