/*
 * Robolectric tests of MainActivity: the Wi-Fi text and the panel, the location permission flow,
 * discovery starting and stopping with connectivity and the lifecycle, connecting to announced tcp
 * services, the playback transform, and ServiceManager used on its own. Whether discovery runs is
 * checked by trying to bind its port, 6969. Announcements are sent as datagrams to that port, with
 * a local ServerSocket standing in for the streaming server. launch(), wifiText() and panelShown()
 * are also used by a subclass that runs the app.
 */
package com.talbenia.wurfitevaluation.client;

import static com.talbenia.wurfit.client.SimpleClientTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.wifi.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.talbenia.mediaplayer.UtilsTest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.DataOutputStream;
import java.net.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION};

    final Application application = RuntimeEnvironment.getApplication();
    final WifiManager wifiManager = application.getSystemService(WifiManager.class);
    final Intent connectivityChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void tearDown() {
        // Pausing stops discovery, as pauseStopsDiscoveryAndResumeStartsItImmersive shows, so port
        // 6969 is free for the next test.
        if (activity != null && !activity.isDestroyed()) controller.pause();
    }

    void setWifi(SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID that the Wi-Fi text shows as "Hall".
        shadowOf(info).setSSID("Hall");
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    void launch(boolean permitted) {
        setWifi(SupplicantState.COMPLETED);
        if (permitted) shadowOf(application).grantPermissions(LOCATION);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    String wifiText() {
        return ((TextView) activity.findViewById(R.id.wifiStatusTextView)).getText().toString();
    }

    boolean panelShown() {
        return activity.findViewById(R.id.lookingForSeverLinearLayout).getVisibility() == View.VISIBLE;
    }

    /** Discovery holds the discovery port while it runs. */
    static boolean discovering() {
        // Binding succeeds only while nothing else holds the port.
        try (DatagramSocket socket = new DatagramSocket(6969)) {
            return false;
        } catch (SocketException e) {
            return true;
        }
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds, about 5 s, and the first round does not sleep. On timeout it returns
        // without failing, leaving the verdict to the caller's assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            if (i > 0) Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    static void sendDatagram(String text, int port) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // text.length() equals the byte count only for ASCII text.
            socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), port));
        }
    }

    /** Announces a tcp service on the server's port; returns the app's connection. */
    static Socket announce(long id, ServerSocket server) throws Exception {
        sendDatagram("{id: " + id + ", name: Hall, config: {receiver: {type: tcp, address: '127.0.0.1', port: "
                + server.getLocalPort() + "}, consumers: [{type: h264}]}}", 6969);
        // accept() gives up after 2 s with SocketTimeoutException, which is how
        // discoveryConnectsToFirstGoodServiceAndIgnoresOthers sees that no connection came.
        server.setSoTimeout(2000);
        return server.accept();
    }

    @Test
    public void launchShowsWifiStateInPanelAndBadgeAtBottomRight() {
        launch(true);
        assertEquals("Connected to \"Hall\"\nLooking for server…", wifiText());
        assertTrue(panelShown());
        ViewGroup layout = activity.findViewById(R.id.activity_main);
        // The badge is the layout's last child.
        View badge = layout.getChildAt(layout.getChildCount() - 1);
        int[] rules = ((RelativeLayout.LayoutParams) badge.getLayoutParams()).getRules();
        // RelativeLayout.TRUE is -1, so the AND gives -1 only when both rules are set; if one is 0
        // the result is 0.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT] & rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        badge.performClick();
        ShadowLooper.idleMainLooper();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The dialog text must have a fixed start and end with the version line.
        assertTrue(message, message.startsWith("This app was created by Talbenia ApS.") && message.endsWith("\nVersion: 1.0.0"));
    }

    @Test
    public void grantedOrDeniedPermissionLeadsToSetup() {
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            launch(false);
            assertEquals(LOCATION[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // The baseline is read after each launch, so locks left from the previous round do not
            // affect this one.
            int locks = shadowOf(wifiManager).getActiveLockCount();
            activity.onRequestPermissionsResult(2, LOCATION, new int[]{result});
            // A denial first shows a dialog and takes no locks; setup only runs after OK is
            // pressed.
            if (result != PackageManager.PERMISSION_GRANTED) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("Permission Issue", shadowOf(dialog).getTitle().toString());
                assertEquals(locks, shadowOf(wifiManager).getActiveLockCount());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
            }
            // Setup takes two Wi-Fi locks and registers one connectivity receiver, whichever
            // result was given.
            assertEquals(locks + 2, shadowOf(wifiManager).getActiveLockCount());
            assertEquals(1, shadowOf(application).getReceiversForIntent(connectivityChange).size());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void destroyBeforeSetupEndsCleanly() {
        launch(false);
        // Destroying before any permission result must not throw.
        controller.pause().stop().destroy();
    }

    /** Wi-Fi's state after a connectivity change, and whether discovery runs. */
    String afterChange() {
        application.sendBroadcast(connectivityChange);
        ShadowLooper.idleMainLooper();
        // For example, "Wi-Fi is disabled false": the Wi-Fi text, then whether discovery runs.
        return wifiText() + " " + discovering();
    }

    @Test
    public void wifiChangesResetDiscoveryWhichRunsOnlyWhileConnected() {
        launch(true);
        wifiManager.setWifiEnabled(false);
        assertEquals("Wi-Fi is disabled false", afterChange());
        wifiManager.setWifiEnabled(true);
        setWifi(SupplicantState.DISCONNECTED);
        assertEquals("Wi-Fi is disconnected false", afterChange());
        // ASSOCIATED already counts as connected.
        setWifi(SupplicantState.ASSOCIATED);
        assertEquals("Connected to \"Hall\"\nLooking for server… true", afterChange());
    }

    @Test
    public void pauseStopsDiscoveryAndResumeStartsItImmersive() {
        launch(true);
        controller.pause();
        // A connectivity change while paused must not restart discovery.
        afterChange();
        assertFalse(discovering());
        controller.resume();
        assertTrue(discovering());
        // Only these three flags are compared; other bits of the visibility are masked out.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(immersive, activity.findViewById(R.id.activity_main).getSystemUiVisibility() & immersive);
    }

    @Test
    public void discoveryConnectsToFirstGoodServiceAndIgnoresOthers() throws Exception {
        launch(true);
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
            // A config with no receiver is ignored, so the next service is still the first good
            // one.
            sendDatagram("{id: 1, name: Bad, config: {}}", 6969);
            announce(2, first).close();
            // Once connected, the app takes no further announcements, so nothing connects to the
            // second server.
            assertThrows(SocketTimeoutException.class, () -> announce(3, second));
        }
    }

    @Test
    public void streamPlaysFullScreenAndItsLossLeadsBackToDiscovery() throws Exception {
        launch(true);
        TextureView textureView = activity.findViewById(R.id.textureView);
        try (ServerSocket server = new ServerSocket(0)) {
            try (DataOutputStream out = new DataOutputStream(announce(1, server).getOutputStream())) {
                Thread.sleep(300);
                send(out, message(0, 0, hex(SPS + PPS + IDR)));
                idleUntil(() -> !panelShown());
                // The renderer's part under Robolectric. fillScale(320, 180, 320, 470) gives scale
                // max(1, 470/180) ≈ 2.61, so x grows by 2.61 and y by 180 × 2.61 / 470 = 1.
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
                send(out, message(0, 40000, hex(IDR)));
                // The 320x180 video filling the 320x470 screen: its width grows by 470 / 180 about the centre.
                UtilsTest.assertScale(470 / 180f, 320, textureView.getTransform(null));
                assertFalse(panelShown());
            }
            // Closing the stream brings the panel back.
            idleUntil(this::panelShown);
            assertTrue(panelShown());
            // After the loss, the app connects again when the same id is announced.
            announce(1, server).close();
        }
    }

    @Test
    public void announcementsReachListenerUntilStop() throws Exception {
        // The empty interface name means the default, and loopback is unicast, so a plain
        // DatagramSocket is used.
        ServiceManager manager = ServiceManager.build("127.0.0.1", 6971, "");
        manager.start();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        manager.setOnDataSetChangedListener((success, id) -> events.add(success + " " + id));

        sendDatagram("{id: 7, name: 'Hall A', config: {receiver: {}}}", 6971);
        assertEquals("true 7", events.poll(5, TimeUnit.SECONDS));
        assertEquals("Hall A {\"receiver\":{}}", manager.getService(7).name + " " + manager.getService(7).config);
        // No name, so parsing fails and the id is reported as 0.
        sendDatagram("{id: 8}", 6971);
        assertEquals("false 0", events.poll(5, TimeUnit.SECONDS));

        manager.stop();
        sendDatagram("{id: 9, name: B, config: {}}", 6971);
        // After stop() the thread is gone, so no event comes within 300 ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }
}
