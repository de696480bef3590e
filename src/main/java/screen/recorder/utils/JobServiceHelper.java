/*
 * Schedules the periodic PermanentJobService job on API 21 and later and does nothing on older
 * devices.
 */
package screen.recorder.utils;

import android.content.Context;
import android.os.Build;

import screen.recorder.modules.service.PermanentJobService;

public class JobServiceHelper {

    /**
     * 通过 PermanentJobService 启动一个 Job 服务
     */
    public static void startPermanentJob(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        PermanentJobService.schedulePeriodicJob(context);
    }
}
