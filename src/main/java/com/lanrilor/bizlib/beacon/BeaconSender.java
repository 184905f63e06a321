/*
 * Sends one beacon as a Callable, either directly through execute or on a background task via
 * submit. sendBeacon wraps a BeaconMessage in a SecureMessage, sends it and reports the status to
 * the state store. On success it stores the console version header and the time from the server's
 * Date header. An HTTP_PRECON_FAILED status makes the store reset the secure channel. execute
 * turns any exception into FALSE.
 */
package com.lanrilor.bizlib.beacon;

import android.content.Context;

import com.lanrilor.bizlib.session.SecureChannelFactory;
import com.lanrilor.bizlib.settings.BeaconStateStore;
import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureMessage;
import com.lanrilor.task.BackgroundTaskSubmitter;
import com.lanrilor.util.DateParser;
import com.lanrilor.util.Logger;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Sends a beacon message to the server.
 */
public class BeaconSender implements Callable {

    private static final String TAG = BeaconSender.class.getSimpleName();
    private final BeaconPayloadBuilder payloadBuilder;
    private final BeaconStateStore stateStore;
    private final String url;
    private final Context context;
    private DeviceConfig deviceConfig;
    private SecureChannel secureChannel;

    public BeaconSender(final Context context, String url, BeaconStateStore stateStore, BeaconPayloadBuilder payloadBuilder, SecureChannel secureChannel){
        this.context = context;
        this.url = url;
        this.stateStore = stateStore;
        this.payloadBuilder = payloadBuilder;
        this.secureChannel = secureChannel;
    }

    @Override
    public Object call() throws Exception {
        return execute();
    }

    /**
     * Returns the first value of the named header, or "" when the message is null or the header is
     * absent.
     */
    private String getHeaderValue(HttpPostMessage msg, String headerName) {
        String headerValue;
        if (null == msg) {
            headerValue = "";
        } else {
            List<String> headerContent = msg.getHeaderValue(headerName);
            headerValue = headerContent.isEmpty() ? "" : headerContent.get(0);
        }

        return headerValue;
    }

    /**
     * Splits on a literal dot and keeps versions of two to four parts as they are, so "9.1.2"
     * stays "9.1.2"; "9" or "1.2.3.4.5" give "", which the caller then skips storing.
     */
    private String trimVersion(String consoleVersion) {
        String version = "";

        String[] token = consoleVersion.split("\\.");
        if (null != token) {
            switch (token.length) {
                case 2:
                    version = token[0] + "." + token[1];
                    break;
                case 3:
                    version = token[0] + "." + token[1] + "." + token[2];
                    break;
                case 4:
                    version = token[0] + "." + token[1] + "." + token[2] + "." + token[3];
                    break;
                default:
                    version = "";
            }
        }

        return version;
    }

    /**
     * The returned Future yields the Boolean from execute.
     */
    public static Future<?> submit (Context context, String url, BeaconStateStore stateStore, BeaconPayloadBuilder payloadBuilder, SecureChannel secureChannel) {
        return BackgroundTaskSubmitter.submit(new BeaconSender(context, url, stateStore, payloadBuilder, secureChannel));
    }

    private boolean sendBeacon() {
        BeaconMessage msg = new BeaconMessage(url, payloadBuilder, stateStore.getServerAddress());

        // A channel is created here only when none was passed in and a deviceConfig is set.
        if (secureChannel == null && deviceConfig != null) {
            secureChannel = SecureChannelFactory.createSession(context, deviceConfig);
        }

        HttpPostMessage securableMessage = new SecureMessage(secureChannel, msg);
        try {
            Logger.info(TAG, "Sending beacon message..");
            securableMessage.send();
            // The status is recorded for every reply, including UNKNOWN, before success is
            // checked.
            stateStore.setBeaconStatus(msg.getStatusCode());
            if (msg.isSuccess()) {

                Logger.debug(TAG, "Beacon sent successfully to server");
                String consoleVersion = trimVersion(getHeaderValue(securableMessage, "x-aw-version"));
                if (consoleVersion.length() > 0) {
                    stateStore.setConsoleVersion(consoleVersion);
                }

                //update last beacon received time
                String serverDateString = getHeaderValue(securableMessage, "Date");
                // Parses the HTTP Date header format, e.g. "Tue, 15 Nov 1994 08:12:31 GMT", so the
                // stored time is the server's clock; an exception here reaches execute, which
                // reports failure.
                final Date serverTime = DateParser.parseDate(serverDateString, "EEE, dd MMM yyyy HH:mm:ss z");
                stateStore.setBeaconReceivedTime(serverTime.getTime());

            } else {
                Logger.warn(TAG, "Beacon sending failed");
                // Only a 412 status resets the channel; other failures are just logged.
                if (msg.getStatusCode() == BeaconResponseStatusCode.HTTP_PRECON_FAILED) {
                    stateStore.resetSecureChannel(context);
                }
            }
        } catch (MalformedURLException e) {
            Logger.error(TAG, "Malformed URL, check settings.", e);
            return false;
        }

        return msg.isSuccess();
    }

    /**
     * Logs and swallows any exception from sendBeacon and returns FALSE in that case.
     */
    public Boolean execute() {
        Logger.verbose(TAG, "Beacon callable start");
        Boolean isSuccessful = Boolean.FALSE;

        try {
            isSuccessful = Boolean.valueOf(sendBeacon());
        } catch (Exception ex) {
            Logger.error(TAG, "Exception in sending Beacon.", ex);
            Logger.verbose(TAG, "Beacon callable exit");
            isSuccessful = Boolean.FALSE;
        }

        return isSuccessful;
    }
}
