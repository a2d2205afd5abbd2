/*
 * Static helper that keeps one Context and one Handler, set by init, and uses them to report
 * device and network details and to post dialogs, toasts and a loading bar. Each UI method wraps
 * its work in a Runnable handed to runOnUIThread, so the work runs on the thread whose Looper was
 * current when init built the Handler. Most device queries read the static context directly, so
 * init must have run before they are called. The loading bar is one shared ProgressDialog, and
 * pdStatus records whether it was created, shown or dismissed, so dismissLoadingBar only calls
 * dismiss on a dialog that was shown.
 */
package org.egret.egretframeworknative.engine;

import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.egret.egretframeworknative.a.EditBoxDialog;
import org.egret.egretframeworknative.EgretLog;
import org.json.JSONException;
import org.json.JSONObject;

public class EgretNativeUI {
	static Context context;
	private static Handler handler;
	static ProgressDialog pd;
	/**
	 * Holds one of the three PROGRESS_DIALOG constants below and is changed by pdGetInstance,
	 * showLoadingBar and dismissLoadingBar.
	 */
	static int pdStatus = 0;
	private static final int PROGRESS_DIALOG_CREATE = 0;
	private static final int PROGRESS_DIALOG_SHOW = 1;
	private static final int PROGRESS_DIALOG_DISSMISS = 2;

	/**
	 * Clears the Handler and Context so later runOnUIThread calls post nothing; the shared
	 * ProgressDialog is left for destoryLoadingBar to release.
	 */
	public static void destory() {
		handler = null;
		context = null;
	}

	/**
	 * Runs on the caller's thread and leaves pdStatus unchanged; it drops the dialog, so the next
	 * pdGetInstance builds a new one.
	 */
	public static void destoryLoadingBar() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	public static void dismissLoadingBar() {
		runOnUIThread(new Runnable() {

			@Override
			public void run() {
				EgretLog.info(TAG, "dismiss pd status:"+pdStatus);
				// Only a shown dialog gets dismiss(); one still in CREATE just has its status set
				// to DISSMISS, and a repeated dismiss finds DISSMISS and changes nothing.
				if(pdStatus == PROGRESS_DIALOG_SHOW){
					if(pd != null){
						pd.dismiss();
					}
					pdStatus = PROGRESS_DIALOG_DISSMISS;
				}else if(pdStatus == PROGRESS_DIALOG_CREATE){
					pdStatus = PROGRESS_DIALOG_DISSMISS;
				}
				EgretLog.info(TAG, "pd dismiss");
			}
		});
	}

	/**
	 * Returns the text "null" rather than a null reference when no ANDROID_ID is available.
	 */
	public static String getAndroidId() {
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		if (androidId == null)
			androidId = "null";
		return androidId;
	}

	/**
	 * Tries the device id, then the subscriber id, both only with READ_PHONE_STATE granted, then
	 * ANDROID_ID, and finally "0". It uses its parameter, not the static context.
	 */
	public static String getDeviceId(Context context) {
		PackageManager pm = context.getPackageManager();
		if (pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			if (deviceId != null) {
				return deviceId;
			}
			deviceId = tm.getSubscriberId();
			if (deviceId != null)
				return deviceId;
		}
		String str = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		if (str == null) {
			str = "0";
		}
		return str;
	}

	/**
	 * Height comes first, e.g. a 1080x1920 portrait screen gives "1920*1080".
	 */
	public static String getDisplayMetricsInfo() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		return String.valueOf(height) + "*" + String.valueOf(width);
	}

	/**
	 * MD5 of the getDeviceId result with "egret" appended, written as 32 lowercase hex digits. A
	 * byte below 16 gets a leading zero, e.g. 0x0a becomes "0a" rather than "a". On failure, the
	 * exception name plus a random double is returned, so that result differs on each call.
	 */
	public static String getHashDeviceId() {
		String deviceId = getDeviceId(context) + "egret";
		String str;
		try {
			byte[] b;
			b = MessageDigest.getInstance("MD5").digest(deviceId.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte x : b) {
				if ((x & 0xFF) < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(x & 0xFF));
			}
			str = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			str = "NoSuchAlgorithmException" + Math.random();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			str = "UnsupportedEncodingException" + Math.random();
		}
		return str;
	}

	/**
	 * Returns the text "null" both when READ_PHONE_STATE is not granted and when the device id is
	 * null, so callers cannot tell the two apart; getImsiInfo and getMacInfo follow the same
	 * pattern.
	 */
	public static String getImeiInfo() {
		String result = "null";
		PackageManager pm = context.getPackageManager();
		if (pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			result = tm.getDeviceId();
			if (result == null) {
				result = "null";
			}
		}
		return result;
	}

	public static String getImsiInfo() {
		String result = "null";
		PackageManager pm = context.getPackageManager();
		if (pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			result = tm.getSubscriberId();
			if (result == null) {
				result = "null";
			}
		}
		return result;
	}

	public static String getMacInfo() {
		String result = "null";
		PackageManager pm = context.getPackageManager();
		if (pm.checkPermission("android.permission.ACCESS_WIFI_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wifi.getConnectionInfo();
			result = wi.getMacAddress();
			if (result == null) {
				result = "null";
			}
		}
		return result;
	}

	/**
	 * Unlike the other queries, this one checks context and returns false before init or after
	 * destory, and also when there is no active network.
	 */
	public static boolean getNetStatus() {
		boolean netstatus = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = cm.getActiveNetworkInfo();
			if (net != null) {
				netstatus = net.isAvailable();
			}
		}
		return netstatus;
	}
	

	public static void init(Context context) {
		handler = new Handler();
		EgretNativeUI.context = context;
	}
	
	/**
	 * Reuses an existing dialog but resets pdStatus to CREATE on every call, so an earlier
	 * DISSMISS is overwritten.
	 */
	static ProgressDialog pdGetInstance(){
		if (pd == null)
			pd = new ProgressDialog(context);
		pdStatus = PROGRESS_DIALOG_CREATE;
		return pd;
		
	}

	/**
	 * A Runnable passed while handler is null is dropped, with no error and no queueing.
	 */
	public static synchronized void runOnUIThread(Runnable r) {
		if (handler != null) {
			handler.post(r);
		}
	}

	public static void showDialog(final String title, final String msg) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				Builder builder = new Builder(context);
				builder.setMessage(msg);
				builder.setTitle(title);
				builder.create().show();
				
			}
		});
	}
	/**
	 * The context parameter is not used; the dialog is built with the static context from init.
	 */
	public static void showEditBoxDialog(final Context context, final String title, final String text, final int inputMode,
								  final int inputFlag, final int returnType, final int maxLength) {
		runOnUIThread(new Runnable() {
			
			public void run() {
				EditBoxDialog myDialog = new EditBoxDialog(EgretNativeUI.context, title, text, inputMode, inputFlag, returnType, maxLength);
				myDialog.show();	
			}
		});
	}
	/**
	 * Expects an object with keys title, text, inputMode, inputFlag, returnType and maxLength.
	 * Malformed JSON or any missing key raises JSONException, which is printed, and no dialog is
	 * posted.
	 */
	public static void showEditBoxDialog(String json) {
		JSONObject j = null;
		try {
			j = new JSONObject(json);
			final String title = j.getString("title");
			final String text = j.getString("text");
			final int inputMode = j.getInt("inputMode");
			final int inputFlag = j.getInt("inputFlag");
			final int returnType = j.getInt("returnType");
			final int maxLength = j.getInt("maxLength");
			
			runOnUIThread(new Runnable() {
				
				public void run() {
					EditBoxDialog myDialog = new EditBoxDialog(context, title, text, inputMode, inputFlag, returnType, maxLength);
					myDialog.show();	
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void showErrorTips(final String errorMessage) {
		// Null or empty messages are skipped before any logging or posting.
		if ((errorMessage == null) || (errorMessage.equals(""))) {
			return;
		}
		Log.d(TAG, errorMessage);
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showLoadingBar(final String title, final String message) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				pdGetInstance();
				pd.setTitle(title);
				pd.setMessage(message);
				try {
					// The 500 ms sleep blocks the Handler's thread. Afterwards the dialog is shown
					// only if pdStatus is still CREATE or SHOW.
					Thread.sleep(500);
					EgretLog.info(TAG, "show pd status:"+pdStatus);
					if(pdStatus == PROGRESS_DIALOG_CREATE||pdStatus == PROGRESS_DIALOG_SHOW){
						pd.show();
						pdStatus = PROGRESS_DIALOG_SHOW;
					}
					EgretLog.info(TAG, "pd show");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void showToast(final String msg, final String duration) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Any duration other than exactly "long" gives a short toast; a null duration
				// throws inside the posted Runnable.
				Toast.makeText(context, msg, duration.equals("long") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static final String TAG = "EgretNativeUI";
}
