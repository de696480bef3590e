/*
 * Starts the recording service with forceStart set for any broadcast delivered here, whatever its
 * action.
 */
package screen.recorder.modules.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PermanentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ScreenRecordService.startRecordService(context, true);
    }
}
