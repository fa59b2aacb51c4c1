package com.talbenia.wurfitevaluation.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app's start: Robolectric is its host, and this class does the host's part. It is no test;
 * `mvn test -Dtest=AppStart` runs it for -Dstart.seconds (30 by default) and prints the app's log
 * and, on each change, what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Hall");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextureView textureView = activity.findViewById(R.id.textureView);
        View panel = activity.findViewById(R.id.lookingForSeverLinearLayout);
        TextView wifiStatus = activity.findViewById(R.id.wifiStatusTextView);
        TextureView.SurfaceTextureListener surfaceGivenTo = null;
        String shown = "";
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 30);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The renderer's part: a TextureView never gets a surface of its own here.
            TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
            if (listener != null && listener != surfaceGivenTo) {
                listener.onSurfaceTextureAvailable(new SurfaceTexture(0), textureView.getWidth(), textureView.getHeight());
                surfaceGivenTo = listener;
            }
            String screen = "SCREEN Wi-Fi text: " + wifiStatus.getText().toString().replace('\n', ' ')
                    + " | panel: " + (panel.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + " | transform: " + textureView.getTransform(null).toShortString();
            if (!screen.equals(shown)) System.out.println(shown = screen);
            Thread.sleep(100);
        }
    }
}
