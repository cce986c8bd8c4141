/*
 * Drives one flashlight screen that lights the camera LED, a full-screen layout, or both, with a
 * strobe cycle and a turn-off countdown. onCreate binds the views and restores the saved menu and
 * launch-count state from PreferenceHelper. startFlashlight then opens the camera through one of
 * three paths chosen by SDK level: CameraManager torch mode on API 23+, a camera2 capture session
 * on API 21–22, and the legacy Camera with a preview SurfaceView below that. The on/off state
 * lives in the volatile flashOff flag, which the light helpers set and the buttons, countdown,
 * StrobeRunnable updates and lifecycle callbacks read. onStop, onBackPressed and onDestroy release
 * whichever camera handle was opened, and onStop holds a partial wake lock while the light stays
 * on.
 */
package comm.Lamp.light;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import comm.Lamp.light.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Legacy camera handle, opened only by initCamera below API 21 and set back to null whenever
     * it is released; StrobeRunnable receives it at creation and again through setCamera each time
     * a strobe starts.
     */
    public static Camera camera = null;
    /**
     * Camera2 request builder created in CameraDeviceCallback.onOpened; every torch change on API
     * 21–22 sets FLASH_MODE on it and submits one capture through captureSession.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Texture backing the only output surface of the capture session; closeCamera releases it
     * after closing the session.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Open device on the API 21–22 path; it stays null on API 23+, where the torch goes through
     * CameraManager instead, and closeCamera nulls it again.
     */
    private CameraDevice cameraDevice;
    /**
     * First id from getCameraIdList, used with setTorchMode on API 23+; openFlashCamera uses a
     * local id of the same name, so on API 21–22 this field stays unset.
     */
    private String cameraId;
    /**
     * Set in CaptureSessionCallback.onConfigured; until then every camera2 torch request is
     * skipped by its null check, and the session turns the torch on itself once ready if the light
     * is meant to be on.
     */
    private CameraCaptureSession captureSession;

    /**
     * offButton is visible while the light is off and a tap on it turns the light on; onButton is
     * visible while lit and a tap on it turns the light off.
     */
    private ImageView offButton;
    private ImageView onButton;
    private ImageView onBackground;
    private ImageView offBackground;

    private RelativeLayout strobeHolder;
    private ImageView strobeActiveIcon;
    private ImageView strobeDisabledIcon;
    private TextView strobeModeText;

    private ImageView stopwatchActiveIcon;
    private ImageView stopwatchInactiveIcon;
    private TextView stopwatchText;
    private RelativeLayout stopWatchLayout;

    /**
     * The source selector icons come in green/red pairs, with green marking the current source;
     * screenLightLayout is the full-screen surface used as the screen light, and screenLightBlack
     * is only handed to StrobeRunnable.
     */
    private ImageView ledLightGreen, ledLightRed, screenLightGreen, screenLightRed, screenColor, screenLightLayout, screenLightBlack, duoLightRed, duoLightGreen;

    private CameraManager cameraManager;

    private RelativeLayout optionsLayout;
    private RelativeLayout menuButtonLayout;

    private ImageView menuGreenIcon, menuIcon;

    /**
     * Mirrors the KEY_MENU_STATE preference, which each menu tap writes and
     * restoreOptionsVisibility reads back.
     */
    private boolean optionsVisible = false;

    /**
     * FLASHLIGHT for steady light, STROBE while strobe level 1–3 is selected; the on, off and
     * countdown handlers branch on it.
     */
    private FlashMode mode = FlashMode.FLASHLIGHT;
    private LightSource lightSource = LightSource.LED;

    /**
     * Seconds left on the turn-off countdown, or the preset picked while the light is off;
     * CountdownTask decrements it once per second, and showOffState resets it to 0 if a countdown
     * was running.
     */
    public static int countdownSeconds = 0;
    CountdownTask countdownTask;
    /**
     * True from startCountdownTimer until CountdownTask cancels the timer on reaching 0 or on
     * finding the light off; onStop uses it to size the wake lock.
     */
    boolean countdownRunning;

    /**
     * Launch count persisted under KEY_VIEW_COUNTER; values from 3 to 999 make an on-button tap
     * show the rate dialog, and showRateDialog pins it at 1000 so no further dialogs follow.
     */
    int viewCounter;

    PowerManager powerManager;
    /**
     * Partial wake lock acquired in onStop while the light stays on and released in onResume;
     * below API 21 initCamera creates it without acquiring it.
     */
    PowerManager.WakeLock wakeLock;
    Camera.Parameters cameraParameters;

    private SurfaceHolder surfaceHolder;
    /**
     * Flash modes reported by the legacy camera, null on API 21+ or when the query failed; every
     * legacy torch path checks it before choosing TORCH or ON.
     */
    private List<String> supportedFlashModes;

    /**
     * Request code for the CAMERA permission request; it has to be a compile-time constant because
     * onRequestPermissionsResult uses it as a switch case label.
     */
    private final int permissionRequestCode = 1234567;

    StrobeRunnable strobeRunnable;

    /**
     * Strobe level 0–3 stepped by the strobe button, with 0 meaning steady light; strobeOnTime and
     * strobeOffTime hold the timings of the current level and are copied into StrobeRunnable.
     */
    int strobeMode = 0;
    int strobeOnTime = 600;
    int strobeOffTime = 150;

    /**
     * Central on/off flag: the light helpers set it, and the buttons, the countdown,
     * StrobeRunnable through setFlashOn(!flashOff) and the lifecycle callbacks read it; volatile
     * makes each write visible to any other thread that reads it.
     */
    volatile boolean flashOff;
    /**
     * hasFlash is filled by openFlashCamera or hasFlashMode; hasFlashFeature comes from the
     * package manager in onCreate and decides whether initCamera runs at all.
     */
    boolean hasFlash = true;
    boolean hasFlashFeature = true;

    AdView adView;
    /**
     * Keeps onResume from loading a second ad; it is cleared whenever the ad view is destroyed in
     * onStop or onDestroy.
     */
    boolean adRequested;

    public boolean adsEnabled = false;

    /**
     * True between onStop and onResume; turnOffFlash then also releases the camera, so it is not
     * held while the activity is hidden.
     */
    boolean inBackground;

    /**
     * Shows kind of Rate dialog
     */
    private void showRateDialog() {
        // Setting the counter to 1000 both in memory and in preferences takes it out of the 3–999
        // window the on button checks, so the dialog is not offered again whichever button is
        // pressed.
        viewCounter = 1000;
        PreferenceHelper.put(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_VIEW_COUNTER", 1000);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.rate_content));
        builder.setTitle(getResources().getString(R.string.rate_title));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.stars);
        builder.setNeutralButton(getResources().getString(R.string.rate_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Records that the neutral button was chosen; nothing in this class reads
                        // KEY_APP_RATE_SELECTED_BUTTON back.
                        PreferenceHelper.put(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_APP_RATE_SELECTED_BUTTON", "NEUTRAL");
                        dialog.dismiss();
                        sendEvent("No,Thanks", "CustomRate", "CustomRate");
                    }
                });
        // The positive slot carries the dislike label and the negative slot the five-star label,
        // so the listener classes, not the slot names, tell which action each button runs.
        builder.setPositiveButton(getResources().getString(R.string.rate_dislike), new DislikeFeedbackListener());
        builder.setNegativeButton(getResources().getString(R.string.rate_5stars), new RateFiveStarsListener());

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Listener to perform "Dislike it" button on rate dialog
     */
    class DislikeFeedbackListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The mailto intent with a subject and an empty body is wrapped in a chooser; if no
            // activity can take it, the exception is swallowed and the dialog still closes.
            sendEvent("DislikeIt", "CustomRate", "CustomRate");
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO); //only email apps should handle this
            String emailTo = "feedback@mail.example";
            String emailSubject = "Feedback on " + "Flashlight galaxy flashlight";
            String emailText = "";
            emailIntent.setData(Uri.parse("mailto:" + emailTo));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);

            try {
                startActivity(Intent.createChooser(emailIntent, MyActivity.this.getApplicationContext().getResources().getString(R.string.rate_dislike_thanks)));
            } catch (ActivityNotFoundException e) {
            }

            dialog.cancel();
        }
    }

    /**
     * Opens Google Play page of the app
     */
    class RateFiveStarsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            sendEvent("RateIt5Stars", "CustomRate", "CustomRate");
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The store page address is built from the running package name, and the dialog is
            // cancelled once the activity has been started.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
            startActivity(intent);
            dialog.cancel();
        }
    }

    /**
     * Formats seconds for the stopwatch label: 0 gives '00s', under 60 gives seconds, and 60 or
     * more gives whole minutes by integer division, so 125 shows as '2m'.
     */
    private void updateTimerText(int value) {
        if (value == 0) {
            stopwatchText.setText("00s");
        } else {
            if (value < 60) {
                stopwatchText.setText(value + "s");
            } else {
                stopwatchText.setText(value / 60 + "m");
            }

        }

    }

    /**
     * Exactly one selector icon is green in each case: the chosen source shows green and the other
     * two show red, and only the red icons have click listeners, so only unselected sources can be
     * tapped.
     */
    private void updateLightSourceViews(LightSource lightSource) {
        switch (lightSource) {
            case LED:
                ledLightGreen.setVisibility(View.VISIBLE);
                ledLightRed.setVisibility(View.INVISIBLE);
                screenLightGreen.setVisibility(View.INVISIBLE);
                screenLightRed.setVisibility(View.VISIBLE);
                duoLightRed.setVisibility(View.VISIBLE);
                duoLightGreen.setVisibility(View.INVISIBLE);
                break;
            case SCREEN:
                ledLightGreen.setVisibility(View.INVISIBLE);
                ledLightRed.setVisibility(View.VISIBLE);
                screenLightGreen.setVisibility(View.VISIBLE);
                screenLightRed.setVisibility(View.INVISIBLE);
                duoLightRed.setVisibility(View.VISIBLE);
                duoLightGreen.setVisibility(View.INVISIBLE);
                break;
            case SCREEN_AND_LED:
                ledLightGreen.setVisibility(View.INVISIBLE);
                ledLightRed.setVisibility(View.VISIBLE);
                screenLightGreen.setVisibility(View.INVISIBLE);
                screenLightRed.setVisibility(View.VISIBLE);
                duoLightRed.setVisibility(View.INVISIBLE);
                duoLightGreen.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Turns on advertising id collection on the app tracker at each call, then sends a screen view
     * hit named by the caller.
     */
    private void sendScreenView(String name) {
        Tracker t = ((Analytics) getApplication()).getTracker(
                Analytics.TrackerType.APP_TRACKER);

        t.enableAdvertisingIdCollection(true);

        t.setScreenName(name);

        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * The message argument becomes the event action and the action argument becomes the label, so
     * callers pass message, category and label in that order.
     */
    private void sendEvent(String message, String category, String action) {
        Tracker t = ((Analytics) getApplication()).getTracker(Analytics.TrackerType.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(message)
                .setLabel(action)
                .build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Runs before any listener is set, so the on button's rate-dialog check already sees this
        // launch counted.
        incrementViewCounter();

        offButton = findViewById(R.id.off);
        onButton = findViewById(R.id.on);
        onBackground = findViewById(R.id.on_bg);
        offBackground = findViewById(R.id.off_bg);

        strobeHolder = findViewById(R.id.strobe_holder);
        strobeActiveIcon = findViewById(R.id.strobe_active);
        strobeDisabledIcon = findViewById(R.id.strobe_disabled);

        strobeModeText = findViewById(R.id.tv_strobe_mode);

        stopwatchActiveIcon = findViewById(R.id.iv_stopwatch_active);
        stopwatchInactiveIcon = findViewById(R.id.iv_stopwatch_not_active);
        stopwatchText = findViewById(R.id.tv_stopwatch);
        stopWatchLayout = findViewById(R.id.stopWatchLayout);

        ledLightGreen = findViewById(R.id.led_light_green);
        ledLightRed = findViewById(R.id.led_light_red);
        screenLightGreen = findViewById(R.id.screen_light_green);
        screenLightRed = findViewById(R.id.screen_light_red);
        screenColor = findViewById(R.id.screen_color);
        screenLightLayout = findViewById(R.id.screen_light_layout);
        screenLightBlack = findViewById(R.id.screen_light_black);
        duoLightRed = findViewById(R.id.duo_light_red);
        duoLightGreen = findViewById(R.id.duo_light_green);

        optionsLayout = findViewById(R.id.rl_options);
        menuButtonLayout = findViewById(R.id.rl_menuButtonLayout);

        menuGreenIcon = findViewById(R.id.iv_menu_green);
        menuIcon = findViewById(R.id.iv_menu);

        // All views must be bound before this, because updateLightSourceViews and the listener
        // setup dereference them directly.
        updateLightSourceViews(lightSource); // LED light source by default
        setLightSourceListeners();

        restoreOptionsVisibility();

        // Set up stopwatch button listener
        setupStopwatchListener();

        try {
            // If the query throws, hasFlashFeature keeps its default of true.
            hasFlashFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH); //check whether device has flash feature
        } catch (Exception e) {
        }

        if (hasFlashFeature) {
            // Runtime permission is asked for here only on API 22; other levels go straight to
            // startFlashlight, and on API 22 the flashlight starts from onRequestPermissionsResult
            // once access is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                requestCameraPermission();
            } else {
                startFlashlight();
            }
        } else {
            // Without a flash the LED is never opened: the menu with the source selector is hidden
            // and the screen becomes the light. showNoLedWarning returns true when the warning was
            // seen before, so the screen lights at once; on the first run the dialog's OK button
            // lights it instead.
            startFlashlight();
            menuButtonLayout.setVisibility(View.GONE);
            lightSource = LightSource.SCREEN;

            if (showNoLedWarning()) {
                showOnState();
            }
        }


        try {
            // The launchedWidget extra only feeds an analytics event; it does not change start-up
            // behaviour.
            boolean isLaunchedFromWidget = getIntent().getBooleanExtra("launchedWidget", false);
            if (isLaunchedFromWidget) {
                sendEvent("Widget click", "Widget", "Widget");
            }
        } catch (Exception e) {
            sendEvent("Error while read the intent", "Widget", "Widget");
        }

        sendScreenView("GALAXY Flashlight");

    }

    /**
     * Shows the dialog only while NO_LED_LIGHT_WARNING_SHOWN is false, and the flag is saved only
     * when OK is pressed, so closing the dialog another way shows it again on the next launch.
     */
    private boolean showNoLedWarning() {
        boolean isShown = PreferenceHelper.get(getApplicationContext(), "GALAXY_FLASHLIGHT", "NO_LED_LIGHT_WARNING_SHOWN", false);

        if (!isShown) {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage(getResources().getString(R.string.no_led_msg))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showOnState();
                            PreferenceHelper.put(getApplicationContext(), "GALAXY_FLASHLIGHT", "NO_LED_LIGHT_WARNING_SHOWN", true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        return isShown;
    }

    private void requestCameraPermission() {
        // If CAMERA is already granted the flashlight starts now; otherwise it starts later from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    permissionRequestCode);
        } else {
            startFlashlight();
        }
    }

    /**
     * Requests camera options and sets listeners to buttons
     */
    private void startFlashlight() {
        // Listeners are set first, so the buttons work even without a flash, when initCamera is
        // skipped. StrobeRunnable is then built with whatever camera handle exists at this moment,
        // possibly null. On API 21–22 the builder and session may still be null because the device
        // opens asynchronously; onConfigured hands them over when the session is ready.
        setupButtonListeners();
        if (hasFlashFeature) {
            initCamera();
        }
        strobeRunnable = StrobeRunnable.create(camera, usesCamera2(), lightSource, screenLightLayout, screenLightBlack, this);

        if (usesCamera2()) {
            strobeRunnable.setCaptureRequestBuilder(captureRequestBuilder);
            strobeRunnable.setCaptureSession(captureSession);
        }
        // Only devices with a flash start lit: the on button is shown and the torch is set after
        // the current UI work, because the empty doInBackground means onPostExecute simply runs
        // later on the UI thread.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            offButton.setVisibility(View.INVISIBLE);
            onButton.setVisibility(View.VISIBLE);

            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... unused) {
                    return null;
                }

                protected void onPostExecute(Void unused) {
                    super.onPostExecute(unused);
                    try {
                        flashOff = false;
                        mode = FlashMode.FLASHLIGHT;

                        if (usesCamera2()) {
                            // On API 23+ cameraDevice is never set, so this calls initCamera
                            // again, which re-enables the torch through CameraManager. On API
                            // 21–22 the torch is set here only if the session already exists;
                            // otherwise onConfigured sets it.
                            if (cameraDevice == null) {
                                initCamera();
                            }
                            if (captureRequestBuilder != null && captureSession != null) {
                                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                captureSession.capture(captureRequestBuilder.build(), null, null);
                            }
                        } else {
                            if (camera == null) {
                                Log.d("MainActivityDebug", "WARNING! cam == null at first launch");
                                initCamera();
                            }
                            // Legacy mode choice: TORCH if supported, else ON if supported, else
                            // TORCH anyway; any exception, such as one from a still-null camera,
                            // is swallowed.
                            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            } else {
                                if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                } else {
                                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                }
                            }
                            camera.setParameters(cameraParameters);
                        }
                    } catch (Exception e) {
                    }
                }
            }.execute();

        }
    }

    private void setupButtonListeners() {
        // Off button
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keep-screen-on is set on both buttons so the screen stays awake while this view
                // is shown, whichever button is visible.
                onButton.setKeepScreenOn(true);
                offButton.setKeepScreenOn(true);
                // Steady mode lights the source and tells any running strobe to stop. Strobe mode
                // reuses or builds StrobeRunnable, refreshes its camera handles and source, copies
                // the current timings, and starts it on a new thread on each tap.
                if (mode == FlashMode.FLASHLIGHT) {
                    showOnState();
                    if (strobeRunnable != null) {
                        strobeRunnable.stopRequested = true;
                    }
                } else {
                    showOnState();
                    if (strobeRunnable == null) {
                        strobeRunnable = StrobeRunnable.create(camera, usesCamera2(), lightSource, screenLightLayout, screenLightBlack, MyActivity.this);
                        strobeRunnable.setCaptureRequestBuilder(captureRequestBuilder);
                        strobeRunnable.setCaptureSession(captureSession);
                    } else {
                        strobeRunnable.setCamera(camera);
                        strobeRunnable.setCaptureRequestBuilder(captureRequestBuilder);
                        strobeRunnable.setCaptureSession(captureSession);
                        strobeRunnable.setLightSource(lightSource);
                    }
                    strobeRunnable.stopped = false;
                    strobeRunnable.onTime = strobeOnTime;
                    strobeRunnable.offTime = strobeOffTime;
                    new Thread(strobeRunnable).start();
                }

                // A preset picked while the light was off starts counting as soon as the light
                // goes on.
                if (countdownSeconds > 0) {
                    startCountdown();
                }
            }
        });

        // On button
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancels any pending countdown turn-off so it cannot fire after this manual
                // switch-off.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                if (viewCounter > 2 && viewCounter < 1000) {
                    showRateDialog();
                }

                if (mode == FlashMode.FLASHLIGHT) {
                    showOffState();
                    if (strobeRunnable != null) {
                        // showOffState always ends in hideScreenLight, so flashOff is true here
                        // and the strobe is told that the light is off.
                        strobeRunnable.setFlashOn(!flashOff);
                    }
                } else {
                    showOffState();
                    strobeRunnable.setFlashOn(!flashOff);
                }
            }
        });


        // Strobe button
        strobeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves one level along 0→1→2→3→0: level 1 uses 600/150 on/off, level 2
                // 350/200, level 3 160/160, and the step back to 0 restores steady light. Only the
                // 0→1 step starts a strobe thread, and only if the light is on; levels 2 and 3
                // just retune the existing StrobeRunnable.
                if (strobeMode == 0) {
                    sendScreenView("Strobe 1");
                    strobeMode = 1;
                    mode = FlashMode.STROBE;
                    strobeOnTime = 600;
                    strobeOffTime = 150;
                    strobeDisabledIcon.setVisibility(View.INVISIBLE);
                    strobeActiveIcon.setVisibility(View.VISIBLE);
                    strobeModeText.setText(String.valueOf(strobeMode));
                    if (!flashOff) {
                        showOnState();
                        if (strobeRunnable == null) {
                            strobeRunnable = StrobeRunnable.create(camera, usesCamera2(), lightSource, screenLightLayout, screenLightBlack, MyActivity.this);
                            strobeRunnable.setCaptureRequestBuilder(captureRequestBuilder);
                            strobeRunnable.setCaptureSession(captureSession);
                        } else {
                            strobeRunnable.setCamera(camera);
                            strobeRunnable.setCaptureSession(captureSession);
                            strobeRunnable.setCaptureRequestBuilder(captureRequestBuilder);
                            strobeRunnable.setLightSource(lightSource);
                        }
                        strobeRunnable.stopped = false;
                        strobeRunnable.onTime = strobeOnTime;
                        strobeRunnable.offTime = strobeOffTime;
                        new Thread(strobeRunnable).start();
                    }
                } else if (strobeMode == 1) {
                    sendScreenView("Strobe 2");
                    strobeMode = 2;
                    strobeModeText.setText(String.valueOf(strobeMode));
                    strobeOnTime = 350;
                    strobeOffTime = 200;
                    // Writes the new timings straight into the runnable's fields instead of
                    // restarting it.
                    strobeRunnable.onTime = strobeOnTime;
                    strobeRunnable.offTime = strobeOffTime;
                } else if (strobeMode == 2) {
                    sendScreenView("Strobe 3");
                    strobeMode = 3;
                    strobeModeText.setText(String.valueOf(strobeMode));
                    strobeOnTime = 160;
                    strobeOffTime = 160;
                    strobeRunnable.onTime = strobeOnTime;
                    strobeRunnable.offTime = strobeOffTime;
                } else if (strobeMode == 3) {
                    sendScreenView("Flashlight (After Strobe)");
                    strobeMode = 0;
                    strobeModeText.setText("Off");
                    strobeDisabledIcon.setVisibility(View.VISIBLE);
                    strobeActiveIcon.setVisibility(View.INVISIBLE);
                    mode = FlashMode.FLASHLIGHT;
                    // Returning to steady light passes the current on state to the runnable and
                    // relights the source if the light was on.
                    strobeRunnable.setFlashOn(!flashOff);
                    if (!flashOff) {
                        showOnState();
                    }
                }
            }
        });
    }

    private void showOnState() {

        // The green menu icon and the on background mark the lit state; the source branch then
        // lights the LED, the screen, or both. Ads are hidden only for the screen-only source.
        menuGreenIcon.setVisibility(View.VISIBLE);
        menuIcon.setVisibility(View.INVISIBLE);
        offButton.setVisibility(View.INVISIBLE);
        onButton.setVisibility(View.VISIBLE);
        offBackground.setVisibility(View.INVISIBLE);
        onBackground.setVisibility(View.VISIBLE);

        if (lightSource == LightSource.LED) {
            turnOnFlash();
        } else if (lightSource == LightSource.SCREEN) {
            showScreenLight();
            if (adView != null) {
                adView.setVisibility(View.INVISIBLE);
            }
        } else {
            turnOnFlash();
            showScreenLight();
        }
    }

    /**
     * Sets flashOff to false itself, so screen-only lighting counts as on for the countdown,
     * strobe and lifecycle code.
     */
    public void showScreenLight() {
        screenLightLayout.setVisibility(View.VISIBLE);
        offButton.setVisibility(View.INVISIBLE);
        onButton.setVisibility(View.VISIBLE);
        flashOff = false;
    }

    public void turnOnFlash() {
        // All the work is in onPreExecute, which AsyncTask runs synchronously on the calling
        // thread before execute returns, so the torch is set on the UI thread; doInBackground does
        // nothing.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... unused) {
                return null;
            }

            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    flashOff = false;
                    if (usesCamera2()) {
                        // API 23+ calls setTorchMode on the stored camera id, first fetching the
                        // manager and the first listed id if either is missing. API 21–22 sends a
                        // TORCH capture if the session is ready. Below 21 the legacy flash mode is
                        // set.
                        if (isMarshmallowOrLater()) {
                            if (cameraManager != null && cameraId != null && !cameraId.equals("")) {
                                cameraManager.setTorchMode(cameraId, true);
                            } else {
                                cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

                                try {
                                    cameraId = cameraManager.getCameraIdList()[0];
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    cameraManager.setTorchMode(cameraId, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (cameraDevice == null) {
                                initCamera();
                            }
                            if (captureRequestBuilder != null && captureSession != null) {
                                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                captureSession.capture(captureRequestBuilder.build(), null, null);
                            }
                        }
                    } else {
                        if (camera == null) {
                            initCamera();
                        }
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            } else {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            }
                        }

                        camera.setParameters(cameraParameters);
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Resets the stopwatch label and icon even when no countdown ran; a running countdown also has
     * its seconds zeroed, so CountdownTask stops on its next tick.
     */
    private void showOffState() {
        menuGreenIcon.setVisibility(View.INVISIBLE);
        menuIcon.setVisibility(View.VISIBLE);
        onButton.setVisibility(View.INVISIBLE);
        offButton.setVisibility(View.VISIBLE);
        offBackground.setVisibility(View.VISIBLE);
        onBackground.setVisibility(View.INVISIBLE);
        updateTimerText(0);
        setStopwatchVisible(false);
        if (countdownRunning) {
            updateTimerText(0);
            countdownSeconds = 0;
        }

        // Every branch ends in hideScreenLight, which sets flashOff to true and swaps the buttons;
        // ads come back only for the screen-only source.
        if (lightSource == LightSource.LED) {
            turnOffFlash();
            // The screen may still be lit from a source chosen before the LED.
            hideScreenLight();
        } else if (lightSource == LightSource.SCREEN) {
            hideScreenLight();
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
        } else {
            turnOffFlash();
            hideScreenLight();
        }
    }

    /**
     * Counterpart of showScreenLight; because showOffState always calls it, the off state is
     * recorded here for the screen, the LED and both, and turnOffFlash also sets flashOff.
     */
    public void hideScreenLight() {
        screenLightLayout.setVisibility(View.INVISIBLE);
        offButton.setVisibility(View.VISIBLE);
        onButton.setVisibility(View.INVISIBLE);
        flashOff = true;
    }

    public void turnOffFlash() {
        // As in turnOnFlash, the work runs in onPreExecute on the calling thread. API 23+ clears
        // torch mode; API 21–22 aborts pending captures, sends one FLASH_MODE_OFF capture and
        // aborts again; below 21 the legacy mode is set to OFF.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... unused) {
                return null;
            }

            @Override
            protected void onPreExecute() {
                try {
                    if (usesCamera2()) {
                        if (isMarshmallowOrLater()) {
                            if (cameraManager != null && cameraId != null && !cameraId.equals("")) {
                                cameraManager.setTorchMode(cameraId, false);
                            } else {
                                cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                                try {
                                    cameraId = cameraManager.getCameraIdList()[0];
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    cameraManager.setTorchMode(cameraId, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (captureSession != null) {
                                try {
                                    captureSession.abortCaptures();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                    captureSession.capture(captureRequestBuilder.build(), null, null);
                                } catch (Exception e) {
                                }
                                try {
                                    captureSession.abortCaptures();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else {
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                        camera.setParameters(cameraParameters);
                    }
                    // When the activity is stopped, turning off also releases the camera: the
                    // legacy camera is stopped, released and nulled, and on camera2
                    // closeCameraFlash closes the session and device.
                    flashOff = true;
                    if (inBackground) {
                        if (!usesCamera2()) {
                            try {
                                if (cameraParameters != null) {
                                    if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    } else {
                                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    }
                                }
                            } catch (Exception e) {
                                sendEvent("SET OFF MODE FAIL" + String.valueOf(supportedFlashModes), "Important!!!", "Error");
                            }
                            if (camera != null) {
                                camera.stopPreview();
                                camera.release();
                                camera = null;
                            }
                        } else {
                            try {
                                closeCameraFlash();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    private void setLightSourceListeners() {
        // Choosing the LED only changes the selection; if the light is on, the LED is not lit
        // until the next switch-on.
        ledLightRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("Led light button", "Features", "Light Source");
                lightSource = LightSource.LED;
                if (strobeRunnable != null) {
                    strobeRunnable.setLightSource(lightSource);
                }
                updateLightSourceViews(LightSource.LED);
            }
        });

        screenLightRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("Screen light button", "Features", "Light Source");
                // Switching to the screen first turns the light fully off while the old source is
                // still set, so showOffState also turns off the LED.
                if (!flashOff) {
                    // As with the on button, a pending countdown turn-off is cancelled too.
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    showOffState();
                }
                if (strobeRunnable != null) {
                    strobeRunnable.setFlashOn(!flashOff);
                    strobeRunnable.setLightSource(LightSource.SCREEN);
                }
                lightSource = LightSource.SCREEN;
                updateLightSourceViews(LightSource.SCREEN);
            }
        });

        duoLightRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("Duo Light Button", "Features", "Light Source");
                // Adding the screen to a lit LED lights the screen at once and leaves the LED as
                // it was.
                if (lightSource == LightSource.LED && !flashOff) {
                    showScreenLight();
                }
                lightSource = LightSource.SCREEN_AND_LED;
                if (strobeRunnable != null) {
                    strobeRunnable.setLightSource(lightSource);
                }
                updateLightSourceViews(LightSource.SCREEN_AND_LED);
            }
        });

        screenColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Toggles the options panel and saves the new state, so restoreOptionsVisibility shows the
        // same panel on the next launch.
        menuButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("Menu button", "Features", "Options");
                if (optionsVisible) {
                    optionsVisible = false;
                    optionsLayout.setVisibility(View.INVISIBLE);
                } else {
                    optionsVisible = true;
                    optionsLayout.setVisibility(View.VISIBLE);
                }

                PreferenceHelper.put(MyActivity.this, "GALAXY_FLASHLIGHT", "KEY_MENU_STATE", optionsVisible);
            }
        });
    }

    /**
     * Sets the listener to the stopwatch layout
     */
    private void setupStopwatchListener() {
        // While lit, a tap rounds the remaining time up to the next preset of 10, 20, 40, 60, 120
        // or 180 seconds, or adds a minute from 179 on, and restarts the countdown; for example 15
        // left becomes 20, and 200 becomes 260. While off, a tap steps the preset
        // 0→10→20→40→60→120→180→0, and a value not on that list stays as it is.
        stopWatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!flashOff) {
                    if (countdownSeconds == 0) {
                        countdownSeconds = 10;
                    } else if (countdownSeconds < 9) {
                        countdownSeconds = 10;
                    } else if (countdownSeconds < 19) {
                        countdownSeconds = 20;
                    } else if (countdownSeconds < 39) {
                        countdownSeconds = 40;
                    } else if (countdownSeconds < 59) {
                        countdownSeconds = 60;
                    } else if (countdownSeconds < 119) {
                        countdownSeconds = 120;
                    } else if (countdownSeconds < 179) {
                        countdownSeconds = 180;
                    } else if (countdownSeconds >= 179) {
                        countdownSeconds += 60;
                    }
                    startCountdown();
                    sendEvent("Add countdown time when counting", "Countdown", "Countdown time update");

                } else {
                    Log.d("MainActivityDebug", "Clicked timer value == " + countdownSeconds);
                    if (countdownSeconds == 0) {
                        countdownSeconds = 10;
                    } else if (countdownSeconds == 10) {
                        countdownSeconds = 20;
                    } else if (countdownSeconds == 20) {
                        countdownSeconds = 40;
                    } else if (countdownSeconds == 40) {
                        countdownSeconds = 60;
                    } else if (countdownSeconds == 60) {
                        countdownSeconds = 120;
                    } else if (countdownSeconds == 120) {
                        countdownSeconds = 180;
                    } else if (countdownSeconds == 180) {
                        countdownSeconds = 0;
                    }
                }

                updateTimerText(countdownSeconds);
            }
        });
    }

    Handler handler;

    /**
     * Logs a start only when no countdown was running; restarting the timer and replacing the
     * handler means repeated taps leave one ticking display and one pending turn-off.
     */
    private void startCountdown() {
        if (!countdownRunning) {
            Log.d("MainActivityDebug", "Countdown started");
            sendEvent("Countdown started", "Countdown", "Countdown action");
        }
        setStopwatchVisible(true);
        startCountdownTimer();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        Runnable turnOffRunnable = new Runnable() {
            @Override
            public void run() {
                // Same switch-off as a tap on the on button, run when the delay expires.
                sendEvent("Turn off by countdown", "Countdown", "Countdown action");
                if (mode == FlashMode.FLASHLIGHT) {
                    showOffState();
                    if (strobeRunnable != null) {
                        strobeRunnable.setFlashOn(!flashOff);
                    }
                } else {
                    showOffState();
                    strobeRunnable.setFlashOn(!flashOff);
                }
            }
        };

        // The turn-off delay is fixed from countdownSeconds at this moment, so 40 gives 40000 ms,
        // while CountdownTask updates the display separately. The Handler is created on the UI
        // thread here, so the runnable runs there too.
        handler = new Handler();
        handler.postDelayed(turnOffRunnable, countdownSeconds * 1000);
    }

    /**
     * Turns on/off ImageViews, responsible for stopwatch On/Off state (green/white icons)
     *
     * @param value if value == true then stopwatch active state layout
     *              will turn on, otherwise turns off
     */
    private void setStopwatchVisible(boolean value) {
        if (value) {
            stopwatchActiveIcon.setVisibility(View.VISIBLE);
            stopwatchInactiveIcon.setVisibility(View.INVISIBLE);
        } else {
            stopwatchActiveIcon.setVisibility(View.INVISIBLE);
            stopwatchInactiveIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates stopwatch countdown timer making countdown visual changes
     */
    public void startCountdownTimer() {

        // Cancels the previous timer so only one CountdownTask ticks; the first tick comes one
        // second after scheduling and then every second.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        countdownTimer = new Timer();
        countdownTask = new CountdownTask();
        countdownTimer.schedule(countdownTask, 1000, 1000);
        countdownRunning = true;
    }

    Timer countdownTimer;

    /**
     * Runs on the Timer's thread and moves each update onto the UI thread, where the fields it
     * touches are also changed.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            System.out.println("Timer: " + countdownSeconds);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Counts down while time remains and the light is on; at 0, or once the light
                    // is off, it cancels the timer and leaves the turn-off itself to the handler
                    // set in startCountdown.
                    if (countdownSeconds != 0 && !flashOff) {
                        countdownSeconds--;
                        updateTimerText(countdownSeconds);
                    } else {
                        countdownTimer.cancel();
                        countdownRunning = false;
                    }
                }
            });
        }
    }

    /**
     * Decides ads once and remembers the answer: the first time this runs, ads are enabled only if
     * this is the first launch (viewCounter 1), and later calls return the stored answer.
     */
    private boolean shouldShowAds() {
        // If already checked
        if (PreferenceHelper.get(this, "GALAXY_FLASHLIGHT", "KEY_ADS_CHECKED", false)) {
            return PreferenceHelper.get(this, "GALAXY_FLASHLIGHT", "KEY_IS_ADS_ENABLED", false);
        } else {
            PreferenceHelper.put(this, "GALAXY_FLASHLIGHT", "KEY_ADS_CHECKED", true); // set ads checked to true
            // Open flashlight first time
            if (viewCounter == 1) {
                PreferenceHelper.put(this, "GALAXY_FLASHLIGHT", "KEY_IS_ADS_ENABLED", true); // set ads is enabled to true
                return true;
            } else { // Not first open
                PreferenceHelper.put(this, "GALAXY_FLASHLIGHT", "KEY_IS_ADS_ENABLED", false); // Set ads is enabled to false
                return false; // Ad is disabled
            }
        }
    }

    /**
     * Restores the saved visibility of the Options menu.
     */
    private void restoreOptionsVisibility() {
        // Also sends an analytics event carrying the restored value.
        optionsVisible = PreferenceHelper.get(this, "GALAXY_FLASHLIGHT", "KEY_MENU_STATE", false);
        if (optionsVisible) {
            optionsLayout.setVisibility(View.VISIBLE);
        } else {
            optionsLayout.setVisibility(View.INVISIBLE);
        }
        sendEvent("Visibility = " + optionsVisible, "Options Visibility", "Options");
    }

    private void initCamera() {
        // API 23+ turns the torch on directly for the first camera id in the list, with no device
        // or session. API 21–22 opens the flash camera through camera2 asynchronously. Older
        // levels open the legacy camera, start a preview on the layout's SurfaceView, and then
        // read its parameters and flash modes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                cameraId = cameraManager.getCameraIdList()[0];
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            try {
                cameraManager.setTorchMode(cameraId, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hasFlash = openFlashCamera();
        } else {
            // The wake lock is only created here; onStop acquires it when it is needed.
            powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GalaxyFL");
            try {
                surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
                surfaceHolder.addCallback(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                camera = Camera.open();
                if (camera != null) {

                    try {
                        if (surfaceHolder != null) {
                            camera.setPreviewDisplay(surfaceHolder);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        camera.startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (camera != null) {
                            cameraParameters = camera.getParameters();
                            screenOn = powerManager.isScreenOn();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        supportedFlashModes = cameraParameters.getSupportedFlashModes();
                        // hasFlash is true when ON or TORCH is among the supported modes.
                        hasFlash = hasFlashMode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true once openCamera was called without throwing; the device itself arrives later in
     * CameraDeviceCallback.onOpened, so true does not yet mean the camera is usable.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean openFlashCamera() {
        boolean cameraOpened = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

            String cameraId = findFlashCameraId();
            if (cameraId == null || cameraId.isEmpty()) {
                Log.d("MainActivityDebug", "No camera found!");
                cameraOpened = false;
            } else {
                Log.d("MainActivityDebug", "Found one camera with flash! Id = " + cameraId);
                try {
                    cameraManager.openCamera(cameraId, new CameraDeviceCallback(), null);
                    cameraOpened = true;
                } catch (Throwable t) {
                    Log.d("MainActivityDebug", "CameraAccessException: Failed to open the camera");
                }
            }
        }
        return cameraOpened;
    }

    ///////////////////////////////////////////////////////////

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

        /**
         * A failed configuration is only logged, and captureSession stays null.
         */
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.d("MainActivityDebug", "onConfigureFailed");

        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Stores the session, hands it and the builder to any existing StrobeRunnable, and
            // sends a TORCH capture at once if the light is meant to be on, which covers a
            // switch-on made before the session was ready.
            Log.d("MainActivityDebug", "onConfigured: Capture session created");
            // Now at this point we are ready to change the mode of the flash
            captureSession = session;

            if (strobeRunnable != null) {
                strobeRunnable.setCaptureRequestBuilder(captureRequestBuilder);
                strobeRunnable.setCaptureSession(captureSession);
            }

            if (!flashOff) {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                try {
                    captureSession.capture(captureRequestBuilder.build(), null, null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class CameraDeviceCallback extends CameraDevice.StateCallback {

        /**
         * Sets up everything torch control needs on API 21–22: a still-capture request with
         * auto-exposure on, and a SurfaceTexture sized by getLargestOutputSize and wrapped in a
         * Surface. That Surface is both the request target and the session's only output, and an
         * asynchronous session whose callback finishes the setup is then created.
         */
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d("MainActivityDebug", "onOpened: camera device opened");
            cameraDevice = camera;
            try {
                // tworze requesty do mienienia parametrow
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                Log.d("MainActivityDebug", "onOpened: Capture request created");
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                Log.d("MainActivityDebug", "onOpened: Capture request set to AE_MODE");

                surfaceTexture = new SurfaceTexture(1);
                Size largestAvailableSize = getLargestOutputSize(cameraDevice.getId());
                surfaceTexture.setDefaultBufferSize(largestAvailableSize.getWidth(), largestAvailableSize.getHeight());
                Surface surface = new Surface(surfaceTexture);

                List<Surface> outputs = new ArrayList<Surface>();
                outputs.add(surface);
                captureRequestBuilder.addTarget(surface);

                cameraDevice.createCaptureSession(outputs, new CaptureSessionCallback(), null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d("MainActivityDebug", "onDisconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d("MainActivityDebug", "onError");
        }

    }

    ///////////////////////////////////////////////////////////

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String findFlashCameraId() {
        // Returns the first camera that does not face front and reports a flash, or an empty
        // string if none does or the query throws; openFlashCamera treats empty as no camera.
        String cameraWithLight = "";
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                int lensFacing = c.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != CameraCharacteristics.LENS_FACING_FRONT) {
                    Boolean hasFlash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (hasFlash) {
                        return id;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return cameraWithLight;
    }

    /**
     * Starts from the first size and switches to any candidate no wider and no taller than the
     * current pick, so it settles on a size that no later entry undercuts in both dimensions. For
     * 1920x1080, 640x480, 1280x720 the pick moves to 640x480 and stays there. Throws if the camera
     * lists no SurfaceTexture sizes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Size getLargestOutputSize(String id) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("Camera " + id + "doesn't support any outputSize.");
        }
        Size largestAvailableSize = sizes[0];
        for (Size candidateSize : sizes) {
            if (largestAvailableSize.getWidth() >= candidateSize.getWidth()
                    && largestAvailableSize.getHeight() >= candidateSize.getHeight()) {
                largestAvailableSize = candidateSize;
            }
        }
        return largestAvailableSize;
    }


    /**
     * The ad view is made visible only when onAdLoaded fires; the request also registers several
     * test device ids.
     */
    private void initAd() {
        Log.d("MainActivityDebug", "initAd()");
        adView = findViewById(R.id.adView2);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("9608703627C3E797CB5552922418A707")
                .addTestDevice("73A49FF9775C3F95CB727E5FE0A760D5")
                .addTestDevice("DB0C4E95051B581274ECEBCC2EA52A9F")
                .addTestDevice("C13CD5C76AA13CB20BDD7994B39688A7")
                .addTestDevice("88DB61268750BFAC74A3EC1C5DAA7D02")
                .build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        // Marks the ad as requested so onResume does not load it again while this view lives.
        adRequested = true;
    }

    /**
     * Acts only when the camera2 device and session both exist: it aborts pending captures, sends
     * a FLASH_MODE_OFF capture, then closes everything on a background thread, and if the
     * AsyncTask cannot be started it closes on the current thread instead.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void closeCameraFlash() {
        if (cameraDevice != null) {
            if (captureSession != null) {
                try {
                    captureSession.abortCaptures();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    captureSession.capture(captureRequestBuilder.build(), null, null);
                    Log.d("MainActivityDebug", "close(): turning flash off");
                } catch (Throwable t) {
                    Log.d("MainActivityDebug", "close(): Failed to turn flash off");
                }

                try {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                closeCamera();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                } catch (Exception e) {
                    try {
                        closeCamera();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Camera2 is chosen for every level from 21 up, including 23+, where the torch itself goes
     * through CameraManager instead of a session.
     */
    private boolean usesCamera2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Closes the session before releasing its output texture and closing the device, then nulls
     * both handles so later null checks see the camera as closed; all three must exist when it is
     * called.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void closeCamera() {
        captureSession.close();
        surfaceTexture.release();
        cameraDevice.close();
        cameraDevice = null;
        captureSession = null;
        Log.d("MainActivityDebug", "Flash turned off finished");
    }

    /**
     * Reads, increments and stores the launch count; once the count reaches 10000 it is no longer
     * written, so the stored value stops at 9999.
     */
    private void incrementViewCounter() {

        viewCounter = PreferenceHelper.get(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_VIEW_COUNTER", 0);

        viewCounter++;

        if (viewCounter < 10000) { // stop counting
            PreferenceHelper.put(getApplicationContext(), "GALAXY_FLASHLIGHT", "KEY_VIEW_COUNTER", viewCounter);
        }
    }

    @Override
    public void onBackPressed() {

        // Below API 21 it stops the preview, releases the legacy camera and drops its parameters
        // before the default back handling finishes the activity; camera2 handles are left to
        // onStop and onDestroy.
        try {
            if (!usesCamera2()) {
                try {
                    if (cameraParameters != null) {
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e) {
                }
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    cameraParameters = null;
                    Log.d("MainActivityDebug", " CAM = NULL");
                }
            }
        } catch (Exception e) {
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases whichever handle is open: the legacy camera if there is one, otherwise torch
        // mode off on API 23+, otherwise closeCameraFlash on API 21–22 when a device is open.
        super.onDestroy();
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
        }
        adRequested = false;
        try {
            if (camera != null) {
                Log.d("MainActivityDebug", "cam != null ::: stopping camera");
                camera.stopPreview();
                camera.release();
            } else {
                if (isMarshmallowOrLater()) {
                    if (cameraManager != null && cameraId != null && !cameraId.equals("")) {
                        try {
                            cameraManager.setTorchMode(cameraId, false);
                            cameraManager = null;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (usesCamera2()) {
                    if (cameraDevice != null) {
                        Log.d("MainActivityDebug", "onDestroy() Closing camera from onDestroy() Android 6");
                        closeCameraFlash();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("MainActivityDebug", "Error at onDestroy()");
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Animate the MENU button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Fades the menu button from 0.9 to full opacity over 20 seconds and holds the end
            // state; this runs only on API 23+.
            AlphaAnimation fade = new AlphaAnimation(0.9f, 1f);
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            fade.setInterpolator(interpolator);
            fade.setDuration(20000);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onAnimationStart(Animation animation) {
                    menuButtonLayout.setAlpha(1f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            fade.setFillAfter(true);
            menuButtonLayout.startAnimation(fade);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // On a grant the flashlight starts; on a denial or an empty result the same permission is
        // requested again, so the activity keeps asking until it is granted.
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startFlashlight();

                } else {

                    // Request for permission again
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            permissionRequestCode);
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the foreground releases the wake lock taken in onStop and re-evaluates
        // ads, loading one only if ads are enabled and none is loaded yet.
        inBackground = false;
        Log.d("MainActivityDebug", "onResume()");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        adsEnabled = shouldShowAds();
        if (adsEnabled && !adRequested) { // if allowed to show and not loaded yet
            sendScreenView("With Ads");
            initAd();
        } else {
            sendScreenView("No Ads");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStop() {
        super.onStop();

        inBackground = true;

        try {
            // The ad is destroyed when the light is off or a countdown is running, and adRequested
            // is cleared so onResume loads a fresh one.
            if ((flashOff || countdownRunning)) {
                if (adView != null) {
                    adRequested = false;
                    adView.destroy();
                }
            }
        } catch (Exception e) {
        }

        // While lit, a partial wake lock is held: for a countdown, its remaining seconds plus 20
        // s, so 40 s left gives 60000 ms; otherwise a fixed 10 minutes, 600000 ms. The lock is
        // created here if initCamera did not make one.
        if (!flashOff) {
            if (wakeLock == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyBestFlashlight");
            }
            if (countdownRunning) {
                wakeLock.acquire(countdownSeconds * 1000 + 20000);
            } else {
                wakeLock.acquire(10 * 60 * 1000);
            }
        }

        // When stopped with the light off, the camera is given up: the legacy camera is released
        // and nulled, API 23+ clears torch mode (looking up the first camera id if needed) and
        // drops the manager, and API 21–22 closes the camera2 session and device.
        if (flashOff) {
            Log.d("MainActivityDebug", "Flash is off now in onStop()");
            if (!usesCamera2()) {
                try {
                    if (cameraParameters != null) {
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e) {
                    sendEvent("SET OFF MODE FAIL" + String.valueOf(supportedFlashModes), "Important!!!", "Error");
                }
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } else if (usesCamera2()) {

                if (isMarshmallowOrLater()) {
                    if (cameraManager != null && cameraId != null && !cameraId.equals("")) {
                        try {
                            cameraManager.setTorchMode(cameraId, false);
                            cameraManager = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                        try {
                            cameraId = cameraManager.getCameraIdList()[0];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            cameraManager.setTorchMode(cameraId, false);
                            cameraManager = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        closeCameraFlash();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * True only when the legacy camera lists ON or TORCH; null modes count as no flash.
     */
    private boolean hasFlashMode() {
        if (supportedFlashModes != null) {
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)
                    || supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stores the holder passed by the surface callback; nothing else is done with the camera
        // here.
        this.surfaceHolder = holder;
        try {
            if (camera != null) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is stopped and the holder dropped only when the light is off, so a lit
        // legacy torch keeps its preview when the surface goes away.
        if (flashOff) {
            if (camera != null) {
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            surfaceHolder = null;
        }
    }

    /**
     * Set from PowerManager.isScreenOn when the legacy camera is opened.
     */
    boolean screenOn;
}
