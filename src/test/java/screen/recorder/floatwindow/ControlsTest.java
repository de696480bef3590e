/*
 * Drives the recorder's on-screen controls end to end inside Robolectric: the float ball menu, the
 * notification buttons, the permission prompt, the countdown overlay, the parameter and tools
 * screens, the camera preview window and shake-to-stop. Each test runs against a freshly created
 * ScreenRecordService after setUp has wiped the recorder's singletons and capture grant, so no
 * state leaks between tests. The helpers work in a fixed order: a control is tapped, the main
 * looper is idled so posted work runs, and the helper that answers the permission prompt must be
 * called before recording can start. Windows are found by scanning the views that the window
 * manager shadow holds.
 */
package screen.recorder.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import screen.recorder.R;
import screen.recorder.Thirdparty.FloatCountDownManager;
import screen.recorder.Thirdparty.FloatCountDownView;
import screen.recorder.camera.Camera1Impl;
import screen.recorder.camera.overlay.CameraPreviewCard;
import screen.recorder.camera.overlay.CameraWindowManager;
import screen.recorder.camera.overlay.DragLayout;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.modules.event.RecordingPrepareReady;
import screen.recorder.modules.floatview.floatball.FloatBall;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import screen.recorder.modules.screen.ParameterSettingActivity;
import screen.recorder.modules.screen.RecordingCompletedActivity;
import screen.recorder.modules.screen.ScreenRecordPermissionPromptActivity;
import screen.recorder.modules.screen.ToolsActivity;
import screen.recorder.modules.service.ScreenRecordService;
import screen.recorder.notification.RecorderNotification;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.standin.ScreenCaptureDevice;
import screen.recorder.testing.MediaStoreStandIn;
import screen.recorder.testing.RecorderSingletons;
import screen.recorder.testing.ShadowCaptureDevice;
import screen.recorder.testing.ShadowSurfaceInputCodec;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.ShakeDetector;
import screen.recorder.widget.floatwindow.menu.FloatMenuGroup;

/** The recording controls: float ball, notification, permission prompt, countdown, shake. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCaptureDevice.class, ShadowSurfaceInputCodec.class, MediaStoreStandIn.Scanner.class})
public class ControlsTest {
    // The application every singleton and helper is built from; all windows, notifications and
    // preferences in a test go through it.
    private final Application app = RuntimeEnvironment.getApplication();
    // Kept so tearDown can destroy the same service instance that setUp created.
    private ServiceController<ScreenRecordService> service;

    // Runs before each test so every singleton, grant and preference starts from the same known
    // state.
    @Before
    public void setUp() throws Exception {
        // singletons keep the context of an earlier test
        for (Class<?> c : new Class<?>[]{EventBus.class, CaptureScreenRecorder.class, FloatManager.class,
                RecorderNotification.class, ShakeDetector.class, FloatCountDownManager.class, CameraWindowManager.class}) {
            // Clears every static field whose type is the class itself, which is where these
            // classes hold their shared instance, so the next getInstance call builds a new one
            // bound to this test's application.
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Resets the further shared state that the reflection loop above does not reach.
        RecorderSingletons.reset();
        // Drops the media projection and result code left by an earlier grant, so each test has to
        // go through the consent flow again before it can record.
        Object holder = ReflectionHelpers.getStaticField(CaptureScreenRecorder.class, "projectionHolder");
        ReflectionHelpers.setField(holder, "projection", null);
        ReflectionHelpers.setStaticField(CaptureScreenRecorder.class, "resultCode", 0);
        // Overlay windows are allowed by default; the overlay-refusal test turns this off on its
        // own.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts for external storage, 100000 in all and 50000 free, so storage
        // checks find room to write.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        shadowOf(app).grantPermissions(PermissionHelper.STORAGE_AUDIO_PERMISSIONS);
        // Preferences the recording flow reads: a countdown of 0 makes recording begin right after
        // consent, and audio stays off; the countdown tests set their own value.
        PrefsHelper.putPref(app, "pref_last_time", System.currentTimeMillis());
        PrefsHelper.putPref(app, "pref_count_down_key", 0);
        PrefsHelper.putPref(app, "pref_enable_audio_key", false);
        // Adds one H.264 encoder, up to 1920 by 1920, that accepts a surface as input, so the
        // recorder finds a codec it can configure.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1920)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        MediaStoreStandIn.install();
        // create() alone runs the service's onCreate, which the notification tests depend on for
        // the posted notification.
        service = Robolectric.buildService(ScreenRecordService.class).create();
    }

    @After
    public void tearDown() {
        // Controllers go first, while the service they belong to is still alive.
        recorder().destroyControllers();
        service.destroy();
    }

    private CaptureScreenRecorder recorder() {
        return CaptureScreenRecorder.getInstance(app);
    }

    // Returns the first view of the given type among the windows the window manager holds, or null
    // when none is shown; tests use the null result to check that a window was removed.
    private <T> T window(Class<T> type) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View v : views) {
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permission prompt that the recorder opened: the user allows screen capture. */
    private void allowCapture() {
        // The tapped control must have started the permission prompt; any other next activity
        // fails here.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenRecordPermissionPromptActivity.class.getName(), next.getComponent().getClassName());
        Activity prompt = Robolectric.buildActivity(ScreenRecordPermissionPromptActivity.class, next).setup().get();
        // The prompt asks the system for capture consent; answering that request with RESULT_OK
        // and a grant is what the user's approval looks like to it.
        ShadowActivity.IntentForResult consent = shadowOf(prompt).getNextStartedActivityForResult();
        shadowOf(prompt).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCaptureDevice.grant());
        idle();
    }

    // Opens the float menu by tapping the ball, then taps the item stored under the given id in
    // the menu's map; the item must exist or the lookup yields null.
    private void tapMenu(int id) {
        window(FloatBall.class).performClick();
        window(FloatMenuGroup.class).getMenuMap().get(id).performClick();
        idle();
    }

    @Test
    public void floatBallMenuRecordsAndStops() {
        FloatManager.getInstance(app).show();
        assertNotNull(window(FloatBall.class));
        // Tapping 1000 on an idle recorder hides the ball and opens the permission prompt; the
        // latest toast is the failure message, so any refusal shows up in the report.
        tapMenu(1000);
        assertNull(ShadowToast.getTextOfLatestToast(), window(FloatBall.class));
        allowCapture();
        assertTrue(recorder().isRecording());
        assertNotNull(window(FloatBall.class));
        // Item 1004 toggles: the first tap pauses and the second resumes.
        tapMenu(1004);
        assertTrue(recorder().isPaused());
        tapMenu(1004);
        assertFalse(recorder().isPaused());
        // Item 1005 ends the recording, and the completed screen is opened next.
        tapMenu(1005);
        assertFalse(recorder().isRecording());
        assertEquals(RecordingCompletedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The user's grant as the prompt hands it over, without the prompt. */
    private void granted() {
        // Puts the result code and the grant under the extras the prompt would send, so the
        // recorder holds a capture grant without any activity being started.
        Intent result = new Intent().putExtra("result_code", Activity.RESULT_OK).putExtra("data", ScreenCaptureDevice.grant());
        recorder().handlePermissionResult(app, result);
    }

    private View notificationView(int id) {
        // Reads the notification posted under id 1000 and inflates its remote views into a
        // throwaway parent, so buttons can be found and clicked like ordinary views.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
        return n.contentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    private void tapNotification(int id) {
        notificationView(id).performClick();
        idle();
    }

    @Test
    public void notificationButtonsDoWhatTheySay() {
        // With no recording yet, the pause button starts one, which first goes through the
        // permission prompt.
        tapNotification(R.id.noti_pause_record1);
        allowCapture();
        assertTrue(recorder().isRecording());
        tapNotification(R.id.noti_pause_record1);
        assertTrue(recorder().isPaused());
        // The label is read from a fresh inflation, so it proves the notification itself was
        // reposted with the new text.
        assertEquals("Resume", ((TextView) notificationView(R.id.noti_pause_record1)).getText().toString());
        tapNotification(R.id.noti_pause_record1);
        assertFalse(recorder().isPaused());
        tapNotification(R.id.capture_button_settings);
        assertEquals(ToolsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tapNotification(R.id.noti_stop_record);
        assertFalse(recorder().isRecording());
        assertEquals(RecordingCompletedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After the stop, this button removes the notification, leaving the manager with none.
        tapNotification(R.id.noti_resume_record);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    // Collects every RecordingPrepareReady event posted on the default EventBus, in order, for the
    // prompt test to count.
    public static class Ready {
        final List<RecordingPrepareReady> events = new ArrayList<>();

        @Subscribe
        public void on(RecordingPrepareReady event) {
            events.add(event);
        }
    }

    @Test
    public void promptAsksStorageThenAudioThenCaptureAndPostsReady() {
        Ready ready = new Ready();
        EventBus.getDefault().register(ready);
        // All storage and audio permissions are denied so the prompt has to request each group.
        shadowOf(app).denyPermissions(PermissionHelper.STORAGE_AUDIO_PERMISSIONS);
        Activity prompt = Robolectric.buildActivity(ScreenRecordPermissionPromptActivity.class,
                new Intent().putExtra("record_type", 0)).setup().get();
        String[] storage = PermissionHelper.STORAGE_PERMISSIONS;
        // The storage group is requested first, under request code 6.
        assertEquals(6, shadowOf(prompt).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        // The storage result must not yet post the ready event; the prompt moves on to audio under
        // code 7.
        prompt.onRequestPermissionsResult(6, storage, new int[]{0, 0});
        assertEquals(7, shadowOf(prompt).getLastRequestedPermission().requestCode);
        assertTrue(ready.events.isEmpty());
        shadowOf(app).grantPermissions(PermissionHelper.AUDIO_PERMISSIONS);
        prompt.onRequestPermissionsResult(7, PermissionHelper.AUDIO_PERMISSIONS, new int[]{0});
        // Only after audio is granted does the prompt ask for capture consent; approving it posts
        // exactly one ready event whose type matches the record_type of 0 that opened the prompt,
        // and the prompt finishes.
        ShadowActivity.IntentForResult consent = shadowOf(prompt).getNextStartedActivityForResult();
        shadowOf(prompt).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCaptureDevice.grant());
        assertEquals(1, ready.events.size());
        assertEquals(0, ready.events.get(0).getType());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void countdownCountsThenStartsRecording() {
        // A three-second countdown; granted() gives the recorder its capture grant beforehand, so
        // recording can start when the countdown ends.
        PrefsHelper.putPref(app, "pref_count_down_key", 3);
        granted();
        FloatCountDownManager.getInstance(app).showCountDownView();
        idle();
        assertEquals("3", window(FloatCountDownView.class).getText().toString());
        // One second later the overlay reads "2" and recording has not started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", window(FloatCountDownView.class).getText().toString());
        assertFalse(recorder().isRecording());
        // Two more seconds run the count out: the overlay window is removed and recording has
        // begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(window(FloatCountDownView.class));
        assertTrue(recorder().isRecording());
    }

    /** Android refuses an overlay window to an app that may not draw over other apps. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class ShadowOverlayPermission extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Any window added without the draw-over-other-apps permission is refused with the
            // same exception type the platform uses; otherwise the view is added as usual.
            if (!Settings.canDrawOverlays(view.getContext())) {
                throw new WindowManager.BadTokenException("permission denied for window type 2038");
            }
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = ShadowOverlayPermission.class)
    public void countdownShowsOnceOverlayIsAllowedAfterARefusal() {
        PrefsHelper.putPref(app, "pref_count_down_key", 3);
        ShadowSettings.setCanDrawOverlays(false);
        // The refused first attempt may throw; the test only cares that a later attempt still
        // works.
        try {
            FloatCountDownManager.getInstance(app).showCountDownView();
        } catch (WindowManager.BadTokenException refused) {
            // the window was refused
        }
        ShadowSettings.setCanDrawOverlays(true);
        // The manager must not be left believing its view is shown after the refusal, or this
        // second call would add nothing and the lookup below would find no view.
        FloatCountDownManager.getInstance(app).showCountDownView();
        idle();
        assertEquals("3", window(FloatCountDownView.class).getText().toString());
    }

    @Test
    public void screenshotWithoutStorageKeepsTheFloatBall() {
        FloatManager.getInstance(app).show();
        // With storage unmounted, item 1001 shows the unmounted-storage toast and the float ball
        // stays on screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tapMenu(1001);
        assertEquals(app.getString(R.string.toast_unmounted_sdcard_notice), ShadowToast.getTextOfLatestToast());
        assertNotNull(window(FloatBall.class));
    }

    @Test
    public void parameterScreenRefuses1080pWithoutPremium() {
        // The screen opens its resolution dialog on setup; picking 1080p without premium leads to
        // the billing screen and writes no width preference.
        Robolectric.buildActivity(ParameterSettingActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb1080p).performClick();
        assertEquals(BillingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PrefsHelper.hasPref(app, "pref_video_resolution_width_key"));
        // A new screen is built because the first dialog is gone after the refusal; 540p is
        // allowed and stored as a width of 540.
        Robolectric.buildActivity(ParameterSettingActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb540p).performClick();
        assertEquals(540, PrefsHelper.getPref(app, "pref_video_resolution_width_key", 0));
    }

    @Test
    public void toolsSwitchesPersistAndCameraWindowWorks() {
        // Registers a back camera at id 0 and a front camera at id 1, so the ids the preview opens
        // show which facing was picked.
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        Activity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        // Each tools row holds a switch under swAction; clicking it flips and stores that row's
        // preference.
        tools.findViewById(R.id.pref_hide_suspension_key).findViewById(R.id.swAction).performClick();
        tools.findViewById(R.id.pref_enable_audio_key).findViewById(R.id.swAction).performClick();
        tools.findViewById(R.id.pref_count_down_key).performClick();
        // The countdown row opens a dialog whose 5-second button stores 5.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_countdown_5).performClick();
        assertEquals(true, PrefsHelper.getPref(app, "pref_hide_suspension_key", false));
        assertEquals(true, PrefsHelper.getPref(app, "pref_enable_audio_key", false));
        assertEquals(5, PrefsHelper.getPref(app, "pref_count_down_key", 0));

        View cameraSwitch = tools.findViewById(R.id.is_enable_camera_key).findViewById(R.id.swAction);
        cameraSwitch.performClick();
        DragLayout window = window(DragLayout.class);
        CameraPreviewCard card = (CameraPreviewCard) window.getChildAt(0);
        // The preview card opens its camera only once its texture surface is available, so the
        // listener is called by hand; the front camera, id 1, is opened.
        card.getTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // A finger moving from x 10 to x 200 shifts the window by the difference: 200 - 10 = 190
        // pixels along x.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 10, 0));
        assertEquals(190, ((WindowManager.LayoutParams) window.getLayoutParams()).x);
        card.toggleHandle();
        // The rotate button switches to the other facing, here the back camera at id 0.
        card.findViewById(R.id.iv_adtr_float_handler_rotate).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Close removes the window and also unchecks the camera switch on the tools screen,
        // keeping the switch in step with the window.
        card.findViewById(R.id.iv_adtr_float_handler_close).performClick();
        idle();
        assertNull(window(DragLayout.class));
        assertFalse(((CompoundButton) cameraSwitch).isChecked());
    }

    /** The camera window as the tools' camera switch opens it. */
    private CameraPreviewCard showCameraWindow() {
        // Same camera layout as the tools test, back at 0 and front at 1, but the window is opened
        // through the manager directly instead of the tools switch.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        CameraWindowManager.getInstance(app).show();
        idle();
        return (CameraPreviewCard) window(DragLayout.class).getChildAt(0);
    }

    @Test
    public void cameraPreviewShowsOnTopAndComesBackWithANewSurface() {
        CameraPreviewCard card = showCameraWindow();
        TextureView preview = card.getTextureView();
        // The texture view is the card's last child, so it is drawn above its siblings.
        assertSame(preview, card.getChildAt(card.getChildCount() - 1));
        Camera1Impl controller = ReflectionHelpers.getField(CameraWindowManager.getInstance(app), "cameraController");
        SurfaceTexture first = new SurfaceTexture(0);
        // The first surface starts a preview on the camera opened for it.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(first, 100, 100);
        Camera camera = controller.getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        // the screen goes to the background and back: the view's surface is destroyed and made anew
        preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(first);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(controller.getCamera()).isPreviewing());
    }

    @Test
    public void tapOnCameraResizeHandleResizesNothingAndTheHandleHides() {
        CameraPreviewCard card = showCameraWindow();
        card.toggleHandle();
        // The resize control sits inside the handle, so its parent is the handle whose visibility
        // is checked.
        View resize = card.findViewById(R.id.fl_adtr_incxy);
        View handle = (View) resize.getParent();
        // Taken before any touch so the final check can show that the card was not resized.
        int width = card.getLayoutParams().width;
        // A press and release on the same point is a tap: it changes nothing, and three seconds
        // later the handle has hidden itself.
        resize.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        resize.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, handle.getVisibility());
        // the next touch that stays within the slop is a tap too
        card.toggleHandle();
        // A move of 5 pixels in each direction counts as a tap as well, so the width is unchanged.
        resize.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        resize.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertEquals(width, card.getLayoutParams().width);
    }

    @Test
    public void shakeStopsRecording() {
        // Shake handling is only on when this preference is set, and it needs an accelerometer for
        // the detector to register with.
        PrefsHelper.putPref(app, "pref_enable_shake_key", true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        granted();
        // Starts recording directly rather than from the float ball, using the grant given by
        // granted().
        recorder().setFromFloatBall(false);
        recorder().startRecord();
        idle();
        assertTrue(recorder().isRecording());
        // Two readings are sent 80 ms of real time apart: one at rest, then one of 100 along x, a
        // jump the test expects to count as a shake and stop the recording.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 0}).build());
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{100, 0, 0}).build());
        idle();
        assertFalse(recorder().isRecording());
    }
}
