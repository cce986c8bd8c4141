/*
 * Drives the light from a background loop and from outside callers, which share one monitor. run
 * alternates flash(true) and flash(false) with timed waits. setFlashOn raises the runs counter and
 * notifies, so the waiting loop wakes, sees it is stale and quits without touching the light. Both
 * paths end in switchLed for the LED and showScreen for the screen; showScreen posts view changes
 * to the UI thread and lets only the newest posted change apply. The camera handles and light
 * source are volatile because other threads set them while the loop reads them.
 */
package comm.Lamp.light;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

/**
 * Flashes the current light source on a thread of its own: lit for onTime ms, then dark for
 * offTime ms, until setFlashOn or stopRequested ends the loop. MyActivity sets stopped to false
 * and the times, then starts it with new Thread(strobeRunnable).start().
 */
public class StrobeRunnable implements Runnable {
    /**
     * Ends the loop at its next check without a notify, so the current wait runs out first; a loop
     * ended this way leaves the light lit.
     */
    volatile boolean stopRequested;
    /**
     * A run started while this is still true flashes nothing, but it still takes a new number and
     * so makes older loops stale.
     */
    volatile boolean stopped = true;
    /**
     * Milliseconds lit and dark, read afresh each phase; 0 makes wait block until a notify, and a
     * negative value makes wait throw.
     */
    volatile int onTime;
    volatile int offTime;

    private volatile Camera camera;
    private volatile CaptureRequest.Builder captureRequestBuilder;
    private volatile CameraCaptureSession captureSession;
    private volatile LightSource lightSource;
    /**
     * When false only camera is used; when true below API 23 only the capture builder and session
     * are used.
     */
    private final boolean usesCamera2;
    private final ImageView screenLightLayout;
    private final ImageView screenLightBlack;
    private final MyActivity activity;

    /**
     * Raised by every start and every setFlashOn; a loop ends as soon as it is no longer the
     * newest, so a left-over loop never flashes beside a newer one.
     */
    private int runs;

    /**
     * Raised by every change of the screen views; a change posted to the UI thread is dropped
     * when a newer one was made meanwhile.
     */
    private int screenChanges;

    public static StrobeRunnable create(Camera camera, boolean usesCamera2, LightSource lightSource, ImageView screenLightLayout, ImageView screenLightBlack, MyActivity activity) {
        return new StrobeRunnable(camera, usesCamera2, lightSource, screenLightLayout, screenLightBlack, activity);
    }

    private StrobeRunnable(Camera camera, boolean usesCamera2, LightSource lightSource, ImageView screenLightLayout, ImageView screenLightBlack, MyActivity activity) {
        this.camera = camera;
        this.usesCamera2 = usesCamera2;
        this.lightSource = lightSource;
        this.screenLightLayout = screenLightLayout;
        this.screenLightBlack = screenLightBlack;
        this.activity = activity;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setCaptureRequestBuilder(CaptureRequest.Builder captureRequestBuilder) {
        this.captureRequestBuilder = captureRequestBuilder;
    }

    public void setCaptureSession(CameraCaptureSession captureSession) {
        this.captureSession = captureSession;
    }

    public void setLightSource(LightSource lightSource) {
        this.lightSource = lightSource;
    }

    /**
     * Ends a running loop and leaves the current light source lit or dark as on says, with the
     * black cover hidden.
     */
    public synchronized void setFlashOn(boolean on) {
        stopped = true;
        runs++;
        notifyAll();
        if (lightSource != LightSource.SCREEN) {
            switchLed(on);
        }
        showScreen(lightSource == LightSource.LED ? null : on, false);
    }

    @Override
    public synchronized void run() {
        // A new number makes any older loop stale; wait releases the monitor, so setFlashOn can
        // run between phases.
        int run = ++runs;
        stopRequested = false;
        // Wakes an older loop, which then sees it is no longer the newest and ends.
        notifyAll();
        boolean lit = true;
        try {
            // Example: onTime 600 and offTime 400 give lit 600 ms, dark 400 ms, lit again, until
            // one of the three conditions fails.
            while (run == runs && !stopped && !stopRequested) {
                flash(lit);
                wait(lit ? onTime : offTime);
                lit = !lit;
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop at once and leaves the light and stopped as the last
            // phase left them.
            return;
        }
        // Only the newest loop marks itself stopped; a stale one, ended by setFlashOn or a later
        // run, leaves the light to them.
        if (run == runs) {
            stopped = true;
            if (stopRequested) {
                // Ended by stopRequested rather than by setFlashOn, so the light is left lit and
                // uncovered.
                flash(true);
            }
        }
    }

    private void flash(boolean lit) {
        // Read once, so the LED and screen steps agree even if setLightSource runs meanwhile.
        LightSource source = lightSource;
        if (source != LightSource.SCREEN) {
            switchLed(lit);
        }
        // In the dark phase a screen source is covered by screenLightBlack rather than hidden; the
        // layout itself is left as it is.
        showScreen(null, !lit && source != LightSource.LED);
    }

    /**
     * The LED is switched as MyActivity switches it on this API level.
     */
    private void switchLed(boolean on) {
        // Every failure, such as an empty camera id list or a closed session, is caught and
        // printed, and the light stays as it was.
        try {
            if (usesCamera2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                    // From API 23 the torch is switched through the first camera id, with no
                    // session needed.
                    cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], on);
                } else if (captureRequestBuilder != null && captureSession != null) {
                    // Below API 23 the builder and session must both be set first; until then this
                    // branch does nothing.
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                    captureSession.capture(captureRequestBuilder.build(), null, null);
                }
            } else if (camera != null) {
                // The old Camera API switches the LED by rewriting the flash mode in its
                // parameters; nothing happens while camera is null.
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param lit     shows or hides screenLightLayout; null leaves it as it is
     * @param covered shows screenLightBlack over it
     */
    private void showScreen(final Boolean lit, final boolean covered) {
        // Always called with this object's monitor held, from run, flash or setFlashOn, so the
        // counter is raised under the same lock that the UI-side check takes.
        final int change = ++screenChanges;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (StrobeRunnable.this) {
                    // Example: changes 5 and 6 are queued. When 5 runs, screenChanges is already
                    // 6, so 5 is dropped and only 6 applies.
                    if (change != screenChanges) {
                        return;
                    }
                    if (lit != null) {
                        screenLightLayout.setVisibility(lit ? View.VISIBLE : View.INVISIBLE);
                    }
                    screenLightBlack.setVisibility(covered ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }
}
