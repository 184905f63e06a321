package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.codec.StringDecoder;
import com.lanrilor.bizlib.beacon.AppBeaconPayloadBuilder;
import com.lanrilor.bizlib.beacon.BeaconPayloadBuilder;
import com.lanrilor.bizlib.beacon.BeaconProvider;
import com.lanrilor.bizlib.beacon.BeaconSender;
import com.lanrilor.bizlib.beacon.PreferencesBeaconStore;
import com.lanrilor.bizlib.settings.BeaconStateStore;
import com.lanrilor.login.scheduler.InactivityTimer;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.task.BackgroundTaskSubmitter;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.util.ConnectionFactory;
import com.lanrilor.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SDKBeaconSampler {

	private InactivityTimer sampler;
	private Context context;
	private BeaconPayloadBuilder beacon;
	private BeaconStateStore beaconCollector;
	private SecureChannel secureChannelConfig;
	private SharedPreferences preferences;

	public SDKBeaconSampler(final Context context) {
		this.context = context.getApplicationContext();
		this.preferences = SDKContextHolder.getInstance().getSecurePreferences();
	}

	private Map<String, String> getC2dmTokenMap() {
		try {
			SharedPreferences securePreferences = preferences;
			Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", 'u', '\0'), String.class, String.class);
			Object invocationResult;
			try {
				invocationResult = method.invoke(securePreferences, new Object[]{"C2dmToken", null});
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			String c2dmToken = (String) invocationResult;
			final Map<String, String> map = new HashMap<>(1);
			if (!TextUtils.isEmpty(c2dmToken)) {
				map.put("C2dmToken", c2dmToken);
			}
			return map.size() > 0 ? map : null;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private String getUserAgent() {
		try {
			SharedPreferences securePreferences = SDKContextHolder.getInstance().getSecurePreferences();
			Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00af', '\u00a9', '\u0002'), String.class, String.class);
			Object invocationResult;
			try {
				invocationResult = method.invoke(securePreferences, new Object[]{"userAgent", ""});
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			return (String) invocationResult;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private final InactivityTimer.TimeoutListener samplerListener = new InactivityTimer.TimeoutListener() {
		@Override
		public void onTimeout() {
			BackgroundTaskSubmitter.submit(new Runnable() {
				@Override
				public void run() {
					if (context instanceof BeaconProvider) {
						beacon = ((BeaconProvider) context).createBeacon(getC2dmTokenMap());
						beaconCollector = ((BeaconProvider) context).getStateStore();
					} else {
						beacon = new AppBeaconPayloadBuilder(context, getC2dmTokenMap());
						beaconCollector = new PreferencesBeaconStore();
					}
					secureChannelConfig = new ConnectionFactory().createSecureChannel(context);
				}
			}).addCallback(new TaskCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean result) {
					BeaconSender.submit(context, getUserAgent(), beaconCollector, beacon, secureChannelConfig);
				}

				@Override
				public void onFailure(Exception e) {
					if (beacon != null) {
						BeaconSender.submit(context, getUserAgent(), beaconCollector, beacon, new SecureChannel());
					}
				}
			});
		}
	};

	public void startSampler(final int samplingInterval) {
		if (sampler == null) {
			sampler = new InactivityTimer(samplerListener);
		}
		Logger.debug("SDKBeaconSamplerBeacon sampler will be triggered every " + samplingInterval + " milliseconds");
		sampler.reset(samplingInterval);
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
