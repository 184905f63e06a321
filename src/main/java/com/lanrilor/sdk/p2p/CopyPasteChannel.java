package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContextHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import app.codec.StringDecoder;

public class CopyPasteChannel extends BaseChannel {

	private String copyPasteCache = "";

	public CopyPasteChannel(Context context) {
		super(context, Looper.getMainLooper());
	}
	
	@Override
	public Bundle fetchLocalData(int timeoutValue, TimeUnit timeUnit) {
		try {
			Bundle bundle = new Bundle();
			if (TextUtils.isEmpty(copyPasteCache)) {
				SharedPreferences preferences = getSdkPreferences();
				Method method = SharedPreferences.class
						.getMethod(StringDecoder.decode("", 'b', '\u0002'), String.class, String.class);
				Object[] args = {"copy_paste_data", ""};
				Object result;
				try {
					result = method.invoke(preferences, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				copyPasteCache = (String) result;
			}
			bundle.putString("copy_paste_data", copyPasteCache);
			return bundle;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	@Override
	public String getChannelName() {
		return "CopyPasteChannel";
	}

	@Override
	public boolean storeData(Bundle data) {
		try {
			String copyPasteData = data.getString("copy_paste_data", "");
			if (!TextUtils.isEmpty(copyPasteData)) {
				SharedPreferences preferences = getSdkPreferences();
				Method method = SharedPreferences.class
						.getMethod(StringDecoder.decode("", '\u0010', '\u0005'), String.class, String.class);
				Object[] args = {"copy_paste_data", ""};
				Object result;
				try {
					result = method.invoke(preferences, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				if (!copyPasteData.equals((String) result)) {
					SharedPreferences editablePreferences = getSdkPreferences();
					Method editorMethod = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u007f', '\u0001'));
					Object[] editorArgs = new Object[0];
					Object editor;
					try {
						editor = editorMethod.invoke(editablePreferences, editorArgs);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					((SharedPreferences.Editor) editor).putString("copy_paste_data", copyPasteData).apply();
					copyPasteCache = copyPasteData;
					return true;
				}
			}
			return false;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	protected boolean isNewerData(Bundle lhs, Bundle rhs) {
		return true;
	}

	@Override
	public String getChannelKey() {
		return buildChannelKey(appContext);
	}

	private SharedPreferences getSdkPreferences(){
		SDKContextHolder.getInstance().setContext(appContext);
		return SDKContextHolder.getInstance().getSharedPreferences();
	}

	public final static String buildChannelKey(Context context) {
		try {
			SharedPreferences preferences = getSharedPreferences(context);
			Method method = SharedPreferences.class
					.getMethod(StringDecoder.decode("", '\u00a8', '\u0005'), String.class, String.class);
			Object[] args = {"host", ""};
			Object result;
			try {
				result = method.invoke(preferences, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			String host = ((String) result).toLowerCase();
			if (!host.startsWith("http") && !host.startsWith("https")) {
				host = "https://" + host;
			}
			String hostName = TextUtils.isEmpty(host) ? "" : Uri.parse(host).getHost();
			StringBuilder builder = new StringBuilder().append(hostName);
			SharedPreferences groupPreferences = getSharedPreferences(context);
			Method groupMethod = SharedPreferences.class
					.getMethod(StringDecoder.decode("", '\u008d', '\0'), String.class, String.class);
			Object[] groupArgs = {"groupId", ""};
			Object groupId;
			try {
				groupId = groupMethod.invoke(groupPreferences, groupArgs);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			return builder.append((String) groupId).append("copy_paste_channel").toString();
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
