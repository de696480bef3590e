/*
 * Opens a legacy android.hardware.Camera, configures it, and streams its preview into a
 * TextureView's SurfaceTexture. It counts frames through a preview callback that reuses buffers.
 * Three flags coordinate the lifecycle: start() records the request, the surface callbacks record
 * whether a texture exists, and startPreview opens the device only when both hold and it is not
 * already running. Opening sets the display orientation, binds the texture, picks parameters
 * (frame rate, preview size, focus, white balance), queues callback buffers and starts the
 * preview, then notifies the subclass and listener. A view transform rotates and scales the
 * preview to the view whenever the surface appears or changes size; setTextureView must come
 * before the surface exists for these callbacks to arrive.
 */
package screen.recorder.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import screen.recorder.utils.DeviceUtils;
import screen.recorder.utils.DisplayUtils;
import screen.recorder.utils.StringUtils;

public abstract class Camera1Base implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    /**
     * Set by start and cleared only by release, so the camera reopens after its surface is
     * recreated.
     */
    protected boolean started;
    /**
     * True from the moment startPreview begins opening until stopCamera; while set it blocks a
     * second open.
     */
    protected boolean running;
    protected boolean surfaceReady;
    protected Camera camera;
    protected Camera.Parameters parameters = null;
    protected PreparedListener preparedListener;
    protected ErrorListener errorListener;
    /**
     * Requested preview rate; configureParameters may replace it with a supported rate of at most
     * 25, otherwise this value stays.
     */
    protected int frameRate = 15;
    protected List<Camera.Size> supportedPreviewSizes;
    /**
     * Incremented on the camera's callback thread for each preview frame delivered.
     */
    protected volatile long frameCount = 0;
    protected SurfaceTexture surfaceTexture;
    private Context context;
    private TextureView textureView;
    /**
     * Passed directly as the device index to Camera.open and Camera.getCameraInfo; defaults to the
     * front-facing constant.
     */
    protected int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Falls back to the back-facing id when no front camera is reported, including on releases
     * before Gingerbread.
     */
    public Camera1Base(Context context) {
        this.context = context;
        if (!hasFrontCamera()) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * If the surface is not ready yet, onSurfaceTextureAvailable opens the camera once it arrives.
     */
    public void start() {
        started = true;
        if (surfaceReady) {
            startPreview();
        }
    }

    /**
     * Called after camera.startPreview succeeds and before the prepared listener fires.
     */
    protected abstract void onPreviewStarted();

    /**
     * Orders sizes by pixel area, ascending; used to pick the largest picture size and the
     * smallest or largest preview candidate.
     */
    class AreaComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size a, Camera.Size b) {
            return compareArea(a, b);
        }

        public int compareArea(Camera.Size a, Camera.Size b) {
            // Widened to long so the width-by-height product cannot overflow int.
            long aArea = (long) a.width * a.height;
            long bArea = (long) b.width * b.height;

            if (aArea == bArea) {
                return 0;
            } else {
                return aArea > bArea ? 1 : -1;
            }
        }
    }

    /**
     * Edits parameters just read from the open camera; the caller applies them with setParameters
     * afterwards, so nothing here reaches the device directly. Needs textureView set, since the
     * preview size is fitted to the view.
     */
    protected void configureParameters() {
        if (parameters == null)
            return;

        List<Integer> supportedRates = parameters.getSupportedPreviewFrameRates();

        if (supportedRates != null) {
            // Example: supported rates 15, 24, 30 lack 25; after sorting, the scan from the end
            // skips 30 and picks 24. If every rate exceeds 25, frameRate keeps its previous value.
            if (!supportedRates.contains(25)) {
                Collections.sort(supportedRates);
                // Loop from the end and find the highest preview frame rate not above 25
                for (int i = supportedRates.size() - 1; i >= 0; i--) {
                    if (supportedRates.get(i) <= 25) {
                        frameRate = supportedRates.get(i);
                        break;
                    }
                }
            } else {
                frameRate = 25;
            }
        }
        parameters.setPreviewFrameRate(frameRate);
        // Also stores previewSize, which applyTransform later reads.
        updatePreviewSize(textureView.getWidth(), textureView.getHeight());
        // NV21 is the format startPreviewCallbacks reads back to size its buffers.
        parameters.setPreviewFormat(ImageFormat.NV21);
        String focusMode = chooseFocusMode();
        // A null choice leaves the camera's default focus mode in place.
        if (StringUtils.isNotEmptyString(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (supportsValue(parameters.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
        // Vendor key read as a string; stabilization is only requested when the device advertises
        // it.
        if ("true".equals(parameters.get("video-stabilization-supported"))) {
            parameters.set("video-stabilization", "true");
        }
        // The listed models skip these vendor mode keys; all others get both spellings set to 1.
        if (!DeviceUtils.modelContains("GT-N7100", "GT-I9308", "GT-I9300")) {
            parameters.set("cam_mode", 1);
            parameters.set("cam-mode", 1);
        }
    }

    /**
     * Picks continuous-picture focus for a few model names that support it, otherwise
     * continuous-video, then auto; returns null if none is supported or parameters is absent.
     */
    private String chooseFocusMode() {
        String focusMode = null;
        if (parameters != null) {
            List<String> supportFocusModes = parameters.getSupportedFocusModes();
            if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3")) && supportsValue(supportFocusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            } else {
                if (!supportsValue(supportFocusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    if (supportsValue(supportFocusModes, Camera.Parameters.FOCUS_MODE_AUTO)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                    }
                } else {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                }
            }
        }
        return focusMode;
    }

    /**
     * Unlike the surface-destroyed path, clears started and drops the view, so no later surface
     * callback reopens the camera; setTextureView and start are needed to reuse it.
     */
    public void release() {
        stopCamera();
        surfaceTexture = null;
        textureView = null;
        started = false;
        surfaceReady = false;
    }

    /**
     * Computes the clockwise rotation aligning the sensor image with the display. Example: a front
     * sensor at 270 with display at 0 gives (270+0)%360=270, then (360-270)%360=90; a back sensor
     * at 90 with display at 90 gives (90-90+360)%360=0.
     */
    public void setCameraDisplayOrientation(int cameraId, Camera camera) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = rotationToDegrees(rotation);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        try {
            // Failures are only printed so opening continues.
            camera.setDisplayOrientation(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Each buffer is handed back so the camera can fill it again; with only three queued, later
     * frames would be dropped once all were held.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        frameCount++;
        camera.addCallbackBuffer(data);
    }

    /**
     * Opens the camera before applyTransform so the transform sees the camera and preview size;
     * without an open camera the transform call returns early.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        surfaceReady = true;
        if (started && !running) {
            startPreview();
        }
        applyTransform(DisplayUtils.getDisplayRotation(context), width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera is stopped with its surface; started stays set, so onSurfaceTextureAvailable
        // opens it again on the new surface. Returning true lets the view release the texture.
        stopCamera();
        surfaceTexture = null;
        surfaceReady = false;
        return true;
    }

    /**
     * Refreshes the stored texture and refits the preview transform to the new view size.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        applyTransform(DisplayUtils.getDisplayRotation(context), width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * With a known preview size, queues three buffers sized for one frame and uses the buffered
     * callback; otherwise uses the unbuffered callback. Example: 1280x720 NV21 at 12 bits per
     * pixel gives 1280*720*12/8 = 1,382,400 bytes per buffer.
     */
    protected void startPreviewCallbacks() {
        Camera.Size size = parameters.getPreviewSize();
        if (size != null) {
            PixelFormat pixelFormat = new PixelFormat();
            PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), pixelFormat);
            int bufferSize = size.width * size.height * pixelFormat.bitsPerPixel / 8;
            try {
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.setPreviewCallbackWithBuffer(this);
            } catch (OutOfMemoryError o) {
                // If allocation fails, the buffered callback is never registered, so no frames are
                // counted.
                Log.e("Camera1Base", "startPreview...setPreviewCallback...", o);
            }
            Log.e("Camera1Base", "startPreview...setPreviewCallbackWithBuffer..."
                    + "width:" + size.width
                    + " height:" + size.height);
        } else {
            camera.setPreviewCallback(this);
        }
    }

    /**
     * Registers this object as surface listener; a null view is ignored and the previous one kept.
     */
    public void setTextureView(TextureView view) {
        if (view != null) {
            textureView = view;
            textureView.setSurfaceTextureListener(this);
        }
    }

    public void startPreview() {
        // Running is set before opening, so repeated or re-entrant calls do nothing until
        // stopCamera clears it, including after a failed open.
        if (!running && surfaceTexture != null && started) {
            running = true;
            try {
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                } else {
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
                if (camera == null) {
                    // Routed to the catch below, which reports 102.
                    throw new Exception("CameraNotSupportException");
                }
                setCameraDisplayOrientation(cameraId, camera);
                try {
                    // A failure here reports 101 but opening continues.
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    if (errorListener != null) {
                        errorListener.onError(101, 101);
                    }
                }
                // Parameters must come from the open device before configureParameters, which
                // relies on them and on supportedPreviewSizes.
                parameters = camera.getParameters();
                supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                configureParameters();
                camera.setParameters(parameters);
                // Buffers are queued before startPreview so the first frames have somewhere to
                // land.
                startPreviewCallbacks();
                camera.startPreview();
                onPreviewStarted();
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (errorListener != null) {
                    errorListener.onError(102, 102);
                }
                Log.e("Camera1Base", "startPreview fail :" + e.getMessage());
            }
        }
    }

    /**
     * Touches the device only when one is open, but always clears running so startPreview can open
     * again; release errors are logged and the reference is still dropped.
     */
    public void stopCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            } catch (Exception ex) {
                Log.e("Camera1Base", "stopPreview...");
            }
            camera = null;
        }
        running = false;
    }

    /**
     * Closes the current device and reopens; the reopen happens only if start was called and a
     * surface exists.
     */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
        stopCamera();
        startPreview();
    }

    private boolean supportsValue(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    /**
     * Scans each camera's info for a front-facing one; returns false before Gingerbread or if the
     * query throws.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @SuppressLint("NewApi")
    public static boolean hasFrontCamera() {
        if (!DeviceUtils.isGingerbreadOrLater()) {
            return false;
        }
        boolean cameraReady = false;
        try {
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraReady = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cameraReady;
    }

    /**
     * Chooses a preview size at least as large as the view, in the aspect of the largest picture
     * size, capped at 1920x1080 and the display size. Any exception is logged and reported as 101,
     * leaving previewSize unchanged.
     */
    private void updatePreviewSize(int previewWidth, int previewHeight) {
        try {
            //get max supported capture size
            Camera.Size maxCaptureSize = Collections.max(parameters.getSupportedPictureSizes(), new AreaComparator());
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Camera.CameraInfo info =
                    new Camera.CameraInfo();
            int rotation = windowManager.getDefaultDisplay().getRotation();
            boolean swappedDimensions = false;
            Camera.getCameraInfo(cameraId, info);
            // Swaps when the sensor orientation is perpendicular to the display, so view
            // dimensions are compared in sensor terms.
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (info.orientation == 90 || info.orientation == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (info.orientation == 0 || info.orientation == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    Log.e("Camera1Base", "Display rotation is invalid: " + rotation);
            }
            Point displaySize = new Point();
            windowManager.getDefaultDisplay().getSize(displaySize);
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;
            int rotatedPreviewHeight = previewHeight;
            int rotatedPreviewWidth = previewWidth;
            // Example: portrait ROTATION_0 with a sensor at 90 swaps, so a 1080x1920 view asks for
            // at least 1920x1080, and a 1080x2340 display allows 2340x1080, capped to 1920x1080.
            if (swappedDimensions) {
                rotatedPreviewHeight = previewWidth;
                rotatedPreviewWidth = previewHeight;
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
            }
            if (maxPreviewWidth > 1920) {
                maxPreviewWidth = 1920;
            }
            if (maxPreviewHeight > 1080) {
                maxPreviewHeight = 1080;
            }
            Camera.Size previewSize =
                    selectPreviewSize(supportedPreviewSizes, rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, maxCaptureSize);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            this.previewSize = previewSize;
        } catch (Exception e) {
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(101, 101);
            }
        }

    }

    /**
     * Keeps sizes within the maximum whose height equals width*h/w in integer arithmetic. Among
     * those at least minWidth by minHeight it returns the smallest by area; failing that, the
     * largest smaller one; otherwise the first listed size. Example: aspect 4000x3000 accepts
     * 1440x1080, since 1440*3000/4000 = 1080.
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes, int minWidth, int minHeight, int maxWidth, int maxHeight, Camera.Size aspect) {
        if (sizes == null)
            return null;
        List<Camera.Size> validPreviewSizes = new ArrayList<>();
        List<Camera.Size> invalidPreviewSizes = new ArrayList<>();
        int w = aspect.width;
        int h = aspect.height;
        for (Camera.Size option : sizes) {
            if (option.width <= maxWidth && option.height <= maxHeight && option.height == option.width
                    * h / w) {
                if (option.width >= minWidth && option.height >= minHeight) {
                    validPreviewSizes.add(option);
                } else {
                    invalidPreviewSizes.add(option);
                }
            }
        }
        if (validPreviewSizes.size() > 0) {
            return Collections.min(validPreviewSizes, new AreaComparator());
        } else if (invalidPreviewSizes.size() > 0) {
            return Collections.max(invalidPreviewSizes, new AreaComparator());

        } else {
            Log.e("Camera1Base", "Couldn't find any suitable preview size");
            return sizes.get(0);

        }
    }

    /**
     * Same formula as setCameraDisplayOrientation; if the info lookup throws, the zeroed default
     * info is treated as a back camera at orientation 0.
     */
    private int computeOrientation(int degree, int currentCameraId) {
        int orientation = 0;
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(currentCameraId, info);
        } catch (Exception e) {

        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (info.orientation + degree) % 360;
            orientation = (360 - orientation) % 360;
        } else {  // back-facing camera
            orientation = (info.orientation - degree + 360) % 360;
        }
        return orientation;
    }


    /**
     * Does nothing until the camera is open and a preview size is chosen.
     */
    public void applyTransform(int displayRotation, int width, int height) {
        Matrix transform;
        if (textureView == null || previewSize == null || context == null || camera == null) {
            return;
        }
        int degree = rotationToDegrees(displayRotation);
        int orientation = computeOrientation(degree, cameraId);
        //rotate preview
        try {
            camera.setDisplayOrientation(orientation);
        } catch (Throwable ignored) {
        }
        // Transform the camera capture size to match the view size
        transform = new Matrix();
        // Set the source area to be the entire view.
        RectF previewRect = new RectF(0, 0, width, height);
        // At 90 or 270 degrees the preview size is used as reported; otherwise width and height
        // are swapped to match the rotated image.
        RectF textureRect;
        // Rotate things if needed.
        if (90 == degree || 270 == degree) {
            textureRect = new RectF(0, 0, previewSize.width, previewSize.height);
        } else {
            textureRect = new RectF(0, 0, previewSize.height, previewSize.width);
        }

        // Center the destination rect on the view.
        textureRect.offset(previewRect.centerX() - textureRect.centerX(),
                previewRect.centerY() - textureRect.centerY());

        // Maps the whole view onto the centered texture rectangle; the scale below is then applied
        // about the view center.
        transform.setRectToRect(previewRect, textureRect, Matrix.ScaleToFit.FILL);

        // Scale so the preview fills the view.
        float scale = Math.max(
                (float) height / previewSize.height,
                (float) width / previewSize.width);
        // The scale is the larger of the view-to-preview ratios per axis, so the preview covers
        // both view dimensions.
        transform.postScale(scale, scale, previewRect.centerX(), previewRect.centerY());
        textureView.setTransform(transform);
    }

    /**
     * Unknown values map to 0, like ROTATION_0.
     */
    private int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Set by updatePreviewSize and read by applyTransform; null until a size is chosen.
     */
    private Camera.Size previewSize;

    /**
     * Receives 101 when the texture or preview size cannot be set and 102 when opening fails, the
     * same code in both arguments.
     */
    public interface ErrorListener {
        void onError(int what, int extra);
    }

    /**
     * Called after each successful preview start.
     */
    public interface PreparedListener {
        void onPrepared();
    }


}
