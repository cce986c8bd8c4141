/*
 * Drives MyActivity as a user would and checks what it leaves behind. Each test builds the
 * activity through Robolectric, taps views by id and runs the main looper. It then checks view
 * visibility and text, the torch of camera "0", the GALAXY_FLASHLIGHT preferences, analytics log
 * lines, dialogs and started intents. Strobe and countdown tests sleep in real time because the
 * strobe loop has its own thread, and they record torch changes through a TorchCallback. Lifecycle
 * tests keep the ActivityController to stop, restart and destroy the activity, and they move
 * Robolectric's clock with ShadowSystemClock.
 */
package comm.Lamp.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of shared/JOBS.md, run through MyActivity as a user runs them, on the device stand-in
 * of Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    private CameraManager cameraManager;

    @Before
    public void setUp() {
        // The camera and flash feature must be in place before any activity in the test is built.
        cameraManager = Launch.addFlashCamera();
        // Static in MyActivity, so it would outlive a test.
        MyActivity.countdownSeconds = 0;
    }

    /**
     * setup() takes the activity through create, start and resume before the looper is idled.
     */
    private MyActivity launch() {
        return launch(Robolectric.buildActivity(MyActivity.class).setup());
    }

    /**
     * Takes a controller, so a test can pass its own intent or keep the controller for later
     * lifecycle steps.
     */
    private MyActivity launch(ActivityController<MyActivity> controller) {
        idle();
        return controller.get();
    }

    private void idle() {
        // Runs every task already due on the main looper, including view changes that
        // StrobeRunnable posts; without this they stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(MyActivity activity, int id) {
        // Idling after the click lets work posted by the click take effect before the test
        // asserts.
        activity.findViewById(id).performClick();
        idle();
    }

    private int visibility(MyActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(MyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean torch() {
        // The shadow keeps the last torch state set for id "0".
        return shadowOf(cameraManager).getTorchMode("0");
    }

    private SharedPreferences preferences() {
        // Same file name as the activity's own preferences, so tests can seed counters and read
        // stored choices.
        return RuntimeEnvironment.getApplication().getSharedPreferences("GALAXY_FLASHLIGHT", Context.MODE_PRIVATE);
    }

    private boolean logged(String hit) {
        // Hits are logged under this tag, so a substring of a hit's text shows it was sent; every
        // log of the test counts, not only recent ones.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains(hit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records each change of the torch, with the time it came.
     */
    private List<long[]> recordTorch() {
        final List<long[]> changes = new ArrayList<long[]>();
        // The list is locked on every access because changes may come from the strobe thread while
        // the test thread reads it.
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                synchronized (changes) {
                    // Each entry is {time in ms, 1 for lit or 0 for dark}.
                    changes.add(new long[]{System.nanoTime() / 1000000, enabled ? 1 : 0});
                }
            }
        }, null);
        return changes;
    }

    /**
     * The lengths in ms of the lit spells between the recorded changes.
     */
    private List<Long> litSpells(List<long[]> changes) {
        List<Long> spells = new ArrayList<Long>();
        synchronized (changes) {
            // Example: (100, lit), (700, dark), (1000, lit) gives [600]; a lit change with no dark
            // one after it gives nothing.
            for (int i = 1; i < changes.size(); i++) {
                if (changes.get(i - 1)[1] == 1 && changes.get(i)[1] == 0) {
                    spells.add(changes.get(i)[0] - changes.get(i - 1)[0]);
                }
            }
        }
        return spells;
    }

    @Test
    public void launchLightsTheLedCountsTheLaunchAndSendsAScreenView() {
        MyActivity activity = launch();

        assertTrue(torch());
        assertEquals(View.VISIBLE, visibility(activity, R.id.on));
        assertEquals(1, preferences().getInt("KEY_VIEW_COUNTER", 0));
        // The whole hit text is matched, so the tracker id, screen name and adid flag must all
        // agree.
        assertTrue(logged("UA-XXXXXXXX-X screen=GALAXY Flashlight adid=true {type=screenview}"));
    }

    @Test
    public void onAndOffButtonsSwitchTheLight() {
        MyActivity activity = launch();

        // Tapping the on view darkens the LED and swaps in the off view; tapping off lights it
        // again.
        click(activity, R.id.on);
        assertFalse(torch());
        assertEquals(View.VISIBLE, visibility(activity, R.id.off));

        click(activity, R.id.off);
        assertTrue(torch());
        assertEquals(View.VISIBLE, visibility(activity, R.id.on));
    }

    @Test
    public void lightSourceButtonsChooseLedScreenOrBoth() {
        MyActivity activity = launch();

        // Choosing the screen turns the LED off; the chosen source shows a green mark and the
        // others red ones.
        click(activity, R.id.screen_light_red);
        assertFalse(torch());
        assertEquals(View.VISIBLE, visibility(activity, R.id.screen_light_green));
        assertEquals(View.VISIBLE, visibility(activity, R.id.led_light_red));
        // With the screen chosen, tapping off lights the screen layout and leaves the torch off.
        click(activity, R.id.off);
        assertEquals(View.VISIBLE, visibility(activity, R.id.screen_light_layout));
        assertFalse(torch());

        // The lit screen goes dark with the light even after the LED was chosen meanwhile.
        click(activity, R.id.led_light_red);
        click(activity, R.id.on);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.screen_light_layout));
        click(activity, R.id.off);

        click(activity, R.id.on);
        // Choosing both while dark, then lighting, lights the screen layout and the torch
        // together.
        click(activity, R.id.duo_light_red);
        click(activity, R.id.off);
        assertEquals(View.VISIBLE, visibility(activity, R.id.duo_light_green));
        assertEquals(View.VISIBLE, visibility(activity, R.id.screen_light_red));
        assertEquals(View.VISIBLE, visibility(activity, R.id.screen_light_layout));
        assertTrue(torch());

        click(activity, R.id.led_light_red);
        assertEquals(View.VISIBLE, visibility(activity, R.id.led_light_green));
        assertEquals(View.VISIBLE, visibility(activity, R.id.duo_light_red));
    }

    @Test
    public void menuButtonTogglesTheOptionsAndTheNextLaunchKeepsThem() {
        MyActivity activity = launch();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.rl_options));

        click(activity, R.id.rl_menuButtonLayout);
        assertEquals(View.VISIBLE, visibility(activity, R.id.rl_options));

        // A second launch in the same test reads the stored choice and opens with the panel shown.
        MyActivity next = launch();
        assertEquals(View.VISIBLE, visibility(next, R.id.rl_options));
        click(next, R.id.rl_menuButtonLayout);
        assertEquals(View.INVISIBLE, visibility(next, R.id.rl_options));
    }

    @Test
    public void strobeModesFlashTheLedInTheirRhythmAndOffKeepsItLit() throws Exception {
        MyActivity activity = launch();
        // Recording starts after launch, so the launch's own torch change is not counted.
        List<long[]> changes = recordTorch();

        click(activity, R.id.strobe_holder);
        assertEquals("1", text(activity, R.id.tv_strobe_mode));
        // 1.7 s leaves room for at least two full lit spells in mode 1.
        Thread.sleep(1700);
        List<Long> modeOne = litSpells(changes);
        assertTrue("mode 1 flashes: " + modeOne, modeOne.size() >= 2);
        for (long spell : modeOne) {
            // 20 ms of slack below the 600 ms lit time allows for thread and timer delay.
            assertTrue("mode 1 is lit 600 ms: " + modeOne, spell >= 580);
        }

        click(activity, R.id.strobe_holder);
        click(activity, R.id.strobe_holder);
        assertEquals("3", text(activity, R.id.tv_strobe_mode));
        synchronized (changes) {
            // Cleared so that mode 1's changes are not counted against mode 3.
            changes.clear();
        }
        Thread.sleep(1500);
        List<Long> modeThree = litSpells(changes);
        // At least three lit spells in 1.5 s, against about two in 1.7 s for mode 1, means mode 3
        // flashes faster.
        assertTrue("mode 3 flashes faster: " + modeThree, modeThree.size() >= 3);

        // Off must leave the LED lit and steady, with no torch change at all in the next 800 ms.
        click(activity, R.id.strobe_holder);
        assertEquals("Off", text(activity, R.id.tv_strobe_mode));
        synchronized (changes) {
            changes.clear();
        }
        Thread.sleep(800);
        assertTrue(torch());
        assertTrue(changes.isEmpty());
    }

    @Test
    public void switchingOffStopsTheStrobeAndLeavesTheLightDark() throws Exception {
        MyActivity activity = launch();
        click(activity, R.id.screen_light_red);
        click(activity, R.id.off);
        click(activity, R.id.strobe_holder);

        boolean covered = false;
        // Polls up to 40 times 50 ms, 2 s in all, for the black cover; each poll idles the looper
        // because the cover arrives as a posted change.
        for (int i = 0; i < 40 && !covered; i++) {
            Thread.sleep(50);
            idle();
            covered = visibility(activity, R.id.screen_light_black) == View.VISIBLE;
        }
        assertTrue("the screen flashes", covered);

        // After 800 ms any change posted by the old loop has run, and the screen must still be
        // dark and uncovered.
        click(activity, R.id.on);
        Thread.sleep(800);
        idle();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.screen_light_layout));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.screen_light_black));

        // The same for the LED: switched off in the middle of a strobe, it stays off.
        click(activity, R.id.led_light_red);
        click(activity, R.id.off);
        // Waits 700 ms, so the LED strobe is mid-cycle when it is switched off.
        Thread.sleep(700);
        // Recording starts only now, so every change it sees comes from the switch-off or later.
        List<long[]> changes = recordTorch();
        click(activity, R.id.on);
        Thread.sleep(800);
        assertFalse(torch());
        for (long[] change : changes) {
            // A lit entry would mean the old loop lit the LED again after the switch-off.
            assertEquals("the LED is lit no more", 0, change[1]);
        }
    }

    @Test
    public void countdownPresetsCountDownAndSwitchTheLightOff() throws Exception {
        MyActivity activity = launch();
        // The light is darkened first, so the presets are chosen while it is off.
        click(activity, R.id.on);

        // Each tap steps to the next preset; 00s follows 3m, and the eighth tap wraps back to 10s.
        String[] presets = {"10s", "20s", "40s", "1m", "2m", "3m", "00s", "10s"};
        for (String preset : presets) {
            click(activity, R.id.stopWatchLayout);
            assertEquals(preset, text(activity, R.id.tv_stopwatch));
        }

        // Lighting with 10s chosen starts the countdown and shows the active stopwatch icon.
        click(activity, R.id.off);
        assertEquals(View.VISIBLE, visibility(activity, R.id.iv_stopwatch_active));
        // A little over one real second takes the display from 10s down to 9s.
        Thread.sleep(1300);
        idle();
        assertEquals("9s", text(activity, R.id.tv_stopwatch));

        // A tap while lit raises the time left to the next step.
        click(activity, R.id.stopWatchLayout);
        assertEquals("20s", text(activity, R.id.tv_stopwatch));
        // idleFor moves the looper's clock: after 19 of the 20 s the light is still on, and one
        // more second switches it off and shows the off view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(torch());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(torch());
        assertEquals(View.VISIBLE, visibility(activity, R.id.off));
    }

    @Test
    public void rateDialogShowsOnceFromTheThirdLaunchAndEachButtonDoesItsPart() {
        // A count of 1 makes this launch the second, so tapping brings no rate dialog.
        preferences().edit().putInt("KEY_VIEW_COUNTER", 1).commit();
        click(launch(), R.id.on);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Each button is tried on a fresh activity whose launch is the third, because the counter
        // is reset to 2 before each launch.
        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int button : buttons) {
            preferences().edit().putInt("KEY_VIEW_COUNTER", 2).commit();
            MyActivity activity = launch();
            click(activity, R.id.on);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            idle();
            assertFalse(dialog.isShowing());

            Intent started = shadowOf(activity).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_NEUTRAL) {
                // Neutral stores its choice and starts nothing; in the same activity, darkening
                // and relighting brings no new dialog.
                assertEquals("NEUTRAL", preferences().getString("KEY_APP_RATE_SELECTED_BUTTON", null));
                assertEquals(null, started);
                click(activity, R.id.off);
                click(activity, R.id.on);
                assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
            } else if (button == DialogInterface.BUTTON_POSITIVE) {
                // Positive opens a chooser that wraps a mailto SENDTO intent.
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SENDTO, mail.getAction());
                assertEquals("mailto", mail.getData().getScheme());
            } else {
                // Negative opens a VIEW intent for the app's details page, found by package name.
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertTrue(started.getDataString().endsWith("details?id=comm.Lamp.light"));
            }
        }
    }

    @Test
    public void withoutFlashTheScreenIsTheLightAfterAWarningShownOnce() {
        // Turns off the flash feature that setUp turned on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        List<long[]> changes = recordTorch();
        MyActivity activity = launch();
        // Without a flash the menu button is gone, and the screen stays dark until the warning is
        // confirmed.
        assertEquals(View.GONE, visibility(activity, R.id.rl_menuButtonLayout));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.screen_light_layout));

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.screen_light_layout));
        // Confirming the warning lights the screen, and the torch is never touched.
        assertTrue(changes.isEmpty());

        // On a later launch no new warning appears, and the screen is lit at once.
        MyActivity next = launch();
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, visibility(next, R.id.screen_light_layout));
    }

    @Test
    public void adsShowOnlyWhenTheFirstLaunchMadeTheDecision() {
        // On a fresh install the first launch turns ads on and stores that choice; the second
        // launch keeps them.
        MyActivity first = launch();
        assertEquals(View.VISIBLE, visibility(first, R.id.adView2));
        assertTrue(preferences().getBoolean("KEY_IS_ADS_ENABLED", false));
        assertEquals(View.VISIBLE, visibility(launch(), R.id.adView2));

        // An earlier user, whose launches were counted before the decision was stored.
        preferences().edit().clear().putInt("KEY_VIEW_COUNTER", 4).commit();
        // With launches already counted but no stored decision, ads stay hidden, and the decision
        // is stored as checked and disabled.
        assertEquals(View.INVISIBLE, visibility(launch(), R.id.adView2));
        assertTrue(preferences().getBoolean("KEY_ADS_CHECKED", false));
        assertFalse(preferences().getBoolean("KEY_IS_ADS_ENABLED", true));
    }

    @Test
    public void widgetLaunchSendsTheWidgetClickEvent() {
        launch();
        assertFalse(logged("action=Widget click"));

        // The launchedWidget extra marks a launch from the widget; a plain launch sends no widget
        // event.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyActivity.class).putExtra("launchedWidget", true);
        launch(Robolectric.buildActivity(MyActivity.class, intent).setup());
        assertTrue(logged("{action=Widget click, category=Widget, label=Widget, type=event}"));
    }

    @Test
    public void cameraPermissionGrantStartsTheLightAndDenialAsksAgain() {
        MyActivity activity = launch();
        click(activity, R.id.on);

        // Called directly in place of the system's reply; a denial makes the activity request
        // CAMERA again with the same code.
        activity.onRequestPermissionsResult(1234567, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1234567, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(torch());

        // A grant lights the torch once the looper runs, even though the light was darkened
        // before.
        activity.onRequestPermissionsResult(1234567, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(torch());
    }

    @Test
    public void stoppedWhileLitHoldsAWakeLockUntilResumedAndDestroyDarkensTheLed() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        launch(controller);

        // Stopping while lit keeps the torch on and holds a wake lock; resuming releases the lock.
        controller.pause().stop();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(torch());
        controller.restart().resume();
        assertFalse(wakeLock.isHeld());

        // Destroying the activity switches the LED off.
        controller.pause().stop().destroy();
        assertFalse(torch());
    }

    @Test
    public void wakeLockLastsTheCountdownAndTwentySecondsOrTenMinutes() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        // One tap picks the 10 s preset before the activity is stopped while lit.
        click(launch(controller), R.id.stopWatchLayout);

        controller.pause().stop();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The lock lasts 30 s, the 10 s countdown plus 20 s, so it is held at 29 s and gone by 31
        // s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        assertTrue(wakeLock.isHeld());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse(wakeLock.isHeld());

        // Without a countdown the lock lasts 600 s, so it is held at 599 s and gone by 601 s.
        ActivityController<MyActivity> other = Robolectric.buildActivity(MyActivity.class).setup();
        launch(other);
        other.pause().stop();
        wakeLock = ShadowPowerManager.getLatestWakeLock();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(599));
        assertTrue(wakeLock.isHeld());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void stoppedWhileDarkTheTorchIsOffAndNoWakeLockIsTaken() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        click(launch(controller), R.id.on);

        controller.pause().stop();
        assertFalse(torch());
        // null means no wake lock was created at all in this test.
        assertEquals(null, ShadowPowerManager.getLatestWakeLock());
    }
}
