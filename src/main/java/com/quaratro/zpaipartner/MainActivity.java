/*
 * Runs a camera screen whose result is a JPEG photo, taken with the shutter or picked from the
 * gallery, scaled so its longer side is 1000 px, or 800 px in TRANSLATE mode. onCreate reads the
 * caller's extras and checks the camera permission. Once the permission is granted, startCamera
 * binds a preview and an ImageCapture to this activity's lifecycle, and flash, zoom and camera
 * switching then act on the stored camera and cameraControl. A capture or gallery pick writes
 * photoBytes, and returnResult hands those bytes to ImageSelectionHolder and the mode,
 * multi-select flag, count and isFinish to the result Intent before the activity finishes. The
 * mode and multi-select choices live in fields and are redrawn by updateModeUi and updateUi.
 */
package com.quaratro.zpaipartner;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;

import databinding.ActivityMainBinding;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.NoWhenBranchMatchedException;
import kotlin.NotImplementedError;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import model.CameraMode;
import model.ImageSelectionHolder;

public final class MainActivity extends AppCompatActivity
{
    /**
     * Launches the system picker; its callback in the constructor turns the chosen image into
     * photoBytes and ends the activity, and openGallery is its only caller.
     */
    public final ActivityResultLauncher<Intent> galleryLauncher;
    /**
     * Camera last bound by startCamera or switchCamera, null before the first bind or when no
     * provider exists; the pinch-zoom listener reads its zoom state.
     */
    public Camera camera;
    public ActivityResultLauncher<String> cameraPermissionLauncher;
    /**
     * Lens to bind; it starts as the back camera and is flipped by switchCamera, and the
     * permission callback starts the camera with whatever it holds at that moment.
     */
    public CameraSelector cameraSelector;
    public ExecutorService cameraExecutor;
    /**
     * Capture use case created in startCamera; takePicture does nothing while it is null, and
     * switchCamera rebinds this same instance.
     */
    public ImageCapture imageCapture;
    public ProcessCameraProvider cameraProvider;
    public Preview preview;
    /**
     * Control of the bound camera, set only through setCameraControl after a bind;
     * getCameraControl throws while it is unset, and toggleFlash tests the field directly so a tap
     * before binding does not throw.
     */
    public CameraControl cameraControl;
    /**
     * Scene mode; it picks the highlighted label in updateModeUi and the scaling target in
     * scaleBitmap (800 px for TRANSLATE, 1000 px otherwise), and is sent back by name in
     * returnResult.
     */
    public CameraMode cameraMode;
    /**
     * Count shown in imageCountText and echoed back in the result; it is read from the "ImageNum"
     * extra and reset to 0 whenever multi-select is toggled.
     */
    public int imageNum;
    public boolean multiSelectMode;
    /**
     * Set only by the confirm button, so a result from the shutter or the gallery carries false.
     */
    public boolean isFinish;
    /**
     * Mirrors the torch state and the flash button icon; startCamera and switchCamera turn the
     * torch off and clear it after binding.
     */
    public boolean flashEnabled;
    /**
     * Bytes of the last JPEG produced by a capture or gallery pick, null until then; returnResult
     * passes them on through ImageSelectionHolder instead of the Intent.
     */
    public byte[] photoBytes;
    /**
     * Encoded image from the "IconImage" extra, decoded by updateUi for the thumbnail when the
     * count is above zero.
     */
    public byte[] iconImage;
    public ActivityMainBinding viewBinding;
    /**
     * Created at the end of onCreate and fed by onTouchEvent; its listener turns pinch gestures
     * into zoom ratios.
     */
    public ScaleGestureDetector scaleGestureDetector;

    public MainActivity()
    {
        super();
        this.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        this.cameraMode = CameraMode.SENTENCE;
        // Activity result launchers have to be registered before the activity reaches STARTED,
        // which is why this one is registered in the constructor. Cancelling the picker leaves the
        // activity open.
        this.galleryLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent intent = result.getData();
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        // readImageBytes already decodes the picked image and re-encodes it as
                        // JPEG at quality 100, so the bytes here are JPEG whatever the source
                        // format was.
                        byte[] bytes = MainActivity.this.readImageBytes(MainActivity.this, uri);
                        MainActivity.this.photoBytes = bytes;
                        // An item that could not be opened or decoded leaves the screen open, as a
                        // cancelled pick does.
                        if (bytes == null) {
                            return;
                        }
                        // The JPEG is decoded again so it can be scaled; for example, a 4000x3000
                        // pick in SENTENCE mode becomes 1000x750 before it is encoded once more.
                        Bitmap decoded = MainActivity.this.decodeBitmap(bytes);
                        Bitmap bitmap = decoded != null ? MainActivity.this.scaleBitmap(decoded) : null;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        }

                        // If the second decode yields null, nothing is written to the stream and
                        // photoBytes becomes a zero-length array, which is still returned.
                        MainActivity.this.photoBytes = stream.toByteArray();
                        // returnResult sets the result before finish, so the result is in place
                        // when the activity closes.
                        MainActivity.this.returnResult();
                        MainActivity.this.finish();
                    }
                }
            }
        });
    }

    public final Camera getCamera()
    {
        return this.camera;
    }

    /**
     * Returns the control of the bound camera, or throws Kotlin's
     * UninitializedPropertyAccessException if no bind has set it yet. In startCamera and
     * switchCamera that throw is caught and logged when binding yields no camera.
     */
    public final CameraControl getCameraControl()
    {
        CameraControl control = this.cameraControl;
        if (control == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cameraControl");
        }

        return control;
    }

    /**
     * Opens the content URI, decodes it to a Bitmap and re-encodes it as JPEG at quality 100. Any
     * failure is printed and turns into a null result, including a stream that cannot be opened or
     * an undecodable stream whose null Bitmap makes compress throw. try-with-resources closes the
     * input stream on both paths.
     */
    public final byte[] readImageBytes(Context context, Uri uri)
    {
        ContentResolver resolver = context.getContentResolver();

        try (InputStream inputStream = resolver.openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            byte[] bytes = out.toByteArray();
            out.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the whole array; BitmapFactory returns null when the bytes are not a decodable
     * image, and both callers check for that.
     */
    public final Bitmap decodeBitmap(byte[] jpegByteArray)
    {
        return BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The preview draws behind the transparent status bar.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.getWindow().setStatusBarColor(Color.TRANSPARENT);
        // The binding is inflated before setContentView and before any listener below touches its
        // views.
        this.viewBinding = ActivityMainBinding.inflate(this.getLayoutInflater());
        ActivityMainBinding binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        this.setContentView(binding.getRoot());
        // Registered here, still before STARTED, and before checkCameraPermission, whose rationale
        // dialog launches it. A grant starts the camera with the current selector; a denial shows
        // the settings dialog.
        this.cameraPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                MainActivity.this.startCamera(MainActivity.this.cameraSelector);
            } else {
                MainActivity.this.showPermissionDeniedDialog();
            }
        });
        // startCamera finishes its work in a listener that runs later on the main thread, so
        // camera, cameraControl and imageCapture stay null while onCreate continues.
        this.checkCameraPermission();
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.shutterButton.setOnClickListener(view -> MainActivity.this.takePicture());
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.flashButton.setOnClickListener(view -> MainActivity.this.toggleFlash());
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.switchCameraButton.setOnClickListener(view -> MainActivity.this.switchCamera());
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.galleryButton.setOnClickListener(view -> MainActivity.this.openGallery());
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.cancelButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            // No photo is placed in ImageSelectionHolder.
            MainActivity.this.setResult(RESULT_CANCELED, intent);
            MainActivity.this.finish();
        });
        // Multi-select starts off with its views hidden; readIntentExtras below may switch it on
        // from the caller's extra.
        this.multiSelectMode = false;
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        // INVISIBLE, not GONE, so the views keep their layout space.
        binding.thumbnailFrame.setVisibility(View.INVISIBLE);
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.thumbnailImage.setVisibility(View.INVISIBLE);
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.confirmButton.setVisibility(View.INVISIBLE);
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.imageCountText.setVisibility(View.INVISIBLE);
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.multiSelectButton.setBackgroundResource(R.drawable.c);
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.multiSelectButton.setOnClickListener(view -> MainActivity.this.toggleMultiSelect());
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        // The confirm button ends the screen with isFinish true and whatever photoBytes holds,
        // which is null if nothing was captured or picked here.
        binding.confirmButton.setOnClickListener(view -> {
            MainActivity.this.isFinish = true;
            MainActivity.this.returnResult();
            MainActivity.this.finish();
        });
        // Listeners are set first and readIntentExtras runs next, so the caller's mode and
        // multi-select state replace the defaults set above before the screen is shown.
        this.setupClickListeners();
        this.readIntentExtras();
        this.cameraExecutor = Executors.newSingleThreadExecutor();
        this.scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Pinch zoom, kept between 1x and the camera's maximum zoom ratio.
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                float scaleFactor = detector.getScaleFactor();
                Camera currentCamera = MainActivity.this.getCamera();
                CameraInfo cameraInfo = currentCamera != null ? currentCamera.getCameraInfo() : null;
                LiveData<ZoomState> zoomStateData;
                ZoomState zoomState;
                // The zoom state comes from LiveData and can be null before the camera reports
                // one; in that case no zoom is applied.
                if (cameraInfo != null && (zoomStateData = cameraInfo.getZoomState()) != null) {
                    zoomState = zoomStateData.getValue();
                } else {
                    zoomState = null;
                }

                // The current ratio is multiplied by the gesture's factor and clamped. At ratio
                // 2.0 with factor 1.5 and a maximum of 8.0 the new ratio is 3.0, while 1.2 with
                // factor 0.5 gives 0.6, which is raised to 1.0.
                float maxZoom = zoomState != null ? zoomState.getMaxZoomRatio() : 1.0F;
                Float newZoom = zoomState != null ? zoomState.getZoomRatio() * scaleFactor : null;
                Float clampedZoom = newZoom != null ? RangesKt.coerceIn(newZoom.floatValue(), 1.0F, maxZoom) : null;
                if (clampedZoom != null) {
                    try {
                        MainActivity.this.applyZoom(clampedZoom);
                    } catch (Exception e) {
                        throw new NotImplementedError("An operation is not implemented: Not yet implemented");
                    }
                }

                // Returning true tells the detector this scale step was handled, so the next
                // factor is measured from this event rather than accumulated from earlier ones.
                return true;
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ExecutorService executor = this.cameraExecutor;
        if (executor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cameraExecutor");
        }

        // Shuts down the executor created in onCreate, after which it accepts no new tasks.
        executor.shutdown();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch goes to the pinch detector first and then to the default handling; the null
        // check covers events that arrive before onCreate creates the detector.
        ScaleGestureDetector detector = this.scaleGestureDetector;
        if (detector != null) {
            detector.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    public final void readIntentExtras()
    {
        // A missing "isMultiSelectMode" means false and a missing "ImageNum" means 0. "IconImage"
        // is read only if present, so an earlier value is not replaced with null.
        boolean isMultiSelectMode = this.getIntent().getBooleanExtra("isMultiSelectMode", false);
        this.imageNum = this.getIntent().getIntExtra("ImageNum", 0);
        if (this.getIntent().hasExtra("IconImage")) {
            this.iconImage = this.getIntent().getByteArrayExtra("IconImage");
        }

        // The mode arrives as an enum constant name; valueOf throws IllegalArgumentException for
        // any other string, and a missing extra keeps the default SENTENCE.
        String selectedMode = this.getIntent().getStringExtra("CameraMode");
        if (selectedMode != null) {
            this.cameraMode = CameraMode.valueOf(selectedMode);
        }

        // multiSelectMode is set before updateUi, so the first redraw shows the caller's state.
        this.multiSelectMode = isMultiSelectMode;
        this.updateUi();
        this.updateModeUi();
    }

    public final void setCameraControl(CameraControl cameraControl)
    {
        this.cameraControl = cameraControl;
    }

    /**
     * Builds the activity result: the Intent carries the mode name, multi-select flag, count and
     * isFinish, while the image bytes go to ImageSelectionHolder. It only sets the result, and
     * each caller calls finish itself afterwards.
     */
    public final void returnResult()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("CameraMode", this.cameraMode.toString());
        resultIntent.putExtra("isMultiSelectMode", this.multiSelectMode);
        resultIntent.putExtra("ImageNum", this.imageNum);
        resultIntent.putExtra("isFinish", this.isFinish);
        ImageSelectionHolder.INSTANCE.setPhotoBytes(this.photoBytes);
        this.setResult(RESULT_OK, resultIntent);
    }

    /**
     * Runs only from onCreate. If the permission is already granted the camera starts at once;
     * otherwise the rationale dialog comes first.
     */
    public final void checkCameraPermission()
    {
        // Both denial paths show the same explanation before asking.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            this.startCamera(this.cameraSelector);
        } else if (this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            this.showCameraPermissionRationale(Manifest.permission.CAMERA);
        } else {
            this.showCameraPermissionRationale(Manifest.permission.CAMERA);
        }
    }

    /**
     * Only the positive button launches the system permission request, whose answer reaches the
     * launcher registered in onCreate. The negative button just closes the dialog and leaves no
     * camera bound.
     */
    private final void showCameraPermissionRationale(String permission)
    {
        Dialog dialog = new AlertDialog.Builder(this).setTitle("需要拍照权限").setMessage("智拍将为您创建会话场景，这需要用到相机来获取图片。点击确定后，请在弹出的系统提示中选择“允许”以开启相机功能").setPositiveButton("确定", (dialogInterface, which) -> {
            ActivityResultLauncher<String> launcher = MainActivity.this.cameraPermissionLauncher;
            if (launcher == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cameraPermissionLauncher");
            }

            launcher.launch(permission);
        }).setNegativeButton("取消", null).create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(getResources().getDrawable(R.drawable.e, null));
        }

        dialog.show();
    }

    /**
     * Shown when the request is denied; its positive button opens this app's details page in
     * system settings, addressed by the package name. Nothing here re-checks the permission on
     * return, since checkCameraPermission runs only from onCreate.
     */
    private final void showPermissionDeniedDialog()
    {
        Dialog dialog = new AlertDialog.Builder(this).setTitle("权限未授予").setMessage("您拒绝了拍照权限，无法使用智拍功能。如需启用，请到设置中修改权限。").setPositiveButton("去设置", (dialogInterface, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
            intent.setData(uri);
            MainActivity.this.startActivity(intent);
        }).setNegativeButton("取消", null).create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(getResources().getDrawable(R.drawable.e, null));
        }

        dialog.show();
    }

    /**
     * Gets the process camera provider asynchronously. Once it is ready, the listener on the main
     * thread builds a fresh Preview wired to previewView and a low-latency ImageCapture, then
     * binds both with the given selector.
     */
    public final void startCamera(CameraSelector cameraSelector)
    {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            ProcessCameraProvider provider;
            try {
                provider = cameraProviderFuture.get();
            } catch (Exception e) {
                // get() runs after the listener fires, so the future is complete; an
                // ExecutionException or InterruptedException from it is rethrown unchanged through
                // rethrow.
                throw rethrow(e);
            }

            MainActivity.this.cameraProvider = provider;
            Preview newPreview = new Preview.Builder().build();
            ActivityMainBinding binding = MainActivity.this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            newPreview.setSurfaceProvider(binding.previewView.getSurfaceProvider());
            MainActivity.this.preview = newPreview;
            MainActivity.this.imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();

            try {
                if (MainActivity.this.cameraProvider != null) {
                    // unbindAll clears any earlier use cases, so only this preview and capture
                    // stay bound to the lifecycle.
                    MainActivity.this.cameraProvider.unbindAll();
                }

                Camera boundCamera;
                if (MainActivity.this.cameraProvider != null) {
                    boundCamera = MainActivity.this.cameraProvider.bindToLifecycle(MainActivity.this, cameraSelector, MainActivity.this.preview, MainActivity.this.imageCapture);
                } else {
                    boundCamera = null;
                }

                // If no camera was bound, cameraControl keeps its earlier value or stays unset;
                // when it is unset, getCameraControl below throws and the catch logs it.
                MainActivity.this.camera = boundCamera;
                if (boundCamera != null) {
                    MainActivity.this.setCameraControl(boundCamera.getCameraControl());
                }

                // The torch is switched off and flashEnabled cleared together, so the next
                // toggleFlash turns it on.
                MainActivity.this.getCameraControl().enableTorch(false);
                MainActivity.this.flashEnabled = false;
            } catch (Exception e) {
                Log.e("##MainActivity", "Use case binding failed", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Starts the system picker for a single image; the outcome is handled in the constructor's
     * gallery callback.
     */
    public final void openGallery()
    {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        this.galleryLauncher.launch(intent);
    }

    /**
     * Flips between the back and front cameras and rebinds the preview and ImageCapture made by
     * startCamera to the new lens. The selector changes before the try, so it stays flipped even
     * when binding fails or no provider exists yet.
     */
    public final void switchCamera()
    {
        CameraSelector backCamera = CameraSelector.DEFAULT_BACK_CAMERA;
        this.cameraSelector = Intrinsics.areEqual(this.cameraSelector, backCamera) ? CameraSelector.DEFAULT_FRONT_CAMERA : backCamera;

        try {
            if (this.cameraProvider != null) {
                this.cameraProvider.unbindAll();
            }

            Camera boundCamera;
            if (this.cameraProvider != null) {
                boundCamera = this.cameraProvider.bindToLifecycle(this, this.cameraSelector, this.preview, this.imageCapture);
            } else {
                boundCamera = null;
            }

            this.camera = boundCamera;
            if (boundCamera != null) {
                this.setCameraControl(boundCamera.getCameraControl());
            }

            // Every bind starts with the torch off, so flashEnabled and the button icon are reset
            // with it.
            this.getCameraControl().enableTorch(false);
            this.flashEnabled = false;
            this.viewBinding.flashButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.a));
        } catch (Exception e) {
            Log.e("##MainActivity", "Use case binding failed", e);
        }
    }

    /**
     * Captures one frame in memory; the callback runs on the main thread, so it can set fields and
     * finish the activity directly.
     */
    public final void takePicture()
    {
        // There is no capture until startCamera has built the use case, so a tap before that does
        // nothing.
        ImageCapture capture = this.imageCapture;
        if (capture == null) {
            return;
        }

        capture.takePicture(ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy imageProxy)
            {
                // The first plane holds the encoded JPEG, which is copied into a byte array before
                // decoding.
                ByteBuffer buffer = imageProxy.getPlanes()[0].getBuffer();
                int rotation = imageProxy.getImageInfo().getRotationDegrees();
                // The frame is rotated by the reported degrees so the bitmap comes out upright.
                // For example, a 4000x3000 frame at 90 degrees becomes 3000x4000 and is then
                // scaled to 750x1000 in SENTENCE mode.
                if (rotation > 0) {
                    int remaining = buffer.remaining();
                    byte[] bytes = new byte[remaining];
                    buffer.get(bytes);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, remaining);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    Bitmap scaledBitmap = MainActivity.this.scaleBitmap(rotatedBitmap);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    MainActivity.this.photoBytes = outputStream.toByteArray();
                } else {
                    // With no rotation, the decoded frame is only checked and scaled.
                    int remaining = buffer.remaining();
                    byte[] bytes = new byte[remaining];
                    buffer.get(bytes);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, remaining);
                    // checkNotNull throws a NullPointerException if the frame could not be
                    // decoded.
                    Intrinsics.checkNotNull(bitmap);
                    Bitmap scaledBitmap = MainActivity.this.scaleBitmap(bitmap);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    MainActivity.this.photoBytes = outputStream.toByteArray();
                }

                // The ImageProxy is closed only after its buffer has been copied out.
                imageProxy.close();
                Log.d("##MainActivity", "##Photo capture succeeded:");
                // One capture ends the screen even in multi-select mode, and the result carries
                // isFinish false.
                MainActivity.this.returnResult();
                MainActivity.this.finish();
            }

            @Override
            public void onError(ImageCaptureException exception)
            {
                // A failed capture is only logged, and the screen stays open for another try.
                Log.e("##MainActivity", "##Photo capture failed: " + exception.getMessage(), exception);
            }
        });
    }

    public final void toggleFlash()
    {
        ActivityMainBinding binding = this.viewBinding;
        // The button icon, the torch and flashEnabled change together, and later toggles rely on
        // that. Before a camera is bound there is no torch, and the tap does nothing.
        if (this.cameraControl == null) {
            return;
        }

        if (this.flashEnabled) {
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.flashButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.a));
            this.getCameraControl().enableTorch(false);
            this.flashEnabled = false;
        } else {
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.flashButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.b));
            this.getCameraControl().enableTorch(true);
            this.flashEnabled = true;
        }
    }

    /**
     * Switching multi-select either way resets the count to 0 before the redraw, so imageCountText
     * shows 0 and the thumbnail falls back to the gallery icon.
     */
    public final void toggleMultiSelect()
    {
        this.imageNum = 0;
        if (this.multiSelectMode) {
            this.multiSelectMode = false;
        } else {
            this.multiSelectMode = true;
        }

        this.updateUi();
    }

    /**
     * Shows thumbnailFrame, thumbnailImage, confirmButton and imageCountText only in multi-select
     * mode and sets the button background to match. It then writes the count and the thumbnail in
     * both modes.
     */
    public final void updateUi()
    {
        ActivityMainBinding binding;
        if (this.multiSelectMode) {
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.thumbnailFrame.setVisibility(View.VISIBLE);
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.thumbnailImage.setVisibility(View.VISIBLE);
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.confirmButton.setVisibility(View.VISIBLE);
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.imageCountText.setVisibility(View.VISIBLE);
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.multiSelectButton.setBackgroundResource(R.drawable.d);
        } else {
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.thumbnailFrame.setVisibility(View.INVISIBLE);
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.thumbnailImage.setVisibility(View.INVISIBLE);
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.confirmButton.setVisibility(View.INVISIBLE);
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.imageCountText.setVisibility(View.INVISIBLE);
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            binding.multiSelectButton.setBackgroundResource(R.drawable.c);
        }

        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.imageCountText.setText(String.valueOf(this.imageNum));
        // The thumbnail uses iconImage only when the count is above zero. A landscape icon such as
        // 1000x750 is turned 90 degrees on screen, a portrait or square one is shown unrotated,
        // and an undecodable icon leaves the thumbnail as it was.
        if (this.imageNum > 0 && this.iconImage != null) {
            Bitmap bitmap = this.decodeBitmap(this.iconImage);
            if (bitmap != null) {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    binding = this.viewBinding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                    }

                    binding.thumbnailImage.setRotation(90.0F);
                } else {
                    binding = this.viewBinding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                    }

                    binding.thumbnailImage.setRotation(0.0F);
                }

                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.thumbnailImage.setImageBitmap(bitmap);
            }
        } else {
            binding = this.viewBinding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            // With a zero count or no icon, the platform gallery icon is shown.
            binding.thumbnailImage.setImageResource(android.R.drawable.ic_menu_gallery);
        }
    }

    /**
     * Sets the title for the current mode and shows its label in bold, opaque white. The other two
     * labels get the default typeface and white at alpha 0xCC, about 80 percent opacity, and each
     * case returns after setting all seven properties.
     */
    public final void updateModeUi()
    {
        ActivityMainBinding binding;
        switch (this.cameraMode) {
            case SENTENCE: {
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.modeTitleText.setText(this.getString(R.string.b));
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.sentenceModeText.setTypeface(Typeface.DEFAULT_BOLD);
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.dialogModeText.setTypeface(Typeface.DEFAULT);
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.translateModeText.setTypeface(Typeface.DEFAULT);
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.sentenceModeText.setTextColor(Color.parseColor("#FFFFFF"));
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.dialogModeText.setTextColor(Color.parseColor("#CCFFFFFF"));
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.translateModeText.setTextColor(Color.parseColor("#CCFFFFFF"));
                return;
            }
            case DIALOG: {
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.modeTitleText.setText(this.getString(R.string.a));
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.sentenceModeText.setTypeface(Typeface.DEFAULT);
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.dialogModeText.setTypeface(Typeface.DEFAULT_BOLD);
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.translateModeText.setTypeface(Typeface.DEFAULT);
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.sentenceModeText.setTextColor(Color.parseColor("#CCFFFFFF"));
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.dialogModeText.setTextColor(Color.parseColor("#FFFFFF"));
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.translateModeText.setTextColor(Color.parseColor("#CCFFFFFF"));
                return;
            }
            case TRANSLATE: {
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.modeTitleText.setText(this.getString(R.string.c));
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.sentenceModeText.setTypeface(Typeface.DEFAULT);
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.dialogModeText.setTypeface(Typeface.DEFAULT);
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.translateModeText.setTypeface(Typeface.DEFAULT_BOLD);
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.sentenceModeText.setTextColor(Color.parseColor("#CCFFFFFF"));
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.dialogModeText.setTextColor(Color.parseColor("#CCFFFFFF"));
                binding = this.viewBinding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                }

                binding.translateModeText.setTextColor(Color.parseColor("#FFFFFF"));
                return;
            }
            default:
                // Reached by any CameraMode value other than the three handled above.
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Scales so the longer side equals the target while keeping the aspect ratio, and smaller
     * images are enlarged too. For example, 4000x3000 in TRANSLATE mode gives a factor of 0.2 and
     * 800x600, and 500x400 in SENTENCE mode gives 2.0 and 1000x800; the int casts drop any
     * fraction.
     */
    public final Bitmap scaleBitmap(Bitmap originalBitmap)
    {
        // The longer side is scaled to the target size.
        double targetSize = this.cameraMode == CameraMode.TRANSLATE ? 800.0 : 1000.0;
        int width = originalBitmap.getWidth();
        double scaleFactor = targetSize / (originalBitmap.getHeight() > width ? originalBitmap.getHeight() : width);
        return Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * scaleFactor), (int) (originalBitmap.getHeight() * scaleFactor), true);
    }

    /**
     * Throws through getCameraControl if no camera has been bound; the future returned by
     * setZoomRatio is not examined.
     */
    public final void applyZoom(float zoomRatio)
    {
        this.getCameraControl().setZoomRatio(zoomRatio);
    }

    /**
     * SENTENCE and DIALOG show the multi-select button and leave multiSelectMode as it is.
     * TRANSLATE hides the button, turns multi-select off and calls updateUi so the thumbnail,
     * count and confirm views hide too. None of the three changes the count.
     */
    public final void setupClickListeners()
    {
        ActivityMainBinding binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.sentenceModeText.setOnClickListener(view -> {
            MainActivity.this.cameraMode = CameraMode.SENTENCE;
            ActivityMainBinding dBinding = MainActivity.this.viewBinding;
            if (dBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            dBinding.multiSelectButton.setVisibility(View.VISIBLE);
            MainActivity.this.updateModeUi();
        });
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.dialogModeText.setOnClickListener(view -> {
            MainActivity.this.cameraMode = CameraMode.DIALOG;
            ActivityMainBinding dBinding = MainActivity.this.viewBinding;
            if (dBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            dBinding.multiSelectButton.setVisibility(View.VISIBLE);
            MainActivity.this.updateModeUi();
        });
        binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        }

        binding.translateModeText.setOnClickListener(view -> {
            MainActivity.this.cameraMode = CameraMode.TRANSLATE;
            // multiSelectMode is cleared before updateUi, which reads it to choose which views to
            // hide.
            MainActivity.this.multiSelectMode = false;
            ActivityMainBinding dBinding = MainActivity.this.viewBinding;
            if (dBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            }

            dBinding.multiSelectButton.setVisibility(View.INVISIBLE);
            MainActivity.this.updateModeUi();
            MainActivity.this.updateUi();
        });
    }
}
