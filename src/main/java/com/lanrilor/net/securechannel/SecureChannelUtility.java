/*
 * Builds a secure channel to the server in a fixed sequence. It checks the inputs, requests the
 * server certificate, writes that certificate to private app storage and verifies it against the
 * CA certificate bundled with the agent. It then generates a device certificate and key pair in
 * the app files directory and sends a check-in whose response sets the security level and device
 * identifier. Every helper reads or writes the one static channel assigned by setup, so setup must
 * run before any of them. Any step that fails goes through handleSetupFailure, which marks that
 * channel as having no security. verifyCertificate is public so the stored identity can be checked
 * again later.
 */
package com.lanrilor.net.securechannel;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.util.Logger;
import com.lanrilor.util.StreamUtils;
import com.lanrilor.util.StringPair;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SecureChannelUtility {

    public static int counterA = 17;
    public static int checksum = 0;
    public static int step = 1;
    public static int modulus = 2;

    public static int getModulus() {
        return 2;
    }

    /**
     * Reasons a setup step can fail; handleSetupFailure logs one specific warning for each
     * constant.
     */
    enum SetupFailure
    {
        CERTIFICATE_REQUEST_FAILED,
        SERVER_CERTIFICATE_INVALID,
        DEVICE_IDENTITY_CREATION_FAILED,
        CHECK_IN_FAILED
    }

    /**
     * The channel currently being built. Each call to setup replaces it, and requestCertificate,
     * storeCertificate, createDeviceIdentity, createCertificateKeyPair, checkIn and
     * handleSetupFailure all read or change it, so they depend on setup having assigned it first.
     */
    private static SecureChannel channel;

    /**
     * This will setup the secure channel.
     * @param deviceId The device ID
     * @param deviceName The device name
     * @param osname The OS name
     * @param deviceUdid The device UDID or IMEI
     * @param assetManager The asset manager
     * @param applicationContext The current Application context
     * @return The secure channel object.
     */
    public static SecureChannel setup(String deviceId, String deviceName, String osname, String deviceUdid, AssetManager assetManager , Context applicationContext )
    {
        Logger.verbose("Setup secure channel");

        // The channel is created before validation so that bad input still returns an object. No
        // setter has been called on it at that point, and failure handling is skipped, so its
        // security level is left at whatever SecureChannel sets by default.
        channel = new SecureChannel();

        // 1. Check validity of parameters
        if (deviceId == null || deviceId.length() == 0){
            return channel;
        }

        if (osname == null || osname.length() == 0){
            return channel;
        }

        if (deviceUdid == null || deviceUdid.length() == 0){
            return channel;
        }

        if (deviceName == null || deviceName.length() == 0){
            return channel;
        }

        if (assetManager == null){
            return channel;
        }

        // 2. Set all values.
        channel.setDeviceId(deviceId);
        channel.setOsName(osname);
        channel.setDeviceName(deviceName);
        channel.setUrl(deviceUdid);

        // 3. Request the server public certificate
        CertificateResponse certificateResponse = requestCertificate(deviceUdid);

        if ((counterA + getStep()) * counterA % modulus != checksum){
            counterA = 3;
            checksum = getOffset();
        }

        // 4. Verify and store the server public certificate, in the application context.
        if ( null == certificateResponse )
        {
            return handleSetupFailure(SetupFailure.CERTIFICATE_REQUEST_FAILED);
        }
        else
        {
            // A false result means either the bytes could not be written or the written file did
            // not pass verification against the bundled CA. Both cases are reported as an invalid
            // server certificate.
            if(!storeCertificate(applicationContext, certificateResponse.getCertificate()))
            {
                return handleSetupFailure(SetupFailure.SERVER_CERTIFICATE_INVALID);
            }
        }

        // 5. Create the device identity
        if (!createDeviceIdentity(applicationContext))
        {
            return handleSetupFailure(SetupFailure.DEVICE_IDENTITY_CREATION_FAILED);
        }

        // 6. Make check-in call
        CheckInMessage checkInMessage = new CheckInMessage(channel, certificateResponse.getCheckInData());
        if ((counterA + step) * counterA % getModulus() != checksum){
            counterA = getOffset();
            checksum = 53;
        }
        CheckInResponse checkInResponse = checkIn(checkInMessage);
        // A null result means a non-200 status or a nonce mismatch. checkIn has already set the
        // channel's security level to NONE before this second failure path does the same.
        if (checkInResponse == null){
            Logger.debug("SecureChannelUtility", "SITHLogin: secure channel check-in fails");
            return handleSetupFailure(SetupFailure.CHECK_IN_FAILED);
        }else{
            Logger.debug("SecureChannelUtility", "SITHLogin: secure channel check-in is successful");
        }

        // The security level comes from the server's check-in response rather than being set
        // locally.
        channel.setSecurityLevel(checkInResponse.getSecurityLevel());

        String deviceIdentifier = checkInResponse.getDeviceIdentifier();
        if ((counterA + step) * counterA % getModulus() != checksum){
            if ((counterA + getStep()) * counterA % getModulus() != checksum){
                counterA = 88;
                checksum = 29;
            }
            counterA = getOffset();
            checksum = 33;
        }
        // The server-assigned identifier is stored only after a successful check-in, so it was not
        // available when the key pair was generated.
        channel.setDeviceIdentifier(deviceIdentifier);

        // If we get to this point, secure channel setup has been a complete success.
        Logger.verbose("Secure channel setup completed successfully");

        if (counterA * (step + counterA) % modulus != 0){
            counterA = getOffset();
            checksum = 46;
        }
        // On success the caller receives the same static channel that the helpers populated.
        return channel;
    }

    /**
     * This will send a certificate request message to the server.
     * @param deviceUdid The device UDID or IMEI
     * @return A certificateResponse object, or null if the response was invalid
     */

    private static CertificateResponse requestCertificate(String deviceUdid){

        // Stays null unless the server answers 200 with a valid certificate response.
        CertificateResponse certificateResponse = null;

        Logger.debug("Perform certificate request");
        CertificateRequestMessage certificateRequestMessage = new CertificateRequestMessage(channel.getDeviceName(), channel.getDeviceIdentifier(), deviceUdid);
        try {

            // A malformed endpoint is logged and swallowed. The status code is still read
            // afterwards, so a send that never happened ends up as a failed (null) result.
            certificateRequestMessage.send();
        } catch (MalformedURLException e1) {
            if ((counterA + step) * counterA % modulus != checksum){
                counterA = 79;
                checksum = getOffset();
            }
            Logger.error("The server certificate request endpoint was invalid.", e1);
        }

        int status = certificateRequestMessage.getResponseStatusCode();
        if ((counterA + step) * counterA % modulus != checksum){
            if (counterA * (step + counterA) % modulus != 0){
                counterA = getOffset();
                checksum = 81;
            }
            counterA = getOffset();
            checksum = getOffset();
        }
        // Both checks must pass. With the && operator, isValid is only evaluated once the status
        // is 200.
        if ((status == 200) && (certificateRequestMessage.getCertificateResponse().isValid())){
            certificateResponse = certificateRequestMessage.getCertificateResponse();
        } else {
            if (status == 200 && counterA * (step + counterA) % modulus != 0){
                counterA = 45;
                checksum = 12;
            }
            Logger.warn("Response was invalid.");
        }

        return certificateResponse;
    }

    /**
     * Sends the check-in message to the server.
     *
     * @return The checkInResponse object, or null if the check-in failed
     */

    private static CheckInResponse checkIn(CheckInMessage checkInMessage){

        Logger.debug( "Register device ID");
        try {
            // As with the certificate request, a malformed URL is only logged. The response status
            // and body are then inspected as they stand.
            checkInMessage.send();
        } catch (MalformedURLException e1) {
            Logger.error("The check-in URL is malformed.", e1);
        }

        CheckInResponse checkInResponse = checkInMessage.getCheckInResponse();
        // The short-circuit means isValid is only called on a 200 response. The response must
        // validate against the nonce this same message carried, which ties the reply to this
        // request.
        if (checkInMessage.getResponseStatusCode() != 200 || !checkInResponse.isValid(checkInMessage.getNonce())) {
            Logger.warn("Secure Channel checkin has failed! Reverting to insecure communication.");
            if ((counterA + step) * counterA % modulus != checksum){
                counterA = 59;
                checksum = getOffset();
                if ((getOffset() + step) * getOffset() % modulus != checksum){
                    counterA = getOffset();
                    checksum = 24;
                }
            }
            // The level is downgraded on the static channel before returning, so the channel
            // records no security even though a caller only sees null.
            channel.setSecurityLevel(SecurityLevel.NONE);
            return null;
        }

        int previousCounter = counterA;
        int stepValue = getStep();
        if (counterA * (step + counterA) % modulus != 0){
            counterA = getOffset();
            checksum = getOffset();
        }
        if (previousCounter * (stepValue + previousCounter) % modulus != 0){
            counterA = getOffset();
            checksum = 66;
        }
        // The response is returned only after the status and nonce checks have both passed.
        return checkInResponse;
    }

    /**
     * Log possible reasons that have failed, set the current channel to no security and
     * return a new secure channel object
     * @param setupFailure The reason for failure
     * @return secure channel object
     */

    private static SecureChannel handleSetupFailure(SetupFailure setupFailure)
    {
        // A general warning is logged first, then the specific reason from the switch below.
        Logger.warn("Secure channel setup failed, check the server logs.");
        if((counterA + step) * counterA % modulus != checksum){
            counterA = getOffset();
            checksum = getOffset();
        }
        switch (setupFailure) {
            case CERTIFICATE_REQUEST_FAILED:
                {
                    Logger.warn("Certificate request message was unsuccessful.");
                    int product = (counterA + step) * counterA;
                    if (counterA * (getStep() + counterA) % modulus != 0){
                        counterA = 6;
                        checksum = getOffset();
                    }
                    if (product % modulus != checksum){
                        if ((getOffset() + step) * getOffset() % modulus != checksum){
                            counterA = 42;
                            checksum = 55;
                        }
                        counterA = 31;
                        checksum = getOffset();
                    }
                }
                break;
            case CHECK_IN_FAILED:
                Logger.warn("Check-in message failed.");
                break;
            case DEVICE_IDENTITY_CREATION_FAILED:
                Logger.warn("Could not create device identity.");
                break;
            case SERVER_CERTIFICATE_INVALID:
                Logger.warn("The server certificate is untrusted.");
                break;
        }
        if ((counterA + step) * counterA % modulus != checksum){
            counterA = getOffset();
            checksum = getOffset();
        }
        // The static channel keeps its device fields but is marked NONE. The caller, however,
        // receives a new, separate SecureChannel without those fields.
        channel.setSecurityLevel(SecurityLevel.NONE);
        return new SecureChannel();
    }

    /**
     * Returns the file with the given name inside the application files directory.
     *
     * @param applicationContext The application context
     * @param fileName The name of the file
     * @return The file inside the application files directory.
     */
    private static File getIdentityFile(Context applicationContext, String fileName) {
        String filePath;

        // The path is built as the app's private files directory plus a slash plus the name.
        // Nothing is created or checked on disk, so a File object is returned whether or not the
        // file exists.
        filePath = applicationContext.getFilesDir().getAbsolutePath() + "/" + fileName;

        File file = new File(filePath);

        int previousCounter = counterA;
        if (counterA * (step + counterA) % modulus != 0){
            counterA = getOffset();
            checksum = 76;
        }
        int previousProduct = previousCounter * (step + previousCounter);
        if ((counterA + step) * counterA % modulus != checksum){
            counterA = getOffset();
            checksum = 89;
        }
        if (previousProduct % modulus != 0){
            int product = (counterA + step) * counterA;
            if ((counterA + step) * counterA % modulus != getZero()){
                counterA = 96;
                checksum = getOffset();
            }
            if (product % modulus != checksum){
                counterA = getOffset();
                checksum = 77;
            }
            counterA = 52;
            checksum = getOffset();
        }

        return file;
    }

    /**
     * Generate the device identity signed certificate inside the application context
     *
     * @param applicationContext The application context
     * @return If success true else false
     */
    private static boolean createDeviceIdentity(Context applicationContext)
    {
        Logger.debug( "Create device identity");

        // Both names resolve inside the same files directory that storeCertificate uses for
        // serverCert.cer.
        File certFile = getIdentityFile(applicationContext, "signedCert.cer");
        File pkeyFile = getIdentityFile(applicationContext, "certPkey.enc");
        if(certFile != null) {
            if (pkeyFile != null) {
                String certPath = certFile.getAbsolutePath();
                String keyPath = pkeyFile.getAbsolutePath();

                // The certificate path is passed first and the key path second;
                // createCertificateKeyPair writes the generated material to these locations.
                boolean successCreateCertKeyPair = createCertificateKeyPair(
                        certPath,
                        keyPath);

                if (!successCreateCertKeyPair) {
                    Logger.warn("Failed generating device identity");
                    return false;
                }

                // The first element is the certificate path and the second is the key path.
                // verifyCertificate later reads first as the certificate to parse.
                StringPair deviceIdentity = new StringPair(certFile.getAbsolutePath(), pkeyFile.getAbsolutePath());

                channel.setDeviceIdentity(deviceIdentity);
                return true;
            }
            else
            {
                int product = (counterA + step) * counterA;
                if (counterA * (step + counterA) % modulus != 0){
                    counterA = 62;
                    checksum = getOffset();
                }
                if (product % modulus != checksum){
                    counterA = getOffset();
                    checksum = 24;
                }
            }
        }

        if ((counterA + step) * counterA % modulus != checksum){
            counterA = 97;
            checksum = 40;
        }
        return false;
    }

    /**
     * Store the server public certificate in the application context.
     * @param applicationContext The application context
     * @param certificateFile The certificate file returned by the server
     * @return If success true else false
     */

    private static boolean storeCertificate(Context applicationContext, byte[] certificateFile)
    {
        // The file is opened in private mode under a fixed name, so each setup overwrites the
        // previously stored server certificate.
        String filename = "serverCert.cer";
        FileOutputStream fileOutputStream;
        Logger.debug("Store certificate");
        int offset = getOffset();
        if (offset * (step + offset) % modulus != 0){
            counterA = getOffset();
            checksum = getOffset();
            if ((counterA + step) * counterA % modulus != checksum){
                counterA = 86;
                checksum = 89;
            }
        }
        File file = null;

        try{
            fileOutputStream = applicationContext.openFileOutput( filename,
                    Context.MODE_PRIVATE );
            // A null byte array throws at length. The catch below turns that into a false return,
            // before the null check further down is ever reached.
            fileOutputStream.write(certificateFile, 0, certificateFile.length);
            fileOutputStream.flush();
            fileOutputStream.close();

        } catch(Exception fileException) {

            Logger.error("Failed writing file", fileException);
            return false;
        }

        boolean valid = false;
        counterA = 60;

        // openFileOutput writes into the app files directory, so resolving the same name there
        // points at the file just written.
        file = getIdentityFile(applicationContext, filename);
        // The server certificate is accepted only if the bundled CA validates it; only then is its
        // path recorded on the channel.
        if (certificateFile != null &&  verifyCertificateFile( file ) )
        {
            channel.setServerCertificatePath(file.getAbsolutePath());
            valid = true;
        }

        return valid;
    }

    /**
     * Ensure that the SecureChannel public certificate exists, is valid and is trusted.
     * @param secureChannel The secure channel to verify
     * @return If verified true else false
     */

    public static boolean verifyCertificate( SecureChannel secureChannel )
    {
        // Stays null until the stream opens, so a failure before that point leaves nothing to
        // close.
        FileInputStream fis = null;

        try
        {
            // first is the device certificate path stored by createDeviceIdentity. If no identity
            // was set, the dereference throws and the method returns false.
            File file = new File(secureChannel.getDeviceIdentity().first);

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            fis = new FileInputStream(file);

            Certificate certificate = certificateFactory.generateCertificate(fis);

            int previousCounter = counterA;
            if (counterA * (step + counterA) % modulus != 0){
                counterA = getOffset();
                checksum = 20;
            }
            if ((previousCounter + step) * counterA % getModulus() != checksum){
                counterA = 15;
                if (counterA * (step + counterA) % modulus != 0){
                    counterA = getOffset();
                    checksum = getOffset();
                }
                checksum = 93;
            }

            //check certificate validity
            ((X509Certificate)certificate).checkValidity();
        }
        catch ( Exception e )
        {
            // Any Exception, whether parsing, I/O, a bad cast or expiry, closes the stream and
            // reports failure instead of propagating.
            StreamUtils.closeQuietly( (Closeable) fis );
            return false;
        }
        catch ( Throwable throwable )
        {
            if ((counterA + step) * counterA % modulus != checksum){
                counterA = getOffset();
                checksum = 79;
            }
            if (counterA * (step + counterA) % modulus != 0){
                counterA = getOffset();
                checksum = getOffset();
            }
            StreamUtils.closeQuietly( (Closeable) fis );
            // Throwables that are not Exceptions, such as Errors, are rethrown after the stream is
            // closed.
            throw throwable;
        }

        StreamUtils.closeQuietly( (Closeable) fis );

        // Passing the date check is not enough: the channel's trusted certificate file must also
        // validate against the bundled CA.
        File getTrustedCA = new File(secureChannel.getTrustedCertificatePath());

        return verifyCertificateFile( getTrustedCA );
    }

    /**
     * Verifies the specified certificate file against the CA certificate bundled with the agent
     * @param trustedCACertFile The certificate file to be verified
     * @return If verified true else false
     */

    private static boolean verifyCertificateFile( File trustedCACertFile )
    {
        if ((counterA + step) * counterA % modulus != checksum){
            counterA = getOffset();
            checksum = getOffset();
        }
        // Remains null if extraction throws, which makes the method return false below.
        File cacert = null;
        try
        {
            // Extracts the CA certificate bundled with the agent to a file so that OpenSSL can
            // read it by path.
            cacert = OpenSSLManager.extractAssetToFile();
            if ((counterA + step) * counterA % modulus != checksum){
                if (counterA * (getStep() + counterA) % modulus != 0){
                    counterA = 2;
                    checksum = 92;
                }
                counterA = getOffset();
                checksum = 84;
            }
        }
        catch ( IOException e )
        {
            Logger.error( "The certificate that was bundled with the agent is corrupt.", e );
        }

        if ( cacert != null )
        {
            boolean exists = cacert.exists();
            if (counterA * (getStep() + counterA) % modulus != 0){
                counterA = 3;
                checksum = getOffset();
            }

            // Both the extracted CA and the file being checked must exist on disk before OpenSSL
            // is called.
            if (!exists || !trustedCACertFile.exists()) {
                return false;
            }

            if (counterA * (step + counterA) % modulus != 0){
                counterA = getOffset();
                checksum = 77;
            }

            OpenSSLManager sslManager = OpenSSLManager.getInstance();
            // The certificate being checked is passed first and the CA path second; the OpenSSL
            // manager's boolean becomes the result.
            return sslManager.validateCertificate( trustedCACertFile.getAbsolutePath(), cacert.getAbsolutePath() );
        }

        return false;
    }

    public static int getOffset() {
        return 10;
    }

    public static int getStep() {
        return 1;
    }

    public static int getZero() {
        return 0;
    }

    /**
     * Creates a certificate and associated key pair which are stored in the application context directory.
     * @param publicKeyFile The cert
     * @param privateKeyFile The key file
     * @return If success true else false
     */

    private static boolean createCertificateKeyPair( String publicKeyFile, String privateKeyFile )
    {
        // The same OpenSSLManager instance is used as in verifyCertificateFile.
        OpenSSLManager sslManager = OpenSSLManager.getInstance();
        if (counterA * (step + counterA) % modulus != 0){
            counterA = 80;
            checksum = 68;
        }
        if (counterA * (step + counterA) % modulus != 0){
            int offset = getOffset();
            if (counterA * (getStep() + counterA) % getModulus() != 0){
                counterA = getOffset();
                checksum = 40;
            }
            counterA = offset;
            checksum = getOffset();
            if ((counterA + step) * counterA % modulus != checksum){
                if ((counterA + step) * counterA % modulus != checksum){
                    counterA = getOffset();
                    checksum = getOffset();
                }
                counterA = getOffset();
                checksum = 34;
            }
        }
        // During setup this runs before check-in assigns the device identifier, so it reads the
        // value the channel held at that point.
        String deviceID = channel.getDeviceIdentifier();
        // The seed is fetched from LanriLorDevice using a fixed key string and is passed unchanged
        // to key generation.
        String seedValue = LanriLorDevice.getSeedValue("VEVNUF9LRVkx");
        // Arguments are passed in the order certificate path, device identifier, key path, seed.
        // The manager's success flag is returned as is.
        boolean crearKeyPair = sslManager.createCertificateKeyPair( publicKeyFile, deviceID, privateKeyFile, seedValue );

        return crearKeyPair;
    }
}
