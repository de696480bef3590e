/*
 * Concrete camera controller that keeps the base lifecycle and frame counting unchanged and adds
 * toggling between front and back cameras.
 */
package screen.recorder.camera;

import android.content.Context;
import android.hardware.Camera;

public class Camera1Impl extends Camera1Base {
    public Camera1Impl(Context context) {
        super(context);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        super.onPreviewFrame(data, camera);
    }

    /**
     * Any id other than back switches to back.
     */
    public void switchCamera() {
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
    }

    @Override
    protected void onPreviewStarted() {
       
    }
}
