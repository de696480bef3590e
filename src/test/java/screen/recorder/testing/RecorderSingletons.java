package screen.recorder.testing;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import screen.recorder.Thirdparty.popup.ScPopupDialogManager;
import screen.recorder.media.MediaCapture;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import screen.recorder.notification.RecorderNotification;
import screen.recorder.notification.ScreenshotNotifier;
import screen.recorder.screenshot.ScreenShotManager;

/**
 * The recorder's singletons (and the event bus they subscribe to) keep the first test's
 * application; each test starts them afresh.
 */
public class RecorderSingletons {
    public static void reset() {
        for (Class<?> type : new Class<?>[]{CaptureScreenRecorder.class, MediaCapture.class, ScreenShotManager.class, ScreenshotNotifier.class,
                RecorderNotification.class, ScPopupDialogManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
