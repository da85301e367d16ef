/*
 * Camera stand-in (stubs/, test scope): Robolectric's camera completes no capture, so this shadow
 * of ImageCapture takes the picture. It hands the caller's callback, on the caller's executor, a
 * 640x480 JPEG frame that it makes, tagged with the bound camera's sensor rotation.
 */
package devices;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(ImageCapture.class)
public class ShadowImageCapture
{
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;

    @RealObject
    private ImageCapture realImageCapture;

    @Implementation
    public void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback)
    {
        // The frame is always the same dark-gray 640x480 JPEG, whatever resolution, flash or crop
        // the ImageCapture was set up with, where the real class delivers the camera's image.
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        int rotation = realImageCapture.getCamera().getCameraInfo().getSensorRotationDegrees();
        ImageProxy.PlaneProxy plane = answering(ImageProxy.PlaneProxy.class, Map.of("getBuffer", ByteBuffer.wrap(jpeg.toByteArray())));
        ImageInfo info = answering(ImageInfo.class, Map.of("getRotationDegrees", rotation));
        ImageProxy image = answering(ImageProxy.class, Map.of(
                "getPlanes", new ImageProxy.PlaneProxy[] {plane}, "getImageInfo", info,
                "getWidth", FRAME_WIDTH, "getHeight", FRAME_HEIGHT));
        executor.execute(() -> callback.onCaptureSuccess(image));
    }

    /** An object of that interface whose methods give these answers by name; the rest do nothing. */
    private static <T> T answering(Class<T> type, Map<String, Object> answers)
    {
        // Methods without an answer, close among them, return null and do nothing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName())));
    }
}
