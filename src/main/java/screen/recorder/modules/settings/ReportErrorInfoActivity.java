package screen.recorder.modules.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;

/**
 * Tells the user that recording went wrong and offers the feedback e-mail, with the device line.
 * Opened after a recording error and from a low rating.
 */
public class ReportErrorInfoActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_error);
        findViewById(R.id.report_error_send).setOnClickListener(this);
        findViewById(R.id.report_error_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.report_error_send) {
            FeedbackLauncher.emailUs(this, "[Screen Recorder / Android " + Build.VERSION.RELEASE + " / "
                    + Build.MODEL + " / " + Build.VERSION.SDK_INT + "]");
        }
        finish();
    }
}
