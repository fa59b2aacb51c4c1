/*
 * Full-screen activity that finds a streaming service over Wi-Fi and plays its H.264 video. Once
 * the location permission question is settled, setup takes multicast and Wi-Fi locks and listens
 * for connectivity changes. onResume and those changes start the ServiceManager only while Wi-Fi
 * is associated. When the manager reports a service, onDataSetChanged builds a SimpleClient,
 * connects its first consumer to the VideoPlayer and starts a ConnectionWatcher on the first data.
 * A watcher timeout, a connectivity change or onPause tears down playback and discovery.
 */
package com.talbenia.wurfitevaluation.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbenia.wurfit.client.Client;
import com.talbenia.wurfit.client.Consumer;
import com.talbenia.wurfit.client.H264Consumer;
import com.talbenia.wurfit.client.SimpleClient;
import com.talbenia.wurfit.client.Version;
import com.talbenia.wurfitevaluation.shared.ConnectionWatcher;
import com.talbenia.wurfitevaluation.shared.Utils;
import com.talbenia.wurfitevaluation.shared.VideoPlayer;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ServiceManager.OnDataSetChangedListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 2;
    private ServiceManager mServiceManager = null;
    private WifiManager.MulticastLock mMulticastLock;
    private WifiManager.WifiLock mWifiLock;
    private BroadcastReceiver mWifiBroadcastReceiver;
    private View mLookingForServer;
    /**
     * Non-null while a client exists for a service. onDataSetChanged uses it to ignore further
     * services, and stopPlayback clears it.
     */
    private SimpleClient mClient = null;
    private TextView mWifiStatusTextView;
    private ConnectionWatcher mConnectionWatcher;
    private VideoPlayer mVideoPlayer;
    /**
     * True between onResume and onPause. The connectivity receiver checks it so that discovery is
     * not restarted while the activity is paused.
     */
    private boolean mResumed;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hideUI();

        mLookingForServer = findViewById(R.id.lookingForSeverLinearLayout);
        mWifiStatusTextView = findViewById(R.id.wifiStatusTextView);

        mVideoPlayer = new VideoPlayer();

        // Only the first line of the native version string appears in the badge text.
        ImageButton badge = Utils.createTalbeniaBadge(
                this,
                "This app was created by Talbenia ApS.\n" +
                "For more information see www.talbenia.com\n" +
                "Version: " + Version.get().split("\n")[0]);

        RelativeLayout.LayoutParams badgeParameters =
                new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        badgeParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        RelativeLayout layout = findViewById(R.id.activity_main);
        layout.addView(badge, badgeParameters);

        // The timeout posts its work to the UI thread, so teardown runs there whichever thread the
        // watcher calls from. It drops playback, restarts discovery and then stops the watcher, so
        // the next data callback finds the watcher idle and starts it again.
        mConnectionWatcher = new ConnectionWatcher(2, new ConnectionWatcher.ConnectionTimeoutListener() {
            @Override
            public void onTimeout() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayback();
                        stopServiceManager();
                        startServiceManager();
                        mConnectionWatcher.stop();
                    }
                });
            }
        });

        // setup runs now if coarse location is already granted, and otherwise after the permission
        // answer. The request is made only from API 21; below that, with the permission missing,
        // neither the request nor setup happens here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            }
        } else {
            setup();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults counts as a denial. A denial still leads to setup once the dialog
        // is acknowledged, so the permission is treated as optional.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                setup();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission Issue")
                        .setMessage("Optional permissions not granted.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                setup();
                            }
                        });
                Dialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * The multicast lock lets the Wi-Fi stack deliver multicast packets to the app, and the
     * high-performance lock keeps the radio active; onDestroy releases both. The receiver then
     * reacts to every connectivity broadcast.
     */
    void setup() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().
            getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wifiManager.createMulticastLock(TAG);
        mMulticastLock.acquire();

        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Wurf.it");
        mWifiLock.acquire();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mWifiBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive");
                // Any connectivity change resets everything: discovery, the watcher and playback.
                // Discovery restarts only if the activity is resumed and Wi-Fi is connected again.
                stopServiceManager();

                if (mConnectionWatcher.isRunning()) {
                    mConnectionWatcher.stop();
                }

                stopPlayback();
                // Because && short-circuits, the Wi-Fi status text is refreshed only while the
                // activity is resumed.
                if (mResumed && MainActivity.this.updateWifiState()) {
                    startServiceManager();
                }
            }
        };

        // onDestroy treats a non-null receiver as proof that setup ran, and unregisters it there.
        registerReceiver(mWifiBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        mResumed = true;
        // Discovery starts only when Wi-Fi is associated or fully connected. Otherwise the status
        // text shows why, and a later connectivity broadcast can start discovery.
        if (updateWifiState()) {
            startServiceManager();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Cleared before teardown so that a connectivity broadcast arriving while paused does not
        // restart discovery. The locks and the receiver stay in place until onDestroy.
        mResumed = false;

        if (mConnectionWatcher.isRunning()) {
            mConnectionWatcher.stop();
        }

        stopPlayback();
        stopServiceManager();
    }

    /**
     * Shows the searching view, stops the player if it runs, and stops and drops the client. This
     * leaves mClient null, so onDataSetChanged accepts the next service. Every step checks state
     * first, so repeated calls do nothing extra. The view change is posted to the UI thread so
     * that any thread can call this method.
     */
    private void stopPlayback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLookingForServer.setVisibility(View.VISIBLE);
            }
        });

        if (mVideoPlayer.isRunning()) {
            mVideoPlayer.stop();
        }

        if (mClient != null) {
            if (mClient.isRunning()) {
                mClient.stop();
            }
            mClient = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing to undo when setup() never ran.
        if (mWifiBroadcastReceiver == null) return;
        unregisterReceiver(mWifiBroadcastReceiver);
        // setup acquired both locks when it registered the receiver, so they exist whenever this
        // line is reached.
        mMulticastLock.release();
        mWifiLock.release();
    }

    /**
     * Returns true only when Wi-Fi is enabled and the supplicant state is ASSOCIATED or COMPLETED,
     * and updates the status text in every case. For example, enabled but SCANNING shows the
     * disconnected text and returns false.
     */
    private boolean updateWifiState() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            mWifiStatusTextView.setText(R.string.wifi_disabled);
            return false;

        } else {

            WifiInfo info = wifiManager.getConnectionInfo();

            if ((info.getSupplicantState() == SupplicantState.ASSOCIATED)
                    || info.getSupplicantState() == SupplicantState.COMPLETED) {
                mWifiStatusTextView.setText(getString(R.string.wifi_connected_to, info.getSSID()));

            } else {
                mWifiStatusTextView.setText(R.string.wifi_disconnected);
                return false;
            }

            return true;
        }
    }

    /**
     * Does nothing when a manager already exists, so repeated calls from onResume and the
     * connectivity receiver create at most one. A null build result or a start failure leaves the
     * field null, so a later call can retry.
     */
    private void startServiceManager() {
        Log.d(TAG, "start service manager " + Thread.currentThread().getId());

        if (mServiceManager == null) {
            try {

                // The discovery address can be overridden with the wurfit.discovery.address system
                // property.
                mServiceManager = ServiceManager.build(
                        System.getProperty("wurfit.discovery.address", "224.0.0.251"), 6969, "");
                if (mServiceManager == null){
                    return;
                }

                mServiceManager.start();
                mServiceManager.setOnDataSetChangedListener(this);

            } catch (Client.UnableToStartException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                mServiceManager = null;
            }
        }
    }

    /**
     * The null check makes repeated calls harmless. The view update is posted so that the method
     * works from any thread.
     */
    private void stopServiceManager() {
        Log.d(TAG, "stop service manager");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLookingForServer.setVisibility(View.VISIBLE);
            }
        });

        if (mServiceManager != null) {
            mServiceManager.stop();
            mServiceManager = null;
        }
    }

    /**
     * Sets up and starts a client from a JSON config object.
     * Returns the client if successful, otherwise null.
     *
     * @param config - JSON object with the client config
     *
     * @return The newly created SimpleClient object or null if the client could not be created.
     */
    private SimpleClient setupClient(JSONObject config) {

        // Config and start failures are only printed, and the caller gets null either way. If
        // build succeeds but start throws, the built client is dropped without being stopped.
        try {
            SimpleClient client = SimpleClient.build(config);
            Log.d(TAG, "Client built.");

            client.startInThread();
            Log.d(TAG, "Client started.");

            return client;

        } catch (Client.Factory.InvalidConfigException | Client.UnableToStartException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Re-applies the hidden system UI each time the window regains focus, for example after the
     * permission dialog closes.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideUI();
    }

    private void hideUI() {
        // Using 0 below API 19 leaves the OR below unaffected, so the other options still apply.
        @SuppressLint("InlinedApi")
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY :
                0;

        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | // Remove top status bar
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // Remove bottom soft nav bar
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                flag; // Immersive sticky mode only exists from API 19

        findViewById(R.id.activity_main).setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onDataSetChanged(boolean success, long serviceId) {
        // If there was an error finding the service we ignore it
        if (!success) return;

        // The id is resolved against the current manager. The service name is only logged, and its
        // config drives the client build below.
        Service service = mServiceManager.getService(serviceId);

        Log.d(TAG, "found " + service.name);

        if (mClient != null) {
            // We are already connected ignore this service for now
            // As we only support one connection for now.
            Log.d(TAG, "Already connected");
            return;
        }

        // A null result means build or start failed. mClient stays null, so a later service
        // notification can try again.
        mClient = setupClient(service.config);
        if (mClient == null) return;

        // Only the first consumer is used, and only when it is H.264; otherwise the client is
        // dropped, and the next service is tried.
        Consumer consumer = mClient.getConsumerAt(0);

        // A null consumer also fails this test. stopPlayback stops the client and nulls mClient,
        // which lets the next service be accepted.
        if (!(consumer instanceof H264Consumer)) {
            stopPlayback();
            return;
        }
        final H264Consumer h264Consumer = (H264Consumer) consumer;

        // The player starts once, with the width, height, SPS and PPS known at the first stream
        // change. Later changes are ignored while it runs.
        h264Consumer.setOnStreamChangedListener(new H264Consumer.OnStreamChangedListener() {
            @Override
            public void onStreamChanged() {
                if (mVideoPlayer.isRunning()) return;

                mVideoPlayer.start(h264Consumer.getWidth(), h264Consumer.getHeight(),
                        h264Consumer.getSPS(), h264Consumer.getPPS());

                final TextureView textureView = findViewById(R.id.textureView);

                // Builds a transform from the video's width and height and the display's real size
                // through fillScale. It is applied on the UI thread below.
                final Point size = com.talbenia.mediaplayer.Utils.getRealMetrics(MainActivity.this);
                final Matrix matrix = com.talbenia.mediaplayer.Utils.fillScale(
                        h264Consumer.getWidth(), h264Consumer.getHeight(), size.x, size.y
                ).toMatrix();

                // Posted so that the view changes run on the UI thread; showing the video also
                // hides the searching view.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textureView.setTransform(matrix);
                        mLookingForServer.setVisibility(View.GONE);
                    }
                });

                // A TextureView whose surface already exists does not report it again to a newly
                // set listener, so the player receives the surface directly. Otherwise it arrives
                // later through the listener.
                if (textureView.isAvailable()){
                    mVideoPlayer.onSurfaceTextureAvailable(
                            textureView.getSurfaceTexture(),
                            textureView.getWidth(),
                            textureView.getHeight());
                }

                textureView.setSurfaceTextureListener(mVideoPlayer);
            }
        });

        // The watcher starts on the first packet rather than when the client connects, so a
        // service that never sends data is never timed out by it.
        h264Consumer.setOnDataListener(new H264Consumer.OnDataListener() {
            @Override
            public void onData(long timeStamp, byte[] data) {

                if (!mConnectionWatcher.isRunning()) {
                    Log.d(TAG, "mConnectionWatcher.start");
                    mConnectionWatcher.start();
                }

                mConnectionWatcher.resetTimeout();
                mVideoPlayer.handleData(timeStamp,data);
            }
        });
    }
}
