package com.talbenia.wurfitevaluation.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.net.SocketException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application application = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        setWifi(SupplicantState.COMPLETED);
    }

    @After
    public void tearDown() {
        controller.pause();
    }

    void setWifi(SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Hall");
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    MainActivity launch(boolean permitted) {
        if (permitted) shadowOf(application).grantPermissions(LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static String wifiText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.wifiStatusTextView)).getText().toString();
    }

    static boolean panelShown(MainActivity activity) {
        return activity.findViewById(R.id.lookingForSeverLinearLayout).getVisibility() == View.VISIBLE;
    }

    /** Discovery holds the discovery port while it runs. */
    static boolean discovering() {
        try (DatagramSocket socket = new DatagramSocket(6969)) {
            return false;
        } catch (SocketException e) {
            return true;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageButton badge(MainActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.activity_main);
        return (ImageButton) layout.getChildAt(layout.getChildCount() - 1);
    }

    @Test
    public void launchShowsWifiStateInPanelAndBadgeAtBottomRight() {
        MainActivity activity = launch(true);

        assertEquals("Connected to \"Hall\"\nLooking for server…", wifiText(activity));
        assertTrue(panelShown(activity));
        int[] rules = ((RelativeLayout.LayoutParams) badge(activity).getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertTrue(discovering());
    }

    @Test
    public void badgeTapShowsCreatorWithFirstVersionLine() {
        badge(launch(true)).performClick();
        idle();

        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("This app was created by Talbenia ApS."));
        assertTrue(message, message.endsWith("\nVersion: 1.0.0"));
    }

    @Test
    public void grantedPermissionLeadsToSetup() {
        MainActivity activity = launch(false);
        assertEquals(LOCATION[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());

        activity.onRequestPermissionsResult(2, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(2, shadowOf(wifiManager).getActiveLockCount());
        assertFalse(shadowOf(application).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void deniedPermissionLeadsToSetupAfterDialogOk() {
        MainActivity activity = launch(false);
        activity.onRequestPermissionsResult(2, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Issue", shadowOf(dialog).getTitle().toString());
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(2, shadowOf(wifiManager).getActiveLockCount());
    }

    @Test
    public void wifiChangesResetDiscoveryWhichRunsOnlyWhileConnected() {
        MainActivity activity = launch(true);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        wifiManager.setWifiEnabled(false);
        application.sendBroadcast(change);
        idle();
        assertEquals("Wi-Fi is disabled", wifiText(activity));
        assertFalse(discovering());

        wifiManager.setWifiEnabled(true);
        setWifi(SupplicantState.DISCONNECTED);
        application.sendBroadcast(change);
        idle();
        assertEquals("Wi-Fi is disconnected", wifiText(activity));
        assertFalse(discovering());

        setWifi(SupplicantState.ASSOCIATED);
        application.sendBroadcast(change);
        idle();
        assertTrue(wifiText(activity).startsWith("Connected to \"Hall\""));
        assertTrue(discovering());
    }

    @Test
    public void pauseStopsDiscoveryAndResumeStartsItImmersive() {
        launch(true);
        controller.pause();
        assertFalse(discovering());

        controller.resume();
        assertTrue(discovering());
        int ui = controller.get().findViewById(R.id.activity_main).getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, ui & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }
}
