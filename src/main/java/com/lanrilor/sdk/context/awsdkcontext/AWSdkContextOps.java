package com.lanrilor.sdk.context.awsdkcontext;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import app.codec.StringDecoder;

import com.lanrilor.certpinning.PinningSettings;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.net.AcceptEulaMessage;
import com.lanrilor.login.net.CheckEulaMessage;
import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.login.net.ValidateGroupIdMessage;
import com.lanrilor.login.task.AcceptEulaTask;
import com.lanrilor.login.task.AppSettingsFetchTask;
import com.lanrilor.login.task.DerivedCredentialFetcher;
import com.lanrilor.login.task.DeviceStatusTask;
import com.lanrilor.login.task.EmailAutoDiscoverTask;
import com.lanrilor.login.task.EulaCheckTask;
import com.lanrilor.login.task.FetchCertificateTask;
import com.lanrilor.login.task.ServerUrlResolveTask;
import com.lanrilor.login.task.SsoRegisterTask;
import com.lanrilor.login.task.ValidateCredentialsTask;
import com.lanrilor.login.task.ValidateGroupIdTask;
import com.lanrilor.login.task.ValidateMasterHmacTask;
import com.lanrilor.login.ui.settings.message.SupportSettingsMessage;
import com.lanrilor.login.ui.settings.message.UnEnrollConsoleMessage;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.net.UserInformationMessage;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureMessage;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.certificate.CertificateFetchPurpose;
import com.lanrilor.sdk.certificate.CertificateFetchResult;
import com.lanrilor.sdk.certificate.CertificateFetchTask;
import com.lanrilor.sdk.certificate.CertificateFetcherFactory;
import com.lanrilor.sdk.configuration.ConfigurationProvider;
import com.lanrilor.sdk.configuration.MDMStatusFetcher;
import com.lanrilor.sdk.configuration.SettingsFetchTask;
import com.lanrilor.sdk.context.PreferenceKeys;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKContextImpl;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.p2p.Channel;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.sdk.p2p.PackageChecker;
import com.lanrilor.sdk.p2p.TimeoutPolicy;
import com.lanrilor.sdk.p2p.TimeoutPolicyProvider;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.ConnectionFactory;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Handles the core operations of the SDK context. Most operations require the SDK context to be
 * initialized first; their results are delivered through a {@link ResultCallback} together with
 * the request id the caller passed in.
 */
public class AWSdkContextOps {
    private static final String TAG = "AWSdkContext";
    private SDKDataModel dataModel = new SDKDataModelImpl(SDKContextHolder.getInstance().getContext());

    /**
     * Request the fetching of a certificate through the PIV-D app.
     *
     * An exception is thrown if the SDK context manager has not been initialized or if the passed
     * certKey is blank. If the PIV-D app is not installed, an unsuccessful result is returned.
     *
     * @return the result of the fetching operation
     */
    protected TaskFuture<TaskResult> fetchCertificateFromDerivedCreds(Context context, String certKey) {
        final Context fetchContext = context;

        return TaskQueueManager.getInstance().submit("FetchCertificateFromDerivedCreds", new Callable<TaskResult>() {
            @Override
            public TaskResult call() throws Exception {

                if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
                }

                if (TextUtils.isEmpty(certKey)) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
                }

                Logger.debug(TAG, "Using PIVD app to download cert with certKey: " + certKey);

                if (!PackageChecker.checkPackage(fetchContext, "com.lanrilor.pivd")) {
                    return new TaskResult(false, null, 74);
                }

                DerivedCredentialFetcher derivedCredentialFetcher = new DerivedCredentialFetcher(SDKContextHolder.getInstance(), certKey);
                TaskResult taskResult = derivedCredentialFetcher.fetch();

                return taskResult;
            }
        });
    }

    /**
     * Invoke the other fetchCertificate() overload with the purpose of populating the trust store.
     *
     * @param context the context on the caller's behalf, this will be a different value from
     *                the stored context of the SDK
     * @param certIssuer    issuer of the certificate, passed to the Task when fetching
     * @param certSubject   subject of the certificate, passed to the task when fetching
     * @param keyAlias      the alias of the certificate, used to store it before returning success
     */
    public TaskFuture<TaskResult> fetchCertificate(Context context, String keyAlias, String certIssuer, String certSubject)
    {
        return fetchCertificateForPurpose(context, keyAlias, certIssuer, certSubject, CertificateFetchPurpose.TO_POPULATE_TRUST_STORE);
    }

    /**
     * Request a certificate to be fetched via the fetch task on the caller's behalf. Only
     * if the result was successful, will the credential be stored.
     * @param context the context on the caller's behalf, this will be a different value from
     *                the stored context of the SDK
     * @param certIssuer    issuer of the certificate, passed to the Task when fetching
     * @param certSubject   subject of the certificate, passed to the task when fetching
     * @param keyAlias      the alias of the certificate, used to store it before returning success
     * @param certificatePurpose the purpose for which the certificate is needed (for e.g. CertificateFetchPurpose.FOR_CERT_AUTH)
     * @return a future holding the {@link TaskResult} of the fetch, or the exception that stopped it
     */
    public TaskFuture<TaskResult> fetchCertificateForPurpose(Context context, String keyAlias, String certIssuer, String certSubject, CertificateFetchPurpose certificatePurpose)
    {
        final Context fetchContext = context;
        final String issuer = certIssuer;
        final String subject = certSubject;
        final String alias = keyAlias;
        final CertificateFetchPurpose purpose = certificatePurpose;

        return TaskQueueManager.getInstance().submit("FetchCertificate", new Callable<TaskResult>() {
            @Override
            public TaskResult call() throws Exception {

                if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
                }

                if (TextUtils.isEmpty(issuer) || TextUtils.isEmpty(subject)) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
                }

                if (TextUtils.isEmpty(dataModel.getPasscodeHash())) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
                }

                CertificateFetchTask task = CertificateFetcherFactory.getInstance().create();
                CertificateFetchResult certificateFetchResult;
                // For certificate authentication, an already completed fetch result is reused
                if (task.isDone() && purpose == CertificateFetchPurpose.FOR_CERT_AUTH) {
                    certificateFetchResult = task.getResult();
                }
                else {
                    FetchCertificateTask fetchTask = new FetchCertificateTask(fetchContext, issuer, subject, dataModel.getPasscodeHash(),
                            dataModel.getDeviceId(), LanriLorDevice.getAwDeviceUid(fetchContext), fetchContext.getPackageName(), purpose);
                    certificateFetchResult = fetchTask.performFetch();
                }

                TaskResult result;
                if (certificateFetchResult.getStatus() == CertificateFetchResult.Status.SUCCESS) {
                    SDKContextHolder.getInstance()
                            .getStorage()
                            .storeJsonData(alias, certificateFetchResult.getJson());
                    result = new TaskResult(true, certificateFetchResult.getJson(), 50);
                } else if (certificateFetchResult.getStatus() == CertificateFetchResult.Status.PENDING) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_ERROR_SCEP_PENDING);
                } else {
                    switch (certificateFetchResult.getCode()) {
                        case -10:
                        case -9:
                            result = new TaskResult(false, null, 75);
                            break;

                        case -1:
                            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                        default:
                            throw new LanriLorSDKException(SDKStatusCode.SDK_CERT_FETCH_FAILED);
                    }
                }

                return result;
            }
        });
    }

    /**
     * Accept the EULA which was earlier fetched. On success the data model is marked as no longer
     * needing EULA acceptance and the payload is posted to the callback as a string.
     *
     * @param bytesGranted value sent to the console with the accept request
     * @param callback     receives the result of the request
     */
    public void acceptEula(final int requestId, final long bytesGranted, final ResultCallback callback) throws LanriLorSDKException {

        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        if (TextUtils.isEmpty(dataModel.getPasscodeHash())) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
        }
        SDKContextCallable.submit(
            new SDKContextCallable(callback) {
                @Override
                public Pair<Integer, Object> call() throws Exception {

                    AcceptEulaMessage msg = new AcceptEulaMessage("",
                            SDKContextHolder.getInstance().getContext().getPackageName().toString(),
                            dataModel.getPasscodeHash(),
                            LanriLorDevice.getAwDeviceUid(SDKContextHolder.getInstance().getContext()),
                            bytesGranted,
                            dataModel.getDeviceId());
                    AcceptEulaTask task = new AcceptEulaTask(SDKContextHolder.getInstance().getContext(), msg);

                    TaskResult taskResult = task.execute();
                    if (taskResult.isSuccess()) {
                        dataModel.setCompliant(false);
                        return createResult(requestId, taskResult.getPayload().toString());
                    }
                    else {

                        if (taskResult.getResultCode() == 1) {
                            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                        }

                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_ACCEPT_EULA_FAILED);
                    }
                }
            }
        );
    }


    /**
     * Fetch a p2p channel from the channel registry and let it fetch its data with the timeout
     * policy configured for that channel. The channel (possibly null) is posted to the callback.
     *
     * @param context - the context to reference the channel with, must be a {@link ChannelRegistry}
     * @param channel - the registered name of the channel in the host application
     */
    public void fetchP2PDetails(final int requestId, final Context context, final ResultCallback callback, final String channel) throws LanriLorSDKException {

        if (!(context instanceof ChannelRegistry)) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        SDKContextCallable.submit
        (
            new SDKContextCallable(callback){
                @Override
                public Pair<Integer, Object> call() throws Exception {

                    Channel fetchedChannel;
                    fetchedChannel = ((ChannelRegistry) context).getChannel(channel);
                    TimeoutPolicy tp = TimeoutPolicyProvider.getInstance(context);

                    if(fetchedChannel != null)
                    {
                        fetchedChannel.fetchData(tp.getTimeout(channel), tp.getTimeUnit(channel), tp.getRetries(channel));
                    }

                    return createResult(requestId, fetchedChannel);
                }
            },
            "fetchDetailsFromP2PChannel"
        );
    }

    /**
     * Fetch the user information from the console.
     *
     * @param context the active, caller given context
     * @param serverUrl console URL
     * @param userId id of the user
     * @param deviceUid device UID used in the HMAC header
     * @param hmacKey HMAC shared key
     * @param callback receives the fetched user information or the failure
     */
    public void fetchUserInformation(final int requestId, final Context context, final String serverUrl, final long userId,
                                     final String deviceUid, final String hmacKey, final ResultCallback callback){
        SDKContextCallable.submit
        (
            new SDKContextCallable(callback){
                @Override
                public Pair<Integer, Object> call() throws LanriLorSDKException {
                    if(TextUtils.isEmpty(serverUrl) ||
                            context == null ||
                            callback == null ||
                            TextUtils.isEmpty(hmacKey) ||
                            (SDKContextHolder.getInstance()).getState() == SDKContext.State.IDLE)
                    {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
                    }

                    if(!NetworkUtility.isNetworkConnected(context)){
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                    }

                    HMACHeader hmacHeader = new HMACHeader.Builder()
                            .withKey(hmacKey)
                            .withGroupId(context.getPackageName())
                            .withDeviceUid(deviceUid)
                            .build();

                    UserInformationMessage requestMessage = new UserInformationMessage(userId, serverUrl, hmacHeader);
                    try {
                        requestMessage.send();
                    } catch (MalformedURLException e) {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                    }

                    if (requestMessage.getResponseStatusCode() != HttpURLConnection.HTTP_OK) {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                    }

                    UserInformationMessage.UserInfo userInfo = requestMessage.getUserInfo();
                    if (!TextUtils.isEmpty(userInfo.salt)) {
                        dataModel.setPasscodeSalt(userInfo.salt);
                    }
                    Logger.verbose(TAG, "SITHFetch user information success");
                    return createResult(requestId, userInfo);
                }
            });
    }

    /**
     * Fetch a certificate from the PIV-D app and post the payload of the result to the callback.
     *
     * @param storageKey key of the certificate to fetch
     */
    public void fetchCertificateAsync(final int requestId, final Context context, final String storageKey, final ResultCallback callback)
    {
        (fetchCertificateFromDerivedCreds(context, storageKey)).addCallback(
            new TaskCallback<TaskResult>() {
                @Override
                public void onSuccess(TaskResult result) {
                    callback.onSuccess(requestId, result.getPayload());
                }
                @Override
                public void onFailure(Exception e) {
                    callback.onFailure((e instanceof LanriLorSDKException) ?
                            (LanriLorSDKException)e :
                            new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION)
                    );
                }
            }
        );
    }

    /**
     * Post the last trust result of the certificate pinning lib to the callback; false when there
     * is no network.
     *
     * @param requestId  any unique val passed by the caller to be passed back to the cb with the result
     * @param context context
     * @param appId App identifier
     * @param callback permit posting of result back to
     */
    public void checkCertPinningEnabled(final int requestId, final Context context, String hostUrl, String appId, ResultCallback callback) throws LanriLorSDKException {

        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        if(TextUtils.isEmpty(hostUrl) || TextUtils.isEmpty(appId) || context == null || callback == null)
        {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        SDKContextCallable.submit
        (
            new SDKContextCallable(callback) {
                @Override
                public Pair<Integer, Object> call() throws Exception {
                    Boolean status = false;
                    if(NetworkUtility.isNetworkConnected(context)){
                        status = SDKContextHolder.getInstance()
                                .getCertificatePinning()
                                .getLastTrustResult();
                    }

                    return createResult(requestId, status);
                }
            }
        );
    }

    /**
     * Request a certificate for certificate authentication to be fetched on the caller's behalf.
     * Only if the result was successful, will the credential be stored.
     *
     * @param context             the context on the caller's behalf, this will be a different value from
     *                            the stored context of the SDK
     * @param alias               the alias of the certificate, used to store it before returning success
     * @param issuer              issuer of the certificate, passed to the Task when fetching
     * @param subject             subject of the certificate, passed to the task when fetching
     * @param cb - callback interface from which the success or error results can be retrieved
     */
    public void fetchCertificateForCertAuthAsync(final int requestId, final Context context,
                                                 String alias, final String issuer,
                                                 final String subject, final ResultCallback cb) {
        fetchCertificateForPurpose(context, alias, issuer, subject, CertificateFetchPurpose.FOR_CERT_AUTH).addCallback(
            new TaskCallback<TaskResult>() {
                @Override
                public void onSuccess(TaskResult result) {
                    cb.onSuccess(requestId, result);
                }
                @Override
                public void onFailure(Exception e) {
                    cb.onFailure((e instanceof LanriLorSDKException) ?
                            (LanriLorSDKException)e :
                            new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION)
                    );
                }
            }
        );
    }

    /**
     * Register the master HMAC of an app with the console.
     *
     * @param context - necessary context from which the parameters are derived
     * @param cb      - receives the payload of the task as a string, or the failure
     */
    public void registerMasterHmac(final int requestId,
                                   final Context context,
                                   final String serverUrl,
                                   final String groupId,
                                   final String handshakeToken,
                                   final String appVersion,
                                   final String hmacKey,
                                   final ResultCallback cb) {
        SDKContextCallable.submit(
            new SDKContextCallable(cb) {
                @Override
                public Pair<Integer, Object> call() throws Exception {
                    ValidateMasterHmacTask task =
                            new ValidateMasterHmacTask(context, serverUrl, groupId, handshakeToken, appVersion, hmacKey);
                    TaskResult result = task.execute();

                    if (result.isSuccess()) {
                        return createResult(requestId, result.getPayload().toString());
                    }
                    else {
                        if (result.getResultCode() == 1) {
                            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                        }
                        else {
                            throw new LanriLorSDKException(SDKStatusCode.SDK_MASTER_HMAC_REGISTER_FAILED);
                        }
                    }
                }
            }
        );
    }

    /**
     * Check whether a EULA has to be accepted and fetch its content. The content is posted to the
     * callback, or null when the EULA was already accepted.
     */
    public void fetchEula(final int requestId, final ResultCallback cb) throws LanriLorSDKException {
        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        if (TextUtils.isEmpty(dataModel.getPasscodeHash())) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
        }

        SDKContextCallable.submit(
            new SDKContextCallable(cb) {
                @Override
                public Pair<Integer, Object> call() throws Exception {

                    CheckEulaMessage checkEulaMessage = new CheckEulaMessage("", SDKContextHolder.getInstance().getContext().getPackageName().toString(),
                            dataModel.getPasscodeHash(),
                            LanriLorDevice.getAwDeviceUid(SDKContextHolder.getInstance().getContext()),
                            dataModel.getDeviceId());

                    FetchEulaMessage fetchEulaMessage = new FetchEulaMessage("", SDKContextHolder.getInstance().getContext().getPackageName().toString(),
                            dataModel.getPasscodeHash(),
                            LanriLorDevice.getAwDeviceUid(SDKContextHolder.getInstance().getContext()),
                            dataModel.getDeviceId());

                    EulaCheckTask eulaCheckTask = new EulaCheckTask(SDKContextHolder.getInstance().getContext(), checkEulaMessage, fetchEulaMessage);
                    TaskResult result = eulaCheckTask.execute();
                    if (result.isSuccess()) {
                        if (result.getResultCode() != 54) {
                            dataModel.setEulaContent((FetchEulaMessage.EulaContent) result.getPayload());
                            dataModel.setCompliant(true);
                        }
                        dataModel.loadKeys();
                    }
                    else {
                        if (result.getResultCode() == 1) {
                            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                        }

                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_EULA_FETCH_FAILED);
                    }

                    return createResult(requestId, result.getResultCode() == 54 ? null : (FetchEulaMessage.EulaContent) result.getPayload());
                }
            }
        );
    }

    public void initSdkManager(final int requestId, final ResultCallback cb, final Context context) {
        SDKContextCallable.submit(new SDKContextCallable(cb) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                try {
                    SDKManager manager = SDKManager.init(context);
                    return createResult(requestId, manager);
                } catch (LanriLorSDKException sdkException) {
                    Logger.error(TAG, "Error in sdk manager init.");
                    throw sdkException;
                }
            }
        });
    }

    /**
     * Start up an async task to validate the credentials of the request. On success the payload
     * of the task is posted to the callback; otherwise the failure is mapped to an
     * {@link LanriLorSDKException}, using the {@link AuthenticationResponse.AuthStatusCode} payload
     * when no more specific error applies.
     *
     * @param request  the credentials and the authentication type
     * @param callback receives the result of the operation
     */
    public void authenticate(final int requestId,
                             final AuthRequest request,
                             final ResultCallback callback) throws LanriLorSDKException {

        if (TextUtils.isEmpty(dataModel.getPasscodeHash())) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
        }

        SDKContextCallable.submit(
            new SDKContextCallable(callback) {
                @Override
                public Pair<Integer, Object> call() throws Exception {
                    boolean doEncryption = dataModel.isEncrypted();

                    ValidateCredentialsTask task =
                            new ValidateCredentialsTask(SDKContextHolder.getInstance().getContext(), request.getLoginInfo(), request.getAuthType(),
                                    dataModel.getPasscodeHash(),
                                    dataModel.getPasscodeSalt(),
                                    doEncryption);

                    TaskResult result = task.execute();
                    Object authStatusCode = result.getPayload();
                    if (result.isSuccess()) {
                        return createResult(requestId, result.getPayload());
                    }
                    else {
                        if (result.getResultCode() == 1) {
                            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                        }
                        else if(result.getResultCode() == 58) {
                            throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                        }
                        else if(result.getResultCode() == 73) {
                            throw new LanriLorSDKException(SDKStatusCode.SDK_CERT_PINNING_FAILED);
                        }
                        else {
                            LanriLorSDKException e = AuthenticationResponse.AuthStatusCode.toSdkException((AuthenticationResponse.AuthStatusCode) authStatusCode);
                            throw e;
                        }
                    }
                }
            }
        );

    }

    public static class AuthRequest {
        public AuthRequest(Credentials loginInfo, int authType){
            this.loginInfo = loginInfo;
            this.authType = authType;
        }

        public Credentials getLoginInfo(){
            return this.loginInfo;
        }

        private final Credentials loginInfo;

        private final int authType;

        /**
         * Tells whether the loginInfo and authType are missing what is needed to log in.
         * @return true if the credentials are not complete enough for login
         */
        public boolean isIncomplete() {
            return loginInfo == null
                    || ByteUtils.isEmpty(loginInfo.getPassword())
                    || (TextUtils.isEmpty(loginInfo.getUsername()) && authType != 3);
        }

        public int getAuthType(){
            return this.authType;
        }
    }

    /**
     * Resolve the server URL for the passed email and post the payload to the callback.
     *
     * @param email
     * @param callback
     */
    public boolean validateEmail(final int requestId, String email, final ResultCallback callback) throws LanriLorSDKException {

        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        SDKContextCallable.submit(
            new SDKContextCallable(callback) {
                @Override
                public Pair<Integer, Object> call() throws Exception {

                    EmailAutoDiscoverTask getServerUrlTask =
                            new EmailAutoDiscoverTask(SDKContextHolder.getInstance().getContext(),
                                    email);

                    TaskResult taskResult = getServerUrlTask.execute();
                    if (taskResult.isSuccess()) {
                        return createResult(requestId, taskResult.getPayload());
                    }
                    else {

                        if (taskResult.getResultCode() == 1) {
                            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                        }
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_EMAIL_NOT_VALID);
                    }
                }
            }
        );
        return true;
    }

    /**
     * Resolve the server URL and validate the group ID against it. On success both are stored in
     * the data model and the server URL is posted to the callback.
     */
    public void validateGroupId(final int requestId, final String email, final String groupId, final ResultCallback callback) throws LanriLorSDKException {

        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(groupId)) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        SDKContextCallable.submit(
            new SDKContextCallable(callback) {
                @Override
                public Pair<Integer, Object> call() throws Exception {

                    ServerUrlResolveTask getServerUrlTask =
                            new ServerUrlResolveTask(SDKContextHolder.getInstance()
                                    .getContext(), email);
                    TaskResult urlResolveResult = getServerUrlTask.execute();
                    String serverUrl = urlResolveResult
                            .getPayload()
                            .toString();
                    if (!urlResolveResult.isSuccess() && urlResolveResult.getResultCode() == 1) {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                    }
                    if (TextUtils
                            .isEmpty(serverUrl)) {
                        Logger.verbose(TAG, "SITHURL resolution failed");
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_URL_NOT_VALID);
                    }

                    boolean shouldFailOnEntryValidation = urlResolveResult
                            .isSuccess();

                    ValidateGroupIdTask validateGroupIdTask =
                            new ValidateGroupIdTask(SDKContextHolder.getInstance().getContext(),
                                    new ValidateGroupIdMessage(serverUrl, groupId));

                    TaskResult taskResult = validateGroupIdTask.execute();

                    if (taskResult.isSuccess()) {
                        dataModel.setServerUrl(serverUrl);
                        dataModel.setPasscodeHash(groupId);
                        return createResult(requestId, serverUrl);
                    }
                    else {
                        if (taskResult.getResultCode() == 1) {
                            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                        }
                        else if (taskResult.getResultCode() == 30) {
                            throw new LanriLorSDKException(SDKStatusCode.SDK_CERT_PINNING_FAILED);
                        }
                        else {
                            if (!shouldFailOnEntryValidation) {
                                throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_URL_NOT_VALID);
                            }
                            else {
                                Logger.verbose(TAG, "SITHGroup ID validation failed");
                                throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_GROUP_VALIDATION_FAILED);
                            }
                        }
                    }
                }
            }
        );
    }

    // Fetches the SDK settings and then the app settings; on success the SDK context is marked as configured
    public void fetchSettings(final int requestId, final boolean forceConfigFetch, final SettingsSource settingsSource, final ResultCallback callback) {
        SDKContextCallable.submit(
            new SDKContextCallable(callback) {
                @Override
                public Pair<Integer, Object> call() throws Exception {

                    if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
                    }

                    if (TextUtils.isEmpty(dataModel.getPasscodeHash())) {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
                    }

                    fetchSdkSettings(settingsSource, forceConfigFetch, SDKContextHolder.getInstance().getContext().getPackageName(), true);
                    fetchAppSettings(settingsSource, forceConfigFetch);

                    return createResult(requestId, SDKContextHolder.getInstance());
                }

                @Override
                public void onSuccess(Pair<Integer, Object> result) {
                    super.onSuccess(result);
                    (((SDKContextImpl)SDKContextHolder.getInstance())).setState(SDKContext.State.CONFIGURED);
                }
            }
        );
    }

    void fetchAppSettings(SettingsSource settingsSource, boolean forceConfigFetch) throws LanriLorSDKException {
        Logger.verbose(TAG, "SITHFetching app settings");
        AppSettingsFetchTask task =
                new AppSettingsFetchTask(SDKContextHolder.getInstance().getContext(), settingsSource.getSettingsData(), forceConfigFetch);

        TaskResult taskResult = task.execute();
        if (taskResult.isSuccess()) {

            Logger.debug(TAG, "SITHFetching App Setting successful");
            String appData = taskResult.getPayload().toString();

            if (taskResult.getResultCode() != 33
                    && !"Unable to fetch settings".equalsIgnoreCase(appData)) {
                dataModel.setAccountName(appData);
            }
        }
        else {
            if (taskResult.getResultCode() == 1) {
                throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
            }

            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_FETCH_APP_SETTING);
        }
    }

    void fetchSdkSettings(SettingsSource settingsSource, boolean forceConfigFetch, String packageName, boolean isForeground) throws LanriLorSDKException {
        Logger.verbose(TAG, "SITHFetching SDK settings");
        SettingsFetchTask task =
                new SettingsFetchTask(SDKContextHolder.getInstance().getContext(), forceConfigFetch, settingsSource.getConfigTypeId(), packageName);
        TaskResult taskResult = task.execute();

        if (taskResult.isSuccess()) {
            Logger.debug(TAG, "SITHFetching SDK Setting successful");
            String sdkData = taskResult.getPayload().toString();

            if (!TextUtils.isEmpty(sdkData) && !"Unable to fetch settings".equalsIgnoreCase(sdkData)) {
                if (isForeground) {
                    dataModel.setEulaUrl(sdkData);
                }
            }
        }
        else {
            if (settingsSource.isRequired()) {
                if (taskResult.getResultCode() == 1) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                }

                throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_FETCH_SDK_SETTING);
            }
        }
    }

    /**
     * Initialize the SDK context if it is idle, and throw SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE if this
     * fails or no encoded key is available afterwards.
     */
    public void initialize3(SdkInitParams sdkInitParams) throws LanriLorSDKException {
        final SDKContext context = SDKContextHolder.getInstance();
        try{
            if(context.getState() == SDKContext.State.IDLE) {
                Logger.info(TAG, "initialize sdk context manager");
                if (sdkInitParams.getCryptoKey() != null) {
                    context.configureCrypto(sdkInitParams.getContext(), sdkInitParams.getCryptoKey());
                }
                else if (!ByteUtils.isEmpty(sdkInitParams.getSecret())) {
                    context.storeKey(sdkInitParams.getContext(), sdkInitParams.getSecret());
                }
                else {
                    context.initialize(sdkInitParams.getContext());
                }
            }
        } catch (Exception e) {
            Logger.verbose(TAG, "Fatal error when initializing sdk " + e.getMessage(), e);
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE);
        }

        if(TextUtils.isEmpty(context.getCryptoKey().getEncodedKey()))
        {
            // reset the state
            Logger.error(TAG, "initialize() failed SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE");
            (((SDKContextImpl)SDKContextHolder.getInstance())).setState(SDKContext.State.IDLE);
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE);
        }

        Logger.debug(TAG, "initialize() success");
    }

    /**
     * For a zero error code, reset the preference keys while keeping the stored connection
     * details, and post the data model to the callback (or null when no host is stored).
     * For any other error code only the passcode type is updated.
     *
     * @param errorCode
     * @return true if the restore was submitted
     */
    public boolean restoreConnectionSettings(final int requestId, int errorCode, ResultCallback callback) throws LanriLorSDKException {
        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        boolean result;
        if (errorCode != 0) {
            dataModel.setPasscodeType(21);
            result = false;
        }
        else {
            SDKContextCallable.submit(
                new SDKContextCallable(callback) {
                    @Override
                    public Pair<Integer, Object> call() throws Exception {
                        try {
                            SharedPreferences prefs = SDKContextHolder.getInstance().getSecurePreferences();

                            PreferenceKeys.clearKeys();

                            // The preference accessors are looked up by their encoded names
                            Method hostGetter = SharedPreferences.class
                                    .getMethod(StringDecoder.decode("-,<\u001c>=5;5", ';', '\u00f4', '\u0002'), String.class,
                                    String.class);
                            Object host;
                            try {
                                host = hostGetter.invoke(prefs, new Object[]{"host", ""});
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }

                            Pair<Integer, Object> restoreResult;
                            if (TextUtils.isEmpty((String) host)) {
                                PreferenceKeys.initKeys();

                                restoreResult = createResult(requestId, null);
                            }
                            else {
                                Method urlGetter = SharedPreferences.class
                                        .getMethod(StringDecoder.decode("]\\lLnmeke", '|', '\u0086', '\u0002'), String.class,
                                        String.class);
                                Object url;
                                try {
                                    url = urlGetter.invoke(prefs, new Object[]{"host", ""});
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                                String originalUrl = (String) url;

                                Method groupIdGetter = SharedPreferences.class
                                        .getMethod(StringDecoder.decodeShort("#\"2\u001243+1+", '\u00dc', '\0'), String.class,
                                        String.class);
                                Object groupId;
                                try {
                                    groupId = groupIdGetter.invoke(prefs, new Object[]{"groupId", ""});
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                                String originalGroupId = (String) groupId;

                                Method consoleVersionGetter = SharedPreferences.class
                                        .getMethod(StringDecoder.decode("\\YgEebX\\T", '\u0095', '\u008a', '\0'), String.class,
                                        String.class);
                                Object consoleVersion;
                                try {
                                    consoleVersion = consoleVersionGetter.invoke(prefs, new Object[]{"console_version", ""});
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                                String originalConsoleVersion = (String) consoleVersion;

                                Method usernameGetter = SharedPreferences.class
                                        .getMethod(StringDecoder.decodeShort("IHX8ZYQWQ", '\u00f4', '\u0002'), String.class,
                                        String.class);
                                Object username;
                                try {
                                    username = usernameGetter.invoke(prefs, new Object[]{"username", ""});
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                                String originalUsername = (String) username;

                                long originalUserId = prefs.getLong("userId", 0L);

                                Method clearingEditorGetter = SharedPreferences.class
                                        .getMethod(StringDecoder.decode("==CO", '\u00a5', '\u00cd', '\u0002'));
                                Object clearingEditor;
                                try {
                                    clearingEditor = clearingEditorGetter.invoke(prefs, new Object[0]);
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                                ((SharedPreferences.Editor) clearingEditor)
                                        .putString("host", "")
                                        .commit();

                                PreferenceKeys.initKeys();

                                Method editorGetter = SharedPreferences.class
                                        .getMethod(StringDecoder.decodeShort("mkoy", '\u00f6', '\u0005'));
                                Object restoringEditor;
                                try {
                                    restoringEditor = editorGetter.invoke(prefs, new Object[0]);
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                                SharedPreferences.Editor editor = (SharedPreferences.Editor) restoringEditor;
                                if(!TextUtils.isEmpty(originalUrl)) editor.putString("host", originalUrl);
                                if(!TextUtils.isEmpty(originalGroupId)) editor.putString("groupId", originalGroupId);
                                if(!TextUtils.isEmpty(originalConsoleVersion)) editor.putString("console_version", originalConsoleVersion);
                                if(!TextUtils.isEmpty(originalUsername)) editor.putString("username", originalUsername);
                                if(originalUserId != 0L) editor.putLong("userId", originalUserId);
                                editor.commit();

                                dataModel.setPasscodeType(21);

                                restoreResult = createResult(requestId, dataModel);
                            }
                            return restoreResult;
                        } catch (Throwable thrown) {
                            throw rethrow(thrown);
                        }
                    }

                    // Rethrows any throwable unchanged without declaring it
                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                }
            );
            result = true;
        }

        return result;

    }

    public interface SdkInitParams {
        Context getContext();
        byte[] getSecret();
        CryptoStore getCryptoKey();

    }

    /**
     * Fetch the initial certificate pins; posts true to the callback when they were verified.
     *
     * @param hostUrl - host to fetch the pins for
     * @param callback receives the result of the request
     */
    public void fetchPinsFromAutoDiscovery(final int requestId, final Context context, String hostUrl, final ResultCallback callback) throws LanriLorSDKException {

        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        if(TextUtils.isEmpty(hostUrl) || context == null || callback == null)
        {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        SDKContextCallable.submit(
            new SDKContextCallable(callback) {
                @Override
                public Pair<Integer, Object> call() throws LanriLorSDKException {
                    if(!NetworkUtility.isNetworkConnected(context))
                    {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                    }

                    PinningSettings certificatePinning = SDKContextHolder.getInstance().getCertificatePinning();
                    Logger.debug(TAG, "fetching pins from auto-discovery");

                    if (certificatePinning.getVerifiedPinState() == false) {
                        Logger.error(TAG, "fetching initial pins from trust service failed");
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CERT_PINNING_FAILED);
                    }
                    else {
                        return createResult(requestId, true);
                    }
                }
            }
        );
    }

    /**
     * Fetch the console status.
     *
     * @param context the caller-given context in which to create the request
     * @param serverUrl AW console URI
     * @param hmacKey hmac key used to verify the request
     */
    public void fetchConsoleStatus(final int requestId, final Context context, String serverUrl, String hmacKey, final ResultCallback callback) throws LanriLorSDKException {
        if(TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(hmacKey) || context == null || callback == null)
        {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        SDKContextCallable.submit(new SDKContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws LanriLorSDKException {
                if (!NetworkUtility.isNetworkConnected(context)) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                }

                String consoleVersion = "";

                try {
                    MDMStatusV1Message.Response apiResponse = MDMStatusFetcher.fetchStatus(consoleVersion, serverUrl, context);
                    return createResult(requestId, apiResponse);
                }
                catch (IllegalArgumentException e) {
                    Logger.verbose(TAG,"Unable to fetch console status", e);
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }
            }
        });
    }

    public void unEnrollConsole(final int requestId, final Context context, String serverUrl, final String deviceUid, String hmacKey, final ResultCallback callback) {
        SDKContextCallable.submit(new SDKContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws LanriLorSDKException {

                if(TextUtils.isEmpty(serverUrl) ||
                        TextUtils.isEmpty(deviceUid) ||
                        context == null ||
                        callback == null ||
                        TextUtils.isEmpty(hmacKey) ||
                        (SDKContextHolder.getInstance()).getState() == SDKContext.State.IDLE)
                {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
                }

                if(!NetworkUtility.isNetworkConnected(context)){
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                }

                HMACHeader hmacHeader = new HMACHeader.Builder()
                        .withKey(hmacKey)
                        .withGroupId(context.getPackageName())
                        .withDeviceUid(deviceUid)
                        .build();

                UnEnrollConsoleMessage requestMessage = new UnEnrollConsoleMessage(serverUrl, hmacHeader, deviceUid);
                try {
                    requestMessage.send();
                } catch (MalformedURLException e) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }

                if (requestMessage.getResponseStatusCode() != HttpURLConnection.HTTP_OK) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }

                return createResult(requestId, true);
            }
        });
    }

    /**
     * Run the SSO register task; posts an empty string to the callback on success.
     */
    public void registerSso(final int requestId, final ResultCallback callback) throws LanriLorSDKException {
        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }
        SDKContextCallable.submit(new SDKContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {

                SsoRegisterTask ssoRegisterTask = new SsoRegisterTask(SDKContextHolder.getInstance()
                        .getContext());
                TaskResult taskResult = ssoRegisterTask.execute();

                if (!taskResult.isSuccess()) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_SSO_REGISTER_FAILED);
                }

                return createResult(requestId, "");
            }
        });
    }

    /**
     * Fetch the support information from the console over the secure channel.
     *
     * @param serverUrl AW console URI
     * @param deviceUid the active, caller given device UID value
     */
    public void sendSupportSettings(final int requestId, final Context context, String serverUrl, String deviceUid, final ResultCallback callback) {
        SDKContextCallable.submit(new SDKContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws LanriLorSDKException {

                if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(deviceUid) || context == null || callback == null ||
                        (SDKContextHolder.getInstance()).getState() == SDKContext.State.IDLE) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
                }

                if (!NetworkUtility.isNetworkConnected(context)) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                }
                ConnectionFactory connectionFactory = new ConnectionFactory();
                SecureChannel secureChannel = connectionFactory.createSecureChannel(context);

                if (secureChannel == null || !secureChannel.isConnected()) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }

                SupportSettingsMessage requestMessage = new SupportSettingsMessage(serverUrl, deviceUid);
                SecureMessage secureMessage = new SecureMessage(secureChannel, requestMessage);
                try {
                    secureMessage.send();
                } catch (MalformedURLException e) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }

                if (secureMessage.getResponseStatusCode() != HttpURLConnection.HTTP_OK) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }

                return createResult(requestId, requestMessage.getSupportInfo());
            }
        });
    }

    /**
     * Fetch the device status from the console; posts a pair of the result code and the payload
     * string to the callback.
     */
    public void fetchDeviceStatus(final int requestId, final ResultCallback cb) {
        SDKContextCallable.submit(new SDKContextCallable(cb) {
            @Override
            public Pair<Integer, Object> call() throws Exception {

                SDKContext sdkContext = SDKContextHolder.getInstance();

                DeviceStatusTask deviceStatusTask =
                        new DeviceStatusTask(sdkContext.getContext(), dataModel.getPasscodeHash(), dataModel.getPasscodeSalt(),
                                LanriLorDevice.getAwDeviceUid(sdkContext.getContext()), sdkContext.getContext().getPackageName());
                TaskResult taskResult = deviceStatusTask.execute();

                if (taskResult.isSuccess()) {
                    Pair<Integer, String> result = new Pair<>(taskResult.getResultCode(), taskResult.getPayload().toString());
                    return createResult(requestId, result);
                } else if (taskResult.getResultCode() == 1) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                } else {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }
            }
        });
    }

    /**
     * Receives the results of the asynchronous operations.
     */
    public interface ResultCallback
    {
        void onSuccess(int requestId, Object data);

        void onFailure(LanriLorSDKException error);
    }

    /**
     * Generic indicator to specify whether something is available
     */
    public interface BooleanProbe
    {
        boolean isAvailable();
    }

    public interface IntentProvider
    {
        Intent getLaunchIntent();

        String getDisplayName();

        Intent getSettingsIntent();
    }

    public interface SettingsSource extends ConfigurationProvider, BooleanProbe
    {
        List<BaseHandler> getSettingsItems(ResultCallback callback);

        int getVersion();

        // Fail the wholesale SDK settings fetch if this data is required and the fetch fails
        boolean isRequired();

    }
}
