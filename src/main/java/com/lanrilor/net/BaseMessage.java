package com.lanrilor.net;

import android.content.Context;
import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lanrilor.bizlib.policysigning.ResponseSignatureVerifier;
import com.lanrilor.certpinning.PinningSocketFactory;
import com.lanrilor.certpinning.SSLPinningCertificateException;
import com.lanrilor.certpinning.SSLPinningTrustManagerFactory;
import com.lanrilor.certpinning.TrustType;
import com.lanrilor.mutualtls.KeyManagerFactoryHelper;
import com.lanrilor.revocationcheck.RevocationCheckManager;
import com.lanrilor.revocationcheck.RevocationTrustManager;
import com.lanrilor.sdk.ConfigStore;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKStateManager;
import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.util.Logger;
import app.codec.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * This is the basic HTTP message that carries a request to or from the device.
 */
abstract class BaseMessage implements Serializable {

    public static int zeroConstant() {
        return 0;
    }

    public static int twoConstant() {
        return 2;
    }

    public static int fiftyOneConstant() {
        return 51;
    }

    public static int oneConstant() {
        return 1;
    }
    private static final String TAG = "BaseMessage";
    protected static final String HEADER_NAME_IF_MODIFIED_SINCE = "If-Modified-Since";
    protected static final String HEADER_NAME_IF_NONE_MATCH = "If-None-Match";
    protected static final String HEADER_NAME_LOCATION = "Location";
    protected static final String HEADER_NAME_ETAG = "Etag";
    protected static final String HEADER_NAME_CONTENT_LENGTH = "Content-Length";
    protected static final String HEADER_NAME_CONTENT_TYPE = "Content-Type";
    protected static final String HEADER_NAME_USER_AGENT = "User-Agent";
    protected static final String HEADER_NAME_ACCEPT = "Accept";
    protected static final String HEADER_NAME_CONTENT_ENCODING = "Content-Encoding";
    protected static final String INVALID_HMAC_STATUS_CODE = "1001";
    private static final int STREAM_BLOCK_SIZE = 512;
    private static final String GZIP_ENCODING = "gzip";

    protected static final String HEADER_NAME_HMAC_STATUS = "x-aw-status";
    protected static final String HEADER_NAME_HMAC_ERROR_MSG = "x-aw-error-message";
    protected static final String HEADER_NAME_DEVICE_TYPE = "deviceType";
    protected static final String HEADER_VALUE_DEVICE_TYPE = "5";
    protected static final String HEADER_NAME_X_AW_VERSION = "x-aw-version";

    protected static final String HEADER_VALUE_EPOCH_TIMESTAMP = "";

    protected static final String INVALID_SYSTEM_TIME_HMAC_MSG = "HMACAuthErrorCode - " +
            "Incorrect Timestamp";

    private byte[] mResponseBytes;
    transient Map<String, List<String>> mResponseHeaders = Collections.emptyMap();
    int mStatusCode = 0;
    transient ServerAddress mServerConn = null;
    private Exception mException;
    private volatile boolean mCancelRequest = false;
    private transient PowerManager.WakeLock mWakeLock;
    protected BaseHMACHeader mHMACHeader = null;
    protected String mUserAgent;

    public static final int AW_SC_EMPTY_RESPONSE = 550;
    public static final int AW_SC_SERVER_LACK_RESOURCES = 551;
    public static final int AW_SC_SSL_ERROR = 552;
    public static final int AW_SC_TIMEOUT = 553;
    public static final int AW_SC_TIMEOUT_SERVER_POOL = 554;
    public static final int AW_SC_HTTP_CLIENT_IO_EXCEPTION = 555;
    public static final int AW_SC_HTTP_CLIENT_PROTOCOL_EXCEPTION = 556;
    public static final int AW_SC_CONNECTION_TIMEOUT = 557;
    public static final int AW_SC_RESPONSE_SIGNATURE_CHECK_FAILED = 558;
    public static final int AW_SSL_PINNING_ERROR = 559;
    public static final int AW_PRECONDITION_FAILED = 560;

    public BaseMessage(String userAgent) {
        mUserAgent = userAgent == null ? "" : userAgent;
    }

    public boolean aquireWakeLock(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LanriLor");
        if(null != mWakeLock){
            mWakeLock.acquire();
            return true;
        }
        Logger.debug("BaseMessage.acquireWakeLock - Failed to acquire wakelock.");
        return false;
    }

    public final void cancelRequest() {
        Logger.info(TAG, "Cancelling the current network request");
        mCancelRequest = true;
    }

    void addHMACHeadersToRequest(HttpURLConnection httpConnection) {
        if (mHMACHeader == null || !mHMACHeader.isConfigured()) return;

        mHMACHeader.setBody(getRequestMethod());
        setHMACRequestBody();

        mHMACHeader.setExtra(getCanonicalizedResource());

        httpConnection.setRequestProperty(HEADER_NAME_DEVICE_TYPE, HEADER_VALUE_DEVICE_TYPE);

        Map<String, String> headers = mHMACHeader.getHeaders();

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    public String getCanonicalizedResource() {
        return getServerAddress().getHostName().toLowerCase();
    }

    protected int getConnectionTimeout() {
        return 60000;
    }

    protected String getContentType() {
        return "";
    }

    protected Map<String, String> getCustomHttpHeaders() {
        return Collections.emptyMap();
    }

    public List<String> getHeaderValue(String header) {
        if (mResponseHeaders.size() != 0 && mResponseHeaders.containsKey(header)) {
            return mResponseHeaders.get(header);
        }
        return Collections.emptyList();
    }

    @Deprecated
    protected byte[] getPostData() {
        return new byte[0];
    }

    protected InputStream getPostDataInput() throws IOException {
        return new ByteArrayInputStream(getPostData());
    }

    public Proxy getProxy() {
        Proxy proxy = ProxyHelper.getProxy();
        return ProxyHelper.resolve(proxy);
    }

    protected abstract String getRequestMethod();

    public Map<String, List<String>> getResponseHeaders() {
        return mResponseHeaders;
    }

    public int getResponseStatusCode() {
        return (int)mStatusCode;
    }

    public Exception getSendRequestThrownException() {
        return mException;
    }

    public abstract ServerAddress getServerAddress();

    public byte[] getServerResponse() {
        return mResponseBytes;
    }

    public String getServerVersion() {
        List<String> headerValue = getHeaderValue(HEADER_NAME_X_AW_VERSION);
        return !headerValue.isEmpty() ? headerValue.get(0):  "";
    }

    protected int getSoTimeout() {
        return 60000;
    }

    protected TrustType getTrustType() {
        return TrustType.PINNED_HOST_KEYS;
    }

    protected void handleConflictResponse(HttpURLConnection httpConnection) {
        Logger.error("Http Conflict Status");
    }

    protected void handleForbiddenResponse(HttpURLConnection httpConnection) {
        if (isHMACInvalid(httpConnection)) {
            handleInvalidHMAC(httpConnection);
            return;
        }

        handleTLSClientAuthFailure(httpConnection);
    }

    protected void handleInvalidHMAC(HttpURLConnection httpConnection) {
        SDKStateManager stateManager = SDKContextHolder.getInstance().getStateManager();
        String hmacErrorMessage = httpConnection.getHeaderField(HEADER_NAME_HMAC_ERROR_MSG);

        if (stateManager.getRunningState() != SDKRunningState.USER_LOGIN) {
            if (!TextUtils.isEmpty(hmacErrorMessage) &&
                    INVALID_SYSTEM_TIME_HMAC_MSG.equalsIgnoreCase(hmacErrorMessage)) {
                stateManager.setRunningState(SDKRunningState.INVALID_SYSTEM_TIME);
                return;
            }
            stateManager.setRunningState(SDKRunningState.REFRESH_HMAC); // set flag to refresh hmac
        }
    }


    protected void handleNotOKResponse(HttpURLConnection httpConnection) {
        Logger.error("Http Default Status");
        Logger.error(this + ": Response code:"+mStatusCode);
        String serverResponse = getServerResponseAsString(httpConnection);
        if (serverResponse != null) {
            Logger.error("Server Response: "+serverResponse);
        }
    }

    public void handleOKResponse(HttpURLConnection httpConnection) {
        Logger.debug("Http OK Status");
        InputStream inStream = null;
        try {
            inStream = httpConnection.getInputStream();

            String contentEncoding = httpConnection.getHeaderField(HEADER_NAME_CONTENT_ENCODING);
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase(GZIP_ENCODING)) {
                inStream = new GZIPInputStream(inStream);
            }

            translateServerResponse(inStream);
        } catch (IOException e) {
            Logger.error("Exception while handling OK connection ", e);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Logger.error("Error in closing the input stream.", e);
                }
            }
        }
    }

    protected void handleRedirectResponse(HttpURLConnection httpConnection)
        throws MalformedURLException {
        String location = httpConnection.getHeaderField(HEADER_NAME_LOCATION);
        if (location != null) {
            if (!location.startsWith("https") && !location.startsWith("http")) {
                location = mServerConn.getBaseUrl() + location;
            }

            mServerConn = getRedirectConnection(location);

            send();
        }
    }

    protected ServerAddress getRedirectConnection(String location) {
        boolean isPinned = false;
        if (mServerConn != null) {
            isPinned = mServerConn.isPinned();
        }

        return ServerAddress.of(location, isPinned);
    }

    protected void handleTLSClientAuthFailure(HttpURLConnection httpConnection) {
        Logger.info(TAG, "request to " + httpConnection.getURL().getHost()
                + " failed due to TLS client authentication failure");
    }


	protected void handleTrustValidation(HttpURLConnection httpConnection) throws SSLException {
        setSecureProperties(httpConnection, getSSLSocketFactory(httpConnection), HttpsURLConnection.getDefaultHostnameVerifier());
	}

	private void setSecureProperties(HttpURLConnection urlConnection, SSLSocketFactory socketFactory,
									 HostnameVerifier hostnameVerifier) {
		HttpsURLConnection connection = (HttpsURLConnection) urlConnection;

		if (null != socketFactory) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Check if the devices API level is below 21(Lollipop) and use the crypto engine if so.
				socketFactory = new CryptoEngine(socketFactory);
			}
			connection.setSSLSocketFactory(socketFactory);
		}
		connection.setHostnameVerifier(hostnameVerifier);
	}

	protected SSLSocketFactory getSSLSocketFactory(HttpURLConnection urlConnection) {
		SDKContext sdkContext = SDKContextHolder.getInstance();
		final String host = urlConnection.getURL().getHost();
		TrustManager trustManager = SSLPinningTrustManagerFactory.createTrustManager(sdkContext,
				host,
				getTrustType());
		TrustManager revocationTrustManager = shouldWrapWithRevocationCheckTrustManager(trustManager) ?
				new RevocationTrustManager(new RevocationCheckManager(), trustManager, new RevocationCheckManager(), host) : trustManager;
		try {
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			KeyManager[] keyManagers = KeyManagerFactoryHelper.createKeyManagers(sdkContext);
			final TrustManager[] trustManagers = new TrustManager[]{revocationTrustManager};

			sslContext.init(keyManagers, trustManagers, null);
			if (trustManager instanceof PinningSocketFactory.HandshakeListener) {
				return new PinningSocketFactory(sslContext.getSocketFactory(),
						(PinningSocketFactory.HandshakeListener) trustManager);
			}

			return sslContext.getSocketFactory();
		} catch (Exception e) {
			Logger.error(TAG, "Could not create SSL Socket Factory", e);
		}

		return null;
	}

	private boolean shouldWrapWithRevocationCheckTrustManager(TrustManager trustManager) {
		if (!ConfigStore.getPreferences(SDKContextHolder.getInstance().getContext()).getBoolean("enableOcspForDS", false)) {
			return false;
		}
		if (getTrustType() == TrustType.PINNED_HOST_KEYS) {
			return true;
		}
		if (getTrustType() == TrustType.DEFAULT) {
			return true;
		}
		return trustManager == null;
	}

	protected void handleUnauthorizedResponse(HttpURLConnection httpConnection) {
        Logger.error("Http UnAuthorised Status");
    }

    public boolean isHMACInvalid(HttpURLConnection httpConnection) {
        String headerField = httpConnection.getHeaderField(HEADER_NAME_HMAC_STATUS);
        if (INVALID_HMAC_STATUS_CODE.equalsIgnoreCase(headerField)) {
            Logger.debug("SDKState", "403 with Hmac error header");
            return true;
        }
        return false;
    }


    protected void onDataUpload(long amountUploaded) {}


    protected void onPostSend() {}

    protected abstract boolean onPreSend();

    public void onResponse(byte[] responce) {}


    public void releaseWakeLock() {
        if(null != mWakeLock){
            mWakeLock.release();
        }
    }

    protected boolean responseAction(HttpURLConnection httpConnection) throws
        MalformedURLException {
        Logger.info("Response code is: " + mStatusCode);

        boolean successful = true;
        switch ((int)mStatusCode) {
            case 200:
            case 201:
            case 202:
            case 206:
                handleOKResponse(httpConnection);
                break;
            case 301:
            case 302:
            case 303:
                handleRedirectResponse(httpConnection);
                break;
            case 401:
                handleUnauthorizedResponse(httpConnection);
                successful = false;
                break;
            case 403:
                handleForbiddenResponse(httpConnection);
                successful = false;
                break;
            case 409:
                handleConflictResponse(httpConnection);
                successful = false;
                break;
            default:
                handleNotOKResponse(httpConnection);
                successful = false;
        }
        return successful;
    }

    /**
     * Send this message to the server
     */
    public void send() throws MalformedURLException {
        InputStream inStream = null;
        OutputStream outStream = null;

        HttpURLConnection httpConnection = null;

        if (!this.onPreSend()) {
            this.mStatusCode = AW_PRECONDITION_FAILED;
            Logger.info(TAG, "Not sending " + getClass().getName() + " due to failing preconditions");
            return;
        }

        if (null == mServerConn){
            mServerConn = this.getServerAddress();
        }

        Logger.debug(TAG,"Sending " + this + "" + mServerConn.toString());
        try {
            URL requestURL = new URL(mServerConn.toString());
            if(null != getProxy()) {
                Method urlProxyMethod = URL.class.getMethod(StringDecoder.decode("", '\u00a5', '8', '\u0001'), Proxy.class);
                Object[] args = {getProxy()};
                try {
                    URLConnection urlConnection = (URLConnection) urlProxyMethod.invoke(requestURL, args);
                    httpConnection = (HttpURLConnection) urlConnection;
                } catch (InvocationTargetException e) {
                    throw rethrowUnchecked(e.getCause());
                }
            }
            else {
                Method urlMethod = URL.class.getMethod(StringDecoder.decode("", '\u00f3', '\u0004'));
                Object[] args = new Object[0];
                try {
                    URLConnection urlConnection = (URLConnection) urlMethod.invoke(requestURL, args);
                    httpConnection = (HttpURLConnection) urlConnection;
                } catch (InvocationTargetException e) {
                    throw rethrowUnchecked(e.getCause());
                }
            }

            String userAgent = mUserAgent;
            if (userAgent.length() > 0) {
                httpConnection.setRequestProperty(HEADER_NAME_USER_AGENT, userAgent);
            }

            Map<String, String > headers = getCustomHttpHeaders();
            if (headers != null) {
                for(Map.Entry<String, String> entry : headers.entrySet()) {
                    httpConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            addHMACHeadersToRequest(httpConnection);

            setHttpParams(httpConnection);

            httpConnection.setDoInput(true);
            try {
                final String requestMethod = getRequestMethod();
                Method connectionMethod = HttpURLConnection.class.getMethod(StringDecoder.decode("", '\u00d0', '\u0001'), String.class);
            Object[] requestMethodArgs = {requestMethod};

            connectionMethod.invoke(httpConnection, requestMethodArgs);

			//This will turn on certificate pinning communication channel
            if (mServerConn.isSecure()) {
                handleTrustValidation(httpConnection);
            }
            } catch(InvocationTargetException e) {
                throw rethrowUnchecked(e.getCause());
            }

            if ("DELETE".equals(getRequestMethod())) {
                httpConnection.setRequestProperty(HEADER_NAME_CONTENT_TYPE, getContentType());
            }

            if ("POST".equals(getRequestMethod()) || "PUT".equals(getRequestMethod())) {
                if (isChunkedStreamingMode()) {
                    httpConnection.setChunkedStreamingMode(0);
                }

                httpConnection.setDoOutput(true);
                httpConnection.setRequestProperty(HEADER_NAME_CONTENT_TYPE, getContentType());
                inStream = getPostDataInput();

                outStream = httpConnection.getOutputStream();

                byte[] buffer = new byte[STREAM_BLOCK_SIZE];
                int read = 0;
                long totalBytesRead = 0;
                while (!this.mCancelRequest && (read = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, read);
                    totalBytesRead += read;

                    this.onDataUpload(totalBytesRead);
                }

                if (!mCancelRequest) {
                    outStream.flush();
                }
            }

            if (httpConnection != null && !mCancelRequest) {
                int rspCode;
                Method intMethod = HttpURLConnection.class.getMethod(StringDecoder.decode("", '\u0013', '_', '\u0002'));
                try {
                    rspCode = (Integer) intMethod.invoke(httpConnection);
                } catch (InvocationTargetException e) {
                    throw rethrowUnchecked(e.getCause());
                }

                if (rspCode == -1) {
                    this.mStatusCode = AW_SC_EMPTY_RESPONSE;
                } else {
                    this.mStatusCode = rspCode;
                    this.mResponseHeaders = httpConnection.getHeaderFields();
                    if (this.responseAction(httpConnection)) {
                        return;
                    } else {
                        Logger.info("HTTP Response Status Code: " + this.mStatusCode);
                        Method textMethod = HttpURLConnection.class.getMethod(StringDecoder.decode("", '\u00b6', '\u0002'));
                        try {
                            String message = (String) textMethod.invoke(httpConnection);
                            Logger.info("HTTP Response Status Reason Phrase: " + message);
                        } catch (InvocationTargetException e) {
                            throw rethrowUnchecked(e.getCause());
                        }
                    }
                }
            }

        } catch (NetworkOnMainThreadException e) {
            Logger.error("LanriLor is trying to do networking on the main thread");
            throw e;
        } catch (ProtocolException e) {
            this.mStatusCode = AW_SC_HTTP_CLIENT_PROTOCOL_EXCEPTION;
            Logger.error("Fatal protocol violation: ", e);
            this.mException = e;
        } catch (SocketTimeoutException e) {
            this.mStatusCode = AW_SC_TIMEOUT;
            Logger.error("Fatal transport error: ", e);
            this.mException = e;
        } catch (ConnectTimeoutException e) {
            this.mStatusCode = AW_SC_CONNECTION_TIMEOUT;
            Logger.error("Fatal transport error: ", e);
            this.mException = e;
        } catch (SSLException ex) {
			if (ex.getCause() instanceof SSLPinningCertificateException) {
				this.mStatusCode = AW_SSL_PINNING_ERROR;
				Logger.error(TAG, "SSL pinning failed", ex);
			} else {
				this.mStatusCode = AW_SC_SSL_ERROR;
				Logger.error(TAG, "Fatal transport error: ", ex);
			}
			this.mException = ex;
        } catch (IOException e) {
            this.mStatusCode = AW_SC_HTTP_CLIENT_IO_EXCEPTION;
            Logger.error("Fatal transport IO error: ", e);
            this.mException = e;
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw rethrowUnchecked(e);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
                mCancelRequest = false;
            }
			try {
				if (null != inStream) {
					inStream.close();
				}

				if (null != outStream) {
					outStream.close();
				}
			} catch (IOException e) {
				Logger.error("Error in closing the stream", e);
			}

            this.onPostSend();
        }
    }

    protected boolean isChunkedStreamingMode() {
        return false;
    }

    /**
     * Invoked to set the HTTP parameters, such as the timeouts, on the connection.
     * 
     * @param httpConnection The HTTP connection to edit params on
     */
    protected void setHttpParams(HttpURLConnection httpConnection) {
        Logger.info(
            new StringBuilder()
                .append("Setting Timeout Values, Connection:")
                .append(this.getConnectionTimeout())
                .append(", SO Timeout:")
                .append(this.getSoTimeout())
                .toString());

        httpConnection.setConnectTimeout(this.getConnectionTimeout());

        httpConnection.setReadTimeout(this.getSoTimeout());
    }

    public void setHMACHeader(BaseHMACHeader hmacHeader) {
        this.mHMACHeader = hmacHeader;
    }

    protected abstract void setHMACRequestBody();

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    protected void translateServerResponse(InputStream inStream) throws IOException {
        final byte[] buffer = new byte[STREAM_BLOCK_SIZE];
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(STREAM_BLOCK_SIZE);
        int read = 0;
        while ((read = inStream.read(buffer)) != -1) {
            if (mCancelRequest)
                return;

            baos.write(buffer, 0, read);
        }
        baos.flush();
        this.mResponseBytes = baos.toByteArray();

        // Verify the response signature before handing the response on
        ResponseSignatureVerifier signer = new ResponseSignatureVerifier();
        boolean signatureValid = signer.verify(mResponseBytes, mResponseHeaders,
                mServerConn.getSigningKey(),
                mServerConn.getSigningCertificate(),
                this);

        if (!signatureValid) {
            Logger.debug(TAG, "Setting response to empty.");
            mResponseBytes = "".getBytes();
            this.mStatusCode = AW_SC_RESPONSE_SIGNATURE_CHECK_FAILED;
        } else {
            this.onResponse(mResponseBytes);
        }
    }

    /**
     * Gets server response as a string.  This is used to get a human readable error response to be printed out to the
     * logs.
     *
     * @param httpConnection The connection to read the response from.
     * @return The response as a string.
     */
    private String getServerResponseAsString(HttpURLConnection httpConnection) {
        String response = null;
        InputStream stream = null;
        try {
            if ((int)mStatusCode < 400) {
                stream = httpConnection.getInputStream();
            } else {
                stream = httpConnection.getErrorStream();
            }
            // The error stream is null when the server sent no body
            if (stream == null) {
                return null;
            }

            final byte[] buffer = new byte[STREAM_BLOCK_SIZE];
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(STREAM_BLOCK_SIZE);
            int read = 0;
            while ((read = stream.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            baos.flush();

            response = baos.toString();

        } catch (IOException e) {
            Logger.error("Exception while reading response", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.error("Error in closing the input stream.", e);
                }
            }
        }


        return response;
    }

    /**
     * Throws the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
