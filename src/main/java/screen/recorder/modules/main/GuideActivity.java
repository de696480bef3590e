/*
 * Leads through the permissions one at a time: each tap on the grant button, and each return from
 * a request that was granted, calls askNext. askNext checks the overlay permission first, then the
 * record permissions, and only when both are held opens MainActivity and finishes the guide.
 */
package screen.recorder.modules.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.utils.PermissionHelper;

/**
 * First-launch guide: asks for the overlay permission (the float ball) and the record permissions,
 * then opens MainActivity.
 */
public class GuideActivity extends BaseActivity {
    /**
     * Request codes that tell the overlay settings screen's result from the runtime permission
     * dialog's result.
     */
    private static final int REQUEST_OVERLAY = 11;
    private static final int REQUEST_RECORD = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.tv_grant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askNext();
            }
        });
    }

    /** Asks for the first permission still missing; opens the main screen once all are held. */
    private void askNext() {
        if (!PermissionHelper.hasOverlayPermission(this)) {
            // The package URI opens the overlay settings page for this app itself.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY);
        } else if (!PermissionHelper.hasRecordPermissions(this)) {
            // Reached only once the overlay permission is held.
            PermissionHelper.requestPermissions(this, REQUEST_RECORD, PermissionHelper.STORAGE_AUDIO_PERMISSIONS);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // Marks the start as a first launch for MainActivity.
            intent.putExtra("pref_app_start_first_time", true);
            // Forwards the alias flag from the launching intent, false when it is absent.
            intent.putExtra("is_alias", getIntent().getBooleanExtra("is_alias", false));
            startActivity(intent);
            // Finishing removes the guide, so Back from the main screen does not return to it.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user came back without granting, nothing happens and the guide waits for another
        // tap.
        if (requestCode == REQUEST_OVERLAY && PermissionHelper.hasOverlayPermission(this)) {
            askNext();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denial leaves the guide as it is; hasRecordPermissions is rechecked rather than reading
        // grantResults.
        if (requestCode == REQUEST_RECORD && PermissionHelper.hasRecordPermissions(this)) {
            askNext();
        }
    }
}
