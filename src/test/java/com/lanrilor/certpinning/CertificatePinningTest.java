/*
 * Robolectric tests of certificate pinning over real TLS on the loopback interface. Each test
 * records a pin, the hex of a certificate's public key, and a host in two in-memory lists that
 * ListPinDao serves to the pinning code. It then connects a PinningSocketFactory client through
 * PinningTrustManager2 to a local server presenting the chosen key. Results are read back from
 * PinningOverride. tearDown clears the enforcement flag and the SDK pinning flag and closes the
 * server.
 */
package com.lanrilor.certpinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import com.lanrilor.certpinning.repository.HostRecord;
import com.lanrilor.certpinning.repository.HostSelection;
import com.lanrilor.certpinning.repository.KeyRecord;
import com.lanrilor.certpinning.repository.PinDao;
import com.lanrilor.certpinning.repository.Selection2;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.SDKContextHolder;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertificatePinningTest {

    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Shared by pin and ListPinDao, so the lists the pinning code reads and writes are the ones
     * the tests inspect.
     */
    private final List<HostRecord> hosts = new ArrayList<>();
    private final List<KeyRecord> keys = new ArrayList<>();
    private final PinContext pinningContext = new PinContext();
    /**
     * Given to the trust manager in connect; the tests read its last trust result and verified pin
     * state.
     */
    private final PinningOverride settings = new PinningOverride(pinningContext, RuntimeEnvironment.getApplication());
    private SSLServerSocket server;

    @After
    public void tearDown() throws Exception {
        // Enforcement is static, so without this reset it would carry into later tests.
        PinningOverride.setEnforced(false);
        SDKContextHolder.getInstance().getCertificatePinning().setPinningActive(false);
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void serverWithThePinnedKeyIsConnectedAndItsCertificateStored() throws Exception {
        pin("pinned", "localhost");
        Socket socket = connect("pinned");
        assertTrue(socket.isConnected());
        assertEquals(Boolean.TRUE, settings.getVerifiedPinState());
        // The pin was recorded without a certificate, so a non-null one shows the server's
        // certificate was stored on the matching record.
        assertNotNull(keys.get(0).cert);
        socket.close();
    }

    @Test
    public void serverWithAnotherKeyIsRefusedWithPinningException() throws Exception {
        pin("pinned", "localhost");
        // With enforcement on, the mismatch is expected to end the connection with an error rather
        // than only record a result.
        PinningOverride.setEnforced(true);
        assertRefused("other");
    }

    @Test
    public void pinnedKeyOfAnotherHostIsRefused() throws Exception {
        // The key matches but is recorded for another host, while the trust manager is built for
        // localhost, so the connection must still be refused.
        pin("pinned", "other.example");
        PinningOverride.setEnforced(true);
        assertRefused("pinned");
    }

    @Test
    public void messageSocketFactoryChecksPinsWhenPinningIsOn() throws Exception {
        // Turns on the SDK-wide flag that, as this test expects, makes the message hand out a
        // pinning socket factory; tearDown turns it off.
        SDKContextHolder.getInstance().getCertificatePinning().setPinningActive(true);
        // openConnection makes no network call, so port 1 is never reached; the connection only
        // feeds getSSLSocketFactory.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:1/").openConnection();
        SSLSocketFactory factory = new HttpGetMessage("") {
            @Override
            public ServerAddress getServerAddress() {
                return ServerAddress.create("https://localhost:1/", true);
            }

            // Gives the test a way to call getSSLSocketFactory on the anonymous message and get
            // the factory it picks.
            SSLSocketFactory socketFactory() {
                return getSSLSocketFactory(connection);
            }
        }.socketFactory();
        assertTrue(factory instanceof PinningSocketFactory);
    }

    private void assertRefused(String alias) throws Exception {
        try {
            connect(alias).close();
            fail("connection went through");
        } catch (SSLException e) {
            // The pinning failure arrives as the cause of the SSLException; if the cause is
            // something else, the assertion message shows it.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SSLPinningCertificateException);
            // The refusal must already be recorded in the settings by the time the exception
            // reaches the caller.
            assertEquals(Boolean.FALSE, settings.getLastTrustResult());
        }
    }

    private static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The resource path is relative to this class's package. The file is Base64 text of a
        // PKCS#12 store holding the pinned and other entries.
        try (InputStream in = CertificatePinningTest.class.getResourceAsStream("pinning.p12.b64")) {
            store.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(in.readAllBytes())), PASSWORD);
        }
        return store;
    }

    private void pin(String alias, String host) throws Exception {
        settings.setPinningActive(true);
        X509Certificate cert = (X509Certificate) store().getCertificate(alias);
        // The pin is the whole encoded public key read as one unsigned number in upper-case hex,
        // not a hash of it.
        String pin = String.format("%40x", new BigInteger(1, cert.getPublicKey().getEncoded())).toUpperCase();
        hosts.add(new HostRecord(host));
        keys.add(new KeyRecord(-1, pin, null));
    }

    private Socket connect(String alias) throws Exception {
        KeyStore all = store();
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        // A new store holding just one entry makes the server present only that alias's key and
        // chain.
        one.setKeyEntry(alias, all.getKey(alias, PASSWORD), PASSWORD, all.getCertificateChain(alias));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(one, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, with a backlog of 1, bound to loopback. The socket is kept in
        // the field so tearDown can close it.
        server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Ten-second limits on accept and on read keep a failed test from hanging the server
        // thread.
        server.setSoTimeout(10000);
        new Thread(() -> {
            try (Socket s = server.accept()) {
                s.setSoTimeout(10000);
                // Reading drives the server side of the handshake. The thread ends on the first
                // byte, end of stream or any error, and ignores all of them.
                s.getInputStream().read();
            } catch (Exception ignored) {
            }
        }).start();
        // The trust manager is built for the host name localhost, with settings passed as both of
        // its last two arguments.
        PinningTrustManager2 trustManager = new PinningTrustManager2("localhost", pinningContext, settings, settings);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, new TrustManager[]{trustManager}, null);
        // The tests expect a refused pin to throw from this call, so the handshake and pin check
        // run while the socket is created.
        return new PinningSocketFactory(clientContext.getSocketFactory(), trustManager)
                .createSocket(server.getInetAddress(), server.getLocalPort());
    }

    /** The app's context with pins of one host in memory: the app's own PinDao needs an unlocked crypto store. */
    private class PinContext extends ContextWrapper implements SSLPinningContext {
        PinContext() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public PinDao getPinDao() {
            // A fresh DAO on each call still sees the same data, because all state lives in the
            // outer test's lists.
            return new ListPinDao();
        }

        @Override
        public String getTrustServiceUrl() {
            return null;
        }
    }


    private class ListPinDao implements PinDao {
        @Override
        public void clear() {
            hosts.clear();
            keys.clear();
        }

        @Override
        public long insertKey(KeyRecord key) {
            keys.add(key);
            // The new list size serves as the row id, so ids start at 1.
            return keys.size();
        }

        @Override
        public long insertHost(HostRecord hostRecord) {
            hosts.add(hostRecord);
            return hosts.size();
        }

        @Override
        public List<KeyRecord> queryKeys(Selection2 selection) {
            List<KeyRecord> found = new ArrayList<>();
            for (KeyRecord key : keys) {
                // Only a where clause starting with key filters, and then by its first argument;
                // any other selection returns every key.
                if (!selection.whereClause().startsWith("key") || key.key.equals(selection.whereArgs()[0])) {
                    found.add(key);
                }
            }
            return found;
        }

        @Override
        public List<HostRecord> queryHosts(HostSelection selection) {
            // The selection is ignored and the live list is returned, so every recorded host comes
            // back.
            return hosts;
        }

        @Override
        public int updateKey(KeyRecord key) {
            // Records are not copied, so a caller that changed a record it queried has already
            // changed the list entry. This only reports one row when that record is present.
            return keys.contains(key) ? 1 : 0;
        }

        @Override
        public List<HostRecord> queryAllHosts() {
            return hosts;
        }
    }
}
