/*
 * Shows one screenshot full-screen, loaded from the Picture passed in the launching intent, with
 * top and bottom control bars that a tap toggles and that hide themselves after a pause. The bars
 * offer share, rename, delete and an info dialog. Rename writes the new display name to the
 * Picture table by url, and delete removes the picture and closes the screen; both post a
 * RefreshMainPicturePage event so the album page reloads. The three dialogs share one Dialog by
 * swapping its content view, and auto-hide runs as two chained runnables on one Handler that
 * resetAutoHide restarts.
 */
package screen.recorder.modules.main;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.storage.FileUtils;
import screen.recorder.database.DaoUtil;
import screen.recorder.dao.entity.Picture;
import screen.recorder.base.BaseActivity;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.utils.AppUtils;

/**
 * 编辑界面
 */

public class PictureEditActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Set from the intent in onCreate, which finishes before any view is bound if it is null or
     * has an empty url, so every later handler can read url and displayName.
     */
    private Picture picture;
    private ImageView thumb;
    private TextView titleView;
    private TextView shareButton;
    private TextView deleteButton;
    private TextView editButton;
    private ImageView backButton;
    private ImageView menuButton;
    private ViewGroup bottomLayout;
    private ViewGroup topLayout;
    private FrameLayout surfaceContainer;

    /**
     * One handler an instance of this screen. onDestroy clears all of its pending messages.
     */
    private Handler handler = new Handler();

    // --------- 对话框view
    private Dialog dialog;
    /**
     * Each dialog body is inflated once on first use and kept; the single dialog field switches
     * between them with setContentView, so only one dialog shows at a time.
     */
    private View infoDialogView;
    private View deleteDialogView;
    private View renameDialogView;

    /**
     * First stage of auto-hide: if the bottom bar is still visible it schedules the hide 2000 ms
     * later, so the bars vanish about 4000 ms (2000 + 2000) after the last reset; if they are
     * already hidden the chain stops here.
     */
    protected Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                handler.postDelayed(hideControlsRunnable, 2000);
            }
        }
    };
    protected Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Both stages are cancelled before posting, so an earlier timer cannot hide bars the user just
     * revealed; nothing is posted while the bars are hidden.
     */
    private void resetAutoHide() {
        if (handler != null) {
            handler.removeCallbacks(autoHideRunnable);
            handler.removeCallbacks(hideControlsRunnable);
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                handler.postDelayed(autoHideRunnable, 2000);
            }
        }
    }

    /**
     * 显示编辑对话框
     */
    private void showRenameDialog() {
        // Inflated with the application context and reused on later opens, so the text field keeps
        // its old content until cleared below.
        if (renameDialogView == null)
            renameDialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_rename, null);

        if (renameDialogView != null) {
            if (dialog == null) {
                dialog = AppUtils.createDialog(this, renameDialogView);
            } else {
                dialog.setContentView(renameDialogView);
            }


            // The window setup runs on every show, since the same dialog may last have been shaped
            // for another body.
            AppUtils.setupDialogWindow(this, dialog);
            dialog.show();

            final EditText editText = (EditText) renameDialogView.findViewById(R.id.et_edit);
            TextView title = (TextView) renameDialogView.findViewById(R.id.tv_title);
            title.setText(R.string.picture_enter_title);
            // Cleared because the view is reused; the hint shows the current name instead.
            editText.setText("");// 清空上次输入的内容
            editText.setHint(picture.displayName);

            // Listeners are set again on each show, replacing the previous ones, so each tap runs
            // one handler bound to the current editText.
            renameDialogView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String newName = editText.getText().toString().trim();

                    // The name is trimmed first, so input of only spaces counts as empty: a toast
                    // is shown and the dialog stays open.
                    if (TextUtils.isEmpty(newName)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_tip), Toast.LENGTH_SHORT).show();
                    } else {
                        AppUtils.hideKeyboard(editText);
                        // The title, the in-memory picture and the database row matched by url are
                        // all updated; only display_name changes in the row.
                        titleView.setText(newName);
                        picture.displayName = newName;
                        ContentValues values = new ContentValues();
                        values.put("display_name", newName);
                        DaoUtil.updateData(getApplicationContext(), "Picture", values, "url=?", new
                                String[]{String.valueOf(picture.url)});

                        AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_edit_confirm");

                        postRefreshEvent();

                        dialog.dismiss();

                    }
                }
            });

            renameDialogView.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboard(editText);
                    dialog.dismiss();
                }
            });
            editText.requestFocus();
            // The keyboard is requested 100 ms later, after the dialog is shown and the field has
            // focus.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showSoftInput(editText);
                }
            }, 100);
        }
    }


    /**
     * 删除对话框
     */
    private void showDeleteDialog() {
        if (deleteDialogView == null)
            deleteDialogView = LayoutInflater.from(this).inflate(R.layout.delete_confirm_dialog, null);

        if (deleteDialogView != null) {
            if (dialog == null) {
                dialog = AppUtils.createDialog(this, deleteDialogView);
            } else {
                dialog.setContentView(deleteDialogView);
            }
            AppUtils.setupDialogWindow(this, dialog);

            dialog.show();

            TextView title = (TextView) deleteDialogView.findViewById(R.id.tv_desc);
            title.setText(R.string.dialog_delete_pic);


            deleteDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes, dismisses, notifies the album page, then finishes, since this
                    // screen has nothing left to show.
                    AppUtils.deletePicture(PictureEditActivity.this, picture);
                    dialog.dismiss();

                    postRefreshEvent();

                    AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_delete_confirm");
                    PictureEditActivity.this.finish();
                }
            });

            deleteDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    // 显示对话框
    private void showInfoDialog() {

        if (infoDialogView == null)
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_image, null);
        if (infoDialogView != null) {
            if (dialog == null) {
                dialog = AppUtils.createDialog(this, infoDialogView);
            } else {
                dialog.setContentView(infoDialogView);
            }

            AppUtils.setupDialogWindow(this, dialog);
            TextView textView = (TextView) infoDialogView.findViewById(R.id.tv_location);
            // Labels are plain text joined with the values, for example Location: followed by the
            // picture's url.
            textView.setText("Location:" + picture.url);
            textView = (TextView) infoDialogView.findViewById(R.id.tv_resolution);
            // Resolution comes from the default display, height first: a display 1080 wide and
            // 1920 tall gives Resolution:1920*1080.
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            textView.setText("Resolution:" + display.getHeight() + "*" + width);
            textView = (TextView) infoDialogView.findViewById(R.id.tv_image_size);
            textView.setText("Size:" + FileUtils.formatSize(picture.size));
            infoDialogView.findViewById(R.id.iv_image_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Shown after all fields are filled, unlike the other two dialogs, which show first
            // and then fill in.
            dialog.show();
        }
    }


    /**
     * 更新相册界面
     */
    private void postRefreshEvent() {
        // The album page refreshes through this event rather than through a result returned to it.
        EventBus.getDefault().post(new RefreshMainPicturePage());
    }

    /**
     * Must run after setContentView and after picture is set, since it reads picture.displayName
     * for the title.
     */
    protected void initViews() {
        thumb = (ImageView) findViewById(R.id.thumb);
        shareButton = (TextView) findViewById(R.id.pic_share);
        deleteButton = (TextView) findViewById(R.id.pic_delete);
        editButton = (TextView) findViewById(R.id.pic_edit);
        backButton = (ImageView) findViewById(R.id.pic_iv_back);
        menuButton = (ImageView) findViewById(R.id.pic_menu);
        titleView = (TextView) findViewById(R.id.pic_title);
        bottomLayout = (ViewGroup) findViewById(R.id.layout_bottom);
        topLayout = (ViewGroup) findViewById(R.id.layout_top);
        surfaceContainer = (FrameLayout) findViewById(R.id.surface_container);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // Taps on the image area go to onTouch, which toggles the bars.
        surfaceContainer.setOnTouchListener(this);
        editButton.setOnClickListener(this);
        titleView.setText(picture.displayName);
        deleteButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
    }

    public void showControls() {
        this.bottomLayout.setVisibility(View.VISIBLE);
        this.topLayout.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the bars' space in the layout, and onTouch checks for exactly INVISIBLE to
     * decide to show them again.
     */
    public void hideControls() {
        this.bottomLayout.setVisibility(View.INVISIBLE);
        topLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Each button logs its own analytics event after acting; share passes only the picture's url.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pic_share:
                AppUtils.shareImage(this, picture.url);
                AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_share_click");
                break;
            case R.id.pic_delete:
                showDeleteDialog();
                AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_delete_click");
                break;
            case R.id.pic_edit:
                showRenameDialog();
                AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_edit_click");
                break;
            case R.id.pic_iv_back:
                AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_back");
                finish();
                break;
            case R.id.pic_menu:
                showInfoDialog();
                AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_info");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_edit);
        Intent intent = getIntent();
        if (intent != null) {
            picture = (Picture) intent.getParcelableExtra("picture");
        }
        // Finishes and returns before initViews, so no view is bound and no timer is started for a
        // missing picture.
        if (picture == null || TextUtils.isEmpty(picture.url)) {
            finish();
            return;
        }
        initViews();
        try {
            // Glide loads without its memory cache; if the call throws, the file is decoded
            // directly with requested bounds of 500 by 600.
            Glide.with(this).load(picture.url).skipMemoryCache(true).into(thumb);
        } catch (Exception e) {
            thumb.setImageBitmap(AppUtils.decodeSampledBitmap(picture.url, 500, 600));
        }
        // Starts the first auto-hide countdown, as the bars start out visible here.
        resetAutoHide();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The two removeCallbacks calls are covered by removeCallbacksAndMessages(null), which
        // drops every pending message, so no runnable touches the views after destroy.
        if (handler != null) {
            this.handler.removeCallbacks(this.autoHideRunnable);
            this.handler.removeCallbacks(this.hideControlsRunnable);
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.thumb != null) {
            // Drops the displayed bitmap so the image view no longer holds it after destroy.
            this.thumb.setImageBitmap(null);
        }
    }


    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Only ACTION_DOWN toggles the bars; resetAutoHide then starts a countdown after a show and
     * posts nothing after a hide. The result comes from the activity's own onTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.bottomLayout.getVisibility() == View.INVISIBLE) {
                    this.showControls();
                } else {
                    this.hideControls();
                }
                resetAutoHide();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
