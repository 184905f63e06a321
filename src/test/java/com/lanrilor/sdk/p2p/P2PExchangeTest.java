/*
 * Exercises the peer-to-peer exchange with another app. A PULL_DATA broadcast carrying the
 * CommonIdChannel key and a peer's P2PService makes this app start its own P2PService with a
 * PUSH_DATA intent aimed at that peer when the app targets an SDK below Oreo. Under the default
 * target nothing is started. The provider at COMMON_ID returns null to a peer signed differently
 * or to a query naming another channel.
 */
package com.lanrilor.sdk.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import com.lanrilor.test.UidSignatures;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidSignatures.class)
public class P2PExchangeTest {
    private static final String PEER = "com.peer.app";
    private static final int PEER_UID = 10200;
    private static final String OWN_SIGNATURE = "0a0b0c0d";
    private static final Uri COMMON_ID = Uri.parse("content://com.lanrilor.workspace.p2p/AnalyticsCommonIDChannel");
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setPackage keeps the broadcast within this app; the service extra names the peer component
     * the push must go to.
     */
    private Intent peerPullsCommonId() {
        return new Intent("com.lanrilor.p2p.intent.action.PULL_DATA").setPackage(app.getPackageName())
                .putExtra("data_type", CommonIdChannel.getChannelKeyValue())
                .putExtra("service", new ComponentName(PEER, P2PService.class.getName()));
    }

    @Test
    public void aPeersPullRequestStartsThisAppsPushServiceTowardsThePeer() {
        // N_MR1 is below Oreo; the next test keeps the default target and expects no start.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N_MR1;
        UidSignatures.install(PEER, PEER_UID, OWN_SIGNATURE, OWN_SIGNATURE);
        app.sendBroadcast(peerPullsCommonId());
        // Lets the receiver handle the broadcast before started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, P2PService.class), push.getComponent());
        assertEquals("com.lanrilor.p2p.intent.action.PUSH_DATA", push.getAction());
        // The same name the provider tests pass as their selection.
        assertEquals("CommonIDChannel", push.getStringExtra("channel_id"));
        assertEquals(PEER, push.<ComponentName>getParcelableExtra("service").getPackageName());
    }

    @Test
    public void onOreoAndNewerAPeersV1PullRequestIsIgnored() {
        UidSignatures.install(PEER, PEER_UID, OWN_SIGNATURE, OWN_SIGNATURE);
        app.sendBroadcast(peerPullsCommonId());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theProviderRefusesAPeerSignedWithAnotherCertificate() {
        UidSignatures.install(PEER, PEER_UID, "0102030405", OWN_SIGNATURE);
        ShadowBinder.setCallingUid(PEER_UID);
        // The query names the expected channel, so the refusal comes from the certificate alone.
        assertNull(app.getContentResolver().query(COMMON_ID, new String[]{"2"}, "CommonIDChannel", null, null));
    }

    @Test
    public void theProviderRefusesAQueryWithAnotherChannelKey() {
        UidSignatures.install(PEER, PEER_UID, OWN_SIGNATURE, OWN_SIGNATURE);
        ShadowBinder.setCallingUid(PEER_UID);
        // The certificate matches here, so the null comes from the channel name alone.
        assertNull(app.getContentResolver().query(COMMON_ID, new String[]{"2"}, "CopyPasteChannel", null, null));
    }
}
