/*
 * Camera stand-in (stubs/, test scope): the phone's back and front cameras, added to Robolectric's
 * camera manager with the characteristics that CameraX reads when it binds.
 */
package devices;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class CameraDevices
{
    public static final float MAX_ZOOM = 4f;

    private CameraDevices()
    {
    }

    public static void install()
    {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        // Camera ids "0" and "1" get the back and front lenses, with the sensor orientations
        // passed here.
        shadowManager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90));
        shadowManager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270));
    }

    private static CameraCharacteristics characteristics(int lensFacing, int sensorOrientation)
    {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        // MAX_ZOOM bounds both the zoom ratio range and the older maximum digital zoom key, so
        // either key that CameraX reads gives 4.
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, MAX_ZOOM));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, MAX_ZOOM);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AE_MODE_ON});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO});
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AWB_MODE_AUTO});
        // Internal formats: 0x21 JPEG (BLOB), 0x22 PRIVATE (preview), 0x23 YUV_420_888.
        Size size = new Size(320, 240);
        // Each format offers only this one size, while ShadowImageCapture hands back 640x480
        // frames whatever size is chosen.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, size).addOutputSize(0x22, size).addOutputSize(0x23, size).build());
        return characteristics;
    }
}
