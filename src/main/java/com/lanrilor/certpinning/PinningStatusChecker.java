package com.lanrilor.certpinning;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import app.codec.StringDecoder;

import com.lanrilor.certpinning.SSLPinningStatus.HostType;
import com.lanrilor.certpinning.SSLPinningStatus.Reachability;
import com.lanrilor.certpinning.service.ADPinnedPublicKeyMessage;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.MDMStatusV2Message;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.task.SuccessCallback;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.task.TaskQueueManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class to check certificate pinning status of autodiscovery and device services servers
 */
class PinningStatusChecker {

    private final NetworkReachability networkReachability;
    private final WeakReference<Context> contextRef;

    /**
     * @param context related context
     */
    PinningStatusChecker(Context context) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.networkReachability = new NetworkReachability(context);
    }

    /**
     * Checks the autodiscovery certificate pinning status.
     *
     * @return the reachability of the autodiscovery server
     */
    private Reachability checkAutoDiscoveryReachability() {
        final String serverUrl = SDKContextHolder.getInstance().getCertificatePinning().getServerUrl();
        ADPinnedPublicKeyMessage message = new ADPinnedPublicKeyMessage(serverUrl);

        try {
            // pinning failures must fail the request while checking
            PinningOverride.setEnforced(true);
            message.send();
            switch (message.getResponseStatusCode()) {
                case 555:
                case 557:
                    return Reachability.UNREACHABLE;
                default:
                    return message.isResponseValid() ?
                            Reachability.REACHABLE_VALID :
                            Reachability.REACHABLE_INVALID;
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("malformed url", e);
        }
        finally {
            PinningOverride.setEnforced(false);
        }
    }

    /**
     * Checks the pinning status for the device services certificate.
     *
     * @return the reachability of the device services server
     */
    private Reachability checkDeviceServicesReachability(final String vanityUrl) throws IllegalAccessException, NoSuchMethodException {
        final SDKContext sdkContext = SDKContextHolder.getInstance();
        final MDMStatusV2Message message;
        final String awDeviceUid;
        final String hmacToken;
        try {
            final SharedPreferences securePreferences = sdkContext.getSecurePreferences();
            final Method method = SharedPreferences.class
                    .getMethod(StringDecoder.decode("PO_?a`X^X", 'M', '\u0002'),
                            String.class,
                            String.class);
            try {
                hmacToken = (String)method.invoke(securePreferences, "hmacToken", "");
            }
            catch (InvocationTargetException e) {
                throw e.getCause();
            }

            final Context context = contextRef.get();
            awDeviceUid = LanriLorDevice.getAwDeviceUid(context);
            final HMACHeader hmacHeader = new HMACHeader.Builder()
                    .withKey(hmacToken)
                    .withGroupId(context.getPackageName())
                    .withDeviceUid(awDeviceUid)
                    .build();
            message = new MDMStatusV2Message("", awDeviceUid, vanityUrl, hmacHeader);
        }
        catch (IllegalAccessException | NoSuchMethodException e) {
            throw e;
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        try {
            // pinning failures must fail the request while checking
            PinningOverride.setEnforced(true);
            message.send();
            final boolean systemTrustEnabled = sdkContext.getCertificatePinning().isSystemTrustEnabled();
            switch (message.getResponseStatusCode()) {
                case 200:
                    if (systemTrustEnabled) {
                        return Reachability.REACHABLE_VALID;
                    } else {
                        return Reachability.REACHABLE_NA;
                    }
                case 559:
                    return Reachability.REACHABLE_INVALID;
                default:
                    return Reachability.UNREACHABLE;
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url", e);
        }
        finally {
            PinningOverride.setEnforced(false);
        }
    }

    private String getStoredHost() throws IllegalAccessException, NoSuchMethodException {
        final SharedPreferences securePreferences = SDKContextHolder.getInstance().getSecurePreferences();
        final Method method = SharedPreferences.class
                .getMethod(StringDecoder.decode("ihxXzyqwq", '+', '\u0002'),
                        String.class,
                        String.class);
        final String storedHost;
        try {
            storedHost = (String)method.invoke(securePreferences, "host", "");
        }
        catch (InvocationTargetException e) {
            throw sneakyThrow(e.getCause());
        }
        return storedHost;
    }

    private String getAutoDiscoveryHost() {
        return Uri.parse(ADPinnedPublicKeyMessage.discoveryUrl).getHost();
    }

    synchronized TaskFuture<List<SSLPinningStatus>> checkPinningStatus(final String taskId) {
        final AtomicReference<NetworkReachability.Status> status = new AtomicReference<>(NetworkReachability.Status.UNREACHABLE);

        networkReachability.checkReachability(taskId, new SuccessCallback<NetworkReachability.Status>() {
            @Override
            public void onSuccess(NetworkReachability.Status result) {
                status.set(result);
            }
        });

        return TaskQueueManager.getInstance().submit(taskId, new Callable<List<SSLPinningStatus>>() {
            @Override
            public List<SSLPinningStatus> call() throws Exception {
                final String hostName = getStoredHost();
                final String autoDiscoveryHostName = getAutoDiscoveryHost();
                final Reachability adReachability, dsReachability;
                switch (status.get()) {
                    case REACHABLE_VIA_CARRIER_DATA_NETWORK:
                    case REACHABLE_VIA_LOCAL_AREA_NETWORK:
                        adReachability = checkAutoDiscoveryReachability();
                        dsReachability = checkDeviceServicesReachability(hostName);
                        break;
                    case CONNECTED_UNREACHABLE:
                        adReachability = dsReachability = Reachability.CAPTIVE;
                        break;
                    default:
                        adReachability = dsReachability = Reachability.UNREACHABLE;
                        break;
                }

                final List<SSLPinningStatus> statusList = new ArrayList<>(2);
                statusList.add(new SSLPinningStatus(autoDiscoveryHostName, HostType.AUTO_DISCOVERY, adReachability));
                statusList.add(new SSLPinningStatus(hostName, HostType.DEVICE_SERVICES, dsReachability));

                return statusList;
            }
        });
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
