/*
 * Shows a newly captured screenshot to the user and then opens ScreenShotCompletedActivity for the
 * saved picture. With overlay permission, the bitmap appears in a ScreenshotWindow and the
 * activity opens when that window is dismissed. Without that permission, the activity opens at
 * once. The singleton keeps one window at a time.
 */
package screen.recorder.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.WindowManager;

import screen.recorder.dao.entity.Picture;
import screen.recorder.common.window.ScreenshotWindow;
import screen.recorder.modules.screen.ScreenShotCompletedActivity;
import screen.recorder.storage.FileUtils;
import screen.recorder.utils.PermissionHelper;

public class ScreenshotNotifier {

    private static ScreenshotNotifier instance;

    private Context context;

    private ScreenshotWindow popup;
    private WindowManager windowManager;

    private ScreenshotNotifier(Context context){
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public  static  ScreenshotNotifier getInstance(Context context){

        if(instance == null){
            instance = new ScreenshotNotifier(context);
        }

        return instance;
    }

    public void showScreenshot(final Bitmap shot, final Picture picture) {
        // Without overlay permission the floating window cannot be added, so the result screen
        // opens directly and the bitmap is not shown.
        if(!PermissionHelper.hasOverlayPermission(context))
        {
            try
            {
                Intent intent = new Intent(context, ScreenShotCompletedActivity.class);
                // NEW_TASK is required when an activity is started from a context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("picture", picture);
                context.startActivity(intent);
            }catch(Exception e){
                e.printStackTrace();
            }

            return;
        }

        // A window still on screen from an earlier call is dismissed before the new one replaces
        // it.
        if(popup != null){
            popup.dismiss();
        }

        popup = new ScreenshotWindow(context, windowManager);
        popup.show(shot, new ScreenshotWindow.ShotListener() {
            @Override
            public void onDismissed(boolean navigate) {
                // The result screen opens only if the picture record exists and its file is still
                // on disk.
                if (picture != null && FileUtils.isFileExists(picture.url))
                {
                    try
                    {
                        Intent intent = new Intent(context, ScreenShotCompletedActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("picture", picture);
                        context.startActivity(intent);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                popup = null;
            }

            @Override
            public void onShown() {
            }
        }, true, true);
    }
}
