/*
 * Keeps the recording service coming back through the system job scheduler. schedulePeriodicJob
 * registers a repeating job that targets this class. Each time the job fires, onStartJob asks
 * ScreenRecordService to start itself with forceStart set.
 */
package screen.recorder.modules.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import screen.recorder.utils.PermissionHelper;

public class PermanentJobService extends JobService {

    //召唤Api 21以上使用
    public static void schedulePeriodicJob(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // Job id 10 is fixed, so a repeat call replaces the earlier job instead of adding
                // another.
                JobInfo.Builder builder = new JobInfo.Builder(10, new ComponentName(context.getPackageName(), PermanentJobService.class.getName()));
                if (Build.VERSION.SDK_INT >= 24) {
                    // 900000 ms is 15 minutes, the shortest period allowed from API 24; older
                    // releases get one minute.
                    builder.setPeriodic(900000L);
                } else {
                    builder.setPeriodic(1000 * 60);
                }
                // A persisted job needs the boot-completed permission; any scheduling failure is
                // swallowed by the empty catch.
                if (PermissionHelper.hasAllPermissions(context, "android.permission.RECEIVE_BOOT_COMPLETED")) {
                    builder.setPersisted(true);
                }
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    jobScheduler.schedule(builder.build());
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        ScreenRecordService.startRecordService(getApplicationContext(), true);
        // False means the work finished synchronously; onStopJob's false means an interrupted run
        // is not retried.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
