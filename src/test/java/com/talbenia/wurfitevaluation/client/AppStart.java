package com.talbenia.wurfitevaluation.client;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, no test: `mvn test -Dtest=AppStart#run` runs the app under Robolectric, its
 * host, for -Dstart.seconds (30 by default), printing its log and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends MainActivityTest {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        launch(true);
        TextureView textureView = activity.findViewById(R.id.textureView);
        TextureView.SurfaceTextureListener surfaceGivenTo = null;
        String shown = "";
        // Runs for start.seconds and polls every 100 ms.
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 30); System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Runs the work posted to the main thread.
            ShadowLooper.idleMainLooper();
            // The renderer's part: a TextureView never gets a surface of its own here.
            TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
            // Each new listener gets a surface once, as a real TextureView would give it.
            if (listener != null && listener != surfaceGivenTo) {
                listener.onSurfaceTextureAvailable(new SurfaceTexture(0), textureView.getWidth(), textureView.getHeight());
                surfaceGivenTo = listener;
            }
            String screen = "SCREEN Wi-Fi text: " + wifiText().replace('\n', ' ') + " | panel: " + (panelShown() ? "shown" : "hidden")
                    + " | transform: " + textureView.getTransform(null).toShortString();
            // Prints only when the screen changes.
            if (!screen.equals(shown)) System.out.println(shown = screen);
        }
    }
}
