/*
 * Shows a freshly taken screenshot in a dimmed, centered window and lets the user go back, share,
 * delete, edit or preview it. loadPicture reads the Picture from the intent, both at creation and
 * in onNewIntent, and finishes the activity when none is present. The buttons are wired only when
 * loading succeeds. Delete, edit and preview each end by finishing this window, while share leaves
 * it open.
 */
package screen.recorder.modules.screen;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.base.image.picker.data.model.PictureItem;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.edit.picture.picker.ui.ImageEditActivity;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.main.PicturePreviewActivity;
import screen.recorder.utils.AppUtils;

public class ScreenShotCompletedActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set from the "picture" extra; a null value closes the window.
     */
    private Picture picture;

    private void showDeleteConfirmDialog() {
        final View content = View.inflate(getApplicationContext(), R.layout.dialog_delete_confirm, null);
        if (content == null) {
            return;
        }

        TextView contentView = content.findViewById(R.id.tv_delete_content);
        contentView.setText(getString(R.string.delete_picture_confirm_tip));

        // The button listeners are attached after the dialog is shown, on the same content view.
        final Dialog dialog = AppUtils.showCenteredDialog(ScreenShotCompletedActivity.this, content);

        content.findViewById(R.id.btn_delete_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        content.findViewById(R.id.btn_delete_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                AppUtils.deletePicture(ScreenShotCompletedActivity.this, picture);
                // Posts an event so the main picture page can reload after the deletion.
                EventBus.getDefault().post(new RefreshMainPicturePage());
                finish();
            }
        });
    }
    private boolean loadPicture(Intent intent) {
        if (intent != null) {
            // An intent without the extra sets picture to null, which finishes the activity; a
            // null intent keeps the previous picture.
            picture = intent.getParcelableExtra("picture");
        }
        if (picture == null) {
            finish();
            return false;
        }
        ImageView imageView = findViewById(R.id.image_view);
        com.bumptech.glide.Glide.with(ScreenShotCompletedActivity.this)
                .load(picture.url).into(imageView);
        AnalyticsLogger.logEvent(getApplicationContext(), "recorder_screenshot_popup_show");
        return true;
    }

    private void openImageEditor() {
        try {
            // The editor takes its input from PictureRepository, so the selection is cleared and
            // this picture placed at index 0 before the editor starts.
            PictureItem pictureItem = new PictureItem(this.picture.url, this.picture.displayName, this.picture.dateAdded);
            PictureRepository repository = PictureRepository.getInstance();
            repository.clearSelectedImages();
            repository.addSelectedImage(0, pictureItem);
            startActivity(new Intent(ScreenShotCompletedActivity.this, ImageEditActivity.class));
            AnalyticsLogger.logEvent(getApplicationContext(), "image_imageview_edit");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Placed in finally, so the window closes whether or not the editor started.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                finish();
                break;
            }
            case R.id.btn_preview: {
                try {
                    AnalyticsLogger.logEvent(getApplicationContext(), "click_preview_screenshot");
                    Intent intent = new Intent(ScreenShotCompletedActivity.this, PicturePreviewActivity.class);
                    // Starts the preview as a new task and passes it the same Picture under the
                    // "picture" key.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("picture", picture);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes this window even when starting the preview failed.
                    finish();
                }
                break;
            }
            case R.id.btn_delete: {
                showDeleteConfirmDialog();
                AnalyticsLogger.logEvent(getApplicationContext(), "click_delete_screenshot");
                break;
            }
            case R.id.btn_edit: {
                AnalyticsLogger.logEvent(getApplicationContext(), "click_edit_screenshot");
                openImageEditor();
                break;
            }
            case R.id.btn_share: {
                // Shares by URL, using the application context.
                AppUtils.shareImage(getApplicationContext(), picture.url);
                AnalyticsLogger.logEvent(getApplicationContext(), "click_share_screenshot");
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screenshot_show);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                // A dim amount ranges from 0 (none) to 1 (fully dark), so 0.4 darkens the content
                // behind this window while leaving it visible.
                params.dimAmount = 0.4f;
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }

        // When no picture is present the activity is already finishing, so the buttons stay
        // unwired.
        if (loadPicture(getIntent())) {
            findViewById(R.id.btn_back).setOnClickListener(this);
            findViewById(R.id.btn_share).setOnClickListener(this);
            findViewById(R.id.btn_delete).setOnClickListener(this);
            findViewById(R.id.btn_edit).setOnClickListener(this);
            findViewById(R.id.btn_preview).setOnClickListener(this);
            findViewById(R.id.middle_layout).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.screenshot_title)).setText(getString(R.string.screenshot_success));
        }
        // Logged even when loading failed.
        AnalyticsLogger.logEvent(getApplicationContext(), "show_screenshot_result_page");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Loaded before super.onNewIntent, so a new screenshot replaces the one shown; an intent
        // without a picture closes the window.
        loadPicture(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
