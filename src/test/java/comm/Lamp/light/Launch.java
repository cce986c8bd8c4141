/*
 * Registers a back camera with a flash and the flash feature in Robolectric before any activity
 * exists, then builds MyActivity through its whole start-up. It runs what start-up posted to the
 * main looper, reads the torch of camera "0" and renders the window's decor view into a bitmap
 * saved as a PNG. NATIVE graphics mode makes draw produce real pixels. MyActivityTest calls
 * addFlashCamera before each of its tests.
 */
package comm.Lamp.light;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.FileOutputStream;

/**
 * The start: run with mvn -q test -Dtest=Launch. Robolectric is the host; this does its part, a
 * device with a back camera that has a flash, then starts MyActivity, prints whether the torch is
 * on and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * The device stand-in: back camera "0" with a flash, and the flash system feature.
     */
    static CameraManager addFlashCamera() {
        Context context = RuntimeEnvironment.getApplication();
        // The characteristics start empty; only lens facing and flash availability are set, and
        // every other key stays unset.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowCharacteristics.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Id "0" is the one MyActivityTest's torch() reads; as the only camera, it is also the
        // first id of getCameraIdList.
        shadowOf(cameraManager).addCamera("0", characteristics);
        // MyActivityTest turns this feature back off to test a device without a flash.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        return cameraManager;
    }

    @Test
    public void start() throws Exception {
        CameraManager cameraManager = addFlashCamera();
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // View changes posted to the main looper during start-up, such as StrobeRunnable's
        // runOnUiThread work, run only here.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Torch on: " + shadowOf(cameraManager).getTorchMode("0"));

        View window = activity.getWindow().getDecorView();
        // The decor view was laid out by setup; a zero width or height would make createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
