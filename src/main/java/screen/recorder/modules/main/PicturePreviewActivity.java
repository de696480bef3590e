/*
 * Shows every stored picture in a swipeable full-screen pager, opening on the picture passed in
 * the launching intent, and acts on whichever page is visible. onCreate checks the intent's
 * Picture and the permissions, builds the views and starts LoadPicturesTask, which reads all
 * pictures off the main thread and hands them to PicturePagerAdapter, where Glide draws each page.
 * The field picture is shared state: the page-change listener and each button click repoint it at
 * the visible page before share, delete, edit, rename or info use it. Rename, delete and info take
 * turns in one Dialog, and rename and delete post a RefreshMainPicturePage event. Taps toggle the
 * two bars, and a two-stage handler timer hides them.
 */
package screen.recorder.modules.main;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.base.image.picker.data.model.PictureItem;
import screen.recorder.dao.entity.Picture;
import screen.recorder.storage.FileUtils;
import screen.recorder.database.DaoUtil;
import screen.recorder.modules.edit.picture.picker.ui.ImageEditActivity;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.ToastMaker;

/**
 * Serves as its own click listener: one onClick handles all six buttons by view id.
 */
public class PicturePreviewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * One handler an instance, so the removeCallbacksAndMessages(null) in onDestroy drops only this
     * instance's pending posts.
     */
    private Handler uiHandler = new Handler();
    private TextView deleteButton;
    private TextView editButton;
    private ImageView infoButton;
    private TextView renameButton;
    private ImageView backButton;
    private TextView shareButton;
    /**
     * The one dialog that the rename, delete and info views take turns in: the first show creates
     * it and later shows call setContentView to swap in their own view, so at most one of the
     * three is on screen.
     */
    private Dialog dialog;
    private View deleteDialogView;
    private View renameDialogView;
    private View infoDialogView;
    /**
     * The picture the buttons act on. It starts as the intent's extra and is replaced by the
     * adapter's object for the visible page whenever refreshCurrentPicture finds one.
     */
    private Picture picture;
    private PicturePagerAdapter adapter;
    private TextView titleText;
    private ViewPager viewPager;
    /**
     * Set by the touch listener: downX and downY hold the ACTION_DOWN point, and touchMoved
     * records whether the finger has since gone more than 10px on either axis.
     */
    private boolean touchMoved;
    private float downX;
    private float downY;
    private ViewGroup topBar;
    private ViewGroup bottomBar;
    /**
     * True from onCreate until the first LoadPicturesTask result arrives. It makes that first
     * result scroll the pager to the opened picture, while every later result keeps the page
     * position instead.
     */
    private boolean initialLoad = false;
    /**
     * First stage of auto-hide: if the top bar is still visible when this fires, it queues
     * hideBarsRunnable another 2000 ms out. If a tap hid the bars meanwhile, it does nothing.
     */
    protected Runnable scheduleHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (PicturePreviewActivity.this.topBar.getVisibility() == View.VISIBLE) {
                PicturePreviewActivity.this.uiHandler.postDelayed(PicturePreviewActivity.this.hideBarsRunnable, 2000);
            }
        }
    };
    protected Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {
            PicturePreviewActivity.this.hideBars();
        }
    };

    /**
     * Keeps its own copy of the list, so the pager's data changes only through setPictures, and
     * every page is rebuilt after each change.
     */
    class PicturePagerAdapter extends PagerAdapter {
        private int pendingRefreshes = 0;
        private List<Picture> pictures = new ArrayList<>();

        public PicturePagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            // Arms getItemPosition. With 5 pictures, the next 5 calls return POSITION_NONE, which
            // covers every page the pager holds, since it holds no more than that. The counter is
            // reset on the next change.
            this.pendingRefreshes = getCount();
            super.notifyDataSetChanged();
        }

        // Returns POSITION_NONE for every page after a data change so the pager rebuilds them.
        @Override
        public int getItemPosition(Object object) {
            if (this.pendingRefreshes <= 0) {
                return super.getItemPosition(object);
            }
            this.pendingRefreshes--;
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            if (this.pictures == null) {
                return 0;
            }
            return this.pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are inflated from the application context, while Glide is bound to the
            // activity, so its loads follow the activity's lifecycle.
            View v = LayoutInflater.from(PicturePreviewActivity.this.getApplicationContext()).inflate(R.layout.item_picture_preview, container, false);
            ImageView imageView = (ImageView) v.findViewById(R.id.thumb);
            try {
                // fitCenter scales the whole picture into the page, the launcher icon shows while
                // loading, and the error drawable shows if the url cannot be read. An exception
                // while building the request is swallowed, and the page is still added, just
                // without an image.
                RequestOptions options = new RequestOptions();
                options.fitCenter();
                options.placeholder(R.mipmap.ic_launcher);
                options.error(R.drawable.lists_load_error);
                RequestBuilder<Drawable> request = Glide.with(PicturePreviewActivity.this).load(this.pictures.get(position).url);
                request.apply(options);
                request.into(imageView);
            } catch (Exception e) {
            }
            container.addView(v);
            return v;
        }

        /**
         * A null list is ignored and the old pages stay. Otherwise the list is copied in and all
         * pages are rebuilt.
         */
        public void setPictures(List<Picture> pictures) {
            if (pictures != null) {
                this.pictures.clear();
                this.pictures.addAll(pictures);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns null for an index at or past the end, which refreshCurrentPicture treats as
         * keeping the current picture.
         */
        public Picture getPicture(int position) {
            if (this.pictures == null || this.pictures.size() <= position) {
                return null;
            }
            return this.pictures.get(position);
        }
    }

    /**
     * Reads every picture from the database on a background thread and applies the result on the
     * main thread in onPostExecute.
     */
    private class LoadPicturesTask extends AsyncTask<Void, Void, List<Picture>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Picture> doInBackground(Void... voids) {
            return DaoUtil.getAllPictures(PicturePreviewActivity.this.getApplicationContext());
        }

        // On the first load the pager jumps to the opened picture; later loads keep it on the current page.
        @Override
        protected void onPostExecute(List<Picture> pictures) {
            int index = 0;
            // Nothing happens if the result is null or the views were never built.
            if (pictures != null && PicturePreviewActivity.this.adapter != null && PicturePreviewActivity.this.viewPager != null) {
                if (PicturePreviewActivity.this.picture == null || !PicturePreviewActivity.this.initialLoad) {
                    // On later loads the opened picture is pulled out of the fresh list and
                    // reinserted at the pager's current index, so the visible page keeps showing
                    // it. Example: list [A, B, C], current item 2 and picture A give [B, C] and
                    // then [B, C, A]. The loop breaks right after changing the list, so the
                    // for-each does not go on over it.
                    if (PicturePreviewActivity.this.picture != null && PicturePreviewActivity.this.viewPager != null && !PicturePreviewActivity.this.initialLoad) {
                        for (Picture pic : pictures) {
                            if (TextUtils.equals(pic.url, PicturePreviewActivity.this.picture.url)) {
                                pictures.remove(pic);
                                pictures.add(PicturePreviewActivity.this.viewPager.getCurrentItem(), pic);
                                break;
                            }
                        }
                        PicturePreviewActivity.this.adapter.setPictures(pictures);
                        return;
                    }
                    // Reached only when picture is null: the result is dropped.
                    return;
                }
                // On the first load the flag is cleared and the index of the matching url is found
                // (0 if none matches). The pager jumps there once the adapter has the list.
                PicturePreviewActivity.this.initialLoad = false;
                for (Picture pic : pictures) {
                    if (TextUtils.equals(pic.url, PicturePreviewActivity.this.picture.url)) {
                        index = pictures.indexOf(pic);
                        break;
                    }
                }
                PicturePreviewActivity.this.adapter.setPictures(pictures);
                PicturePreviewActivity.this.viewPager.setCurrentItem(index);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private void hideBars() {
        this.topBar.setVisibility(View.INVISIBLE);
        this.bottomBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Reuses the inflated rename view and the shared dialog, and rebinds both buttons on each call
     * so they act on the current picture.
     */
    private void showRenameDialog() {
        if (this.renameDialogView == null) {
            this.renameDialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_rename, null);
        }
        if (this.renameDialogView != null) {
            if (this.dialog == null) {
                this.dialog = AppUtils.createDialog(this, this.renameDialogView);
            } else {
                this.dialog.setContentView(this.renameDialogView);
            }
            AppUtils.setupDialogWindow(this, this.dialog);
            this.dialog.show();
            final EditText renameInput = (EditText) this.renameDialogView.findViewById(R.id.et_edit);
            TextView renameTitle = (TextView) this.renameDialogView.findViewById(R.id.tv_title);
            renameTitle.setText(R.string.picture_enter_title);
            // The field is emptied each time and the current name is shown only as a hint, so
            // confirming without typing hits the empty-name check.
            renameInput.setText("");
            renameInput.setHint(this.picture.displayName);
            this.renameDialogView.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboard(renameInput);
                    PicturePreviewActivity.this.dialog.dismiss();
                }
            });
            this.renameDialogView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A name that is empty after trimming shows a toast and leaves the dialog
                    // open. Otherwise the keyboard is hidden before the dialog goes.
                    String name = renameInput.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        ToastMaker.makeText(PicturePreviewActivity.this.getApplicationContext(), PicturePreviewActivity.this.getString(R.string.empty_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AppUtils.hideKeyboard(renameInput);
                    PicturePreviewActivity.this.titleText.setText(name);
                    PicturePreviewActivity.this.picture.displayName = name;
                    ContentValues cv = new ContentValues();
                    cv.put("display_name", name);
                    // The row is matched by url. The title, the shown page's Picture and the
                    // database change here.
                    DaoUtil.updateData(PicturePreviewActivity.this.getApplicationContext(), "Picture", cv, "url=?", new String[]{String.valueOf(PicturePreviewActivity.this.picture.url)});
                    AnalyticsLogger.logEvent(PicturePreviewActivity.this.getApplicationContext(), "screenshot_preview_edit_confirm");
                    // Lets the main picture page reload so it shows the new name.
                    PicturePreviewActivity.this.postRefreshEvent();
                    PicturePreviewActivity.this.dialog.dismiss();
                }
            });
            // The soft keyboard is requested 100 ms later, after the dialog is showing and the
            // field has focus.
            renameInput.requestFocus();
            renameInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showSoftInput(renameInput);
                }
            }, 100);
        }
    }

    private void showDeleteDialog() {
        // Without the required permissions only a toast appears, and no dialog is built.
        if (PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.REQUIRED_PERMISSIONS)) {
            if (this.deleteDialogView == null) {
                this.deleteDialogView = LayoutInflater.from(this).inflate(R.layout.delete_confirm_dialog, null);
            }
            if (this.deleteDialogView != null) {
                if (this.dialog == null) {
                    this.dialog = AppUtils.createDialog(this, this.deleteDialogView);
                } else {
                    this.dialog.setContentView(this.deleteDialogView);
                }
                AppUtils.setupDialogWindow(this, this.dialog);
                this.dialog.show();
                ((TextView) this.deleteDialogView.findViewById(R.id.tv_desc)).setText(R.string.dialog_delete_pic);
                this.deleteDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After deleting, the activity finishes rather than removing the page, and
                        // the refresh event lets the main page drop the picture.
                        AppUtils.deletePicture(PicturePreviewActivity.this, PicturePreviewActivity.this.picture);
                        PicturePreviewActivity.this.dialog.dismiss();
                        PicturePreviewActivity.this.postRefreshEvent();
                        AnalyticsLogger.logEvent(PicturePreviewActivity.this.getApplicationContext(), "screenshot_preview_delete_confirm");
                        PicturePreviewActivity.this.finish();
                    }
                });
                this.deleteDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PicturePreviewActivity.this.dialog.dismiss();
                    }
                });
                return;
            }
            return;
        }
        ToastMaker.makeText(this, getString(R.string.toast_permission_denied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR, so this load does not wait behind other AsyncTasks on the
     * default serial executor.
     */
    private void loadPictures() {
        new LoadPicturesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Points picture at the visible page. When the adapter has nothing at that index, for example
     * before the first load, picture stays the one opened.
     */
    private void refreshCurrentPicture() {
        if (this.viewPager != null && this.adapter != null) {
            Picture current = this.adapter.getPicture(this.viewPager.getCurrentItem());
            if (current != null) {
                this.picture = current;
            }
        }
    }

    /**
     * Posted on the default EventBus, for any subscriber to RefreshMainPicturePage.
     */
    private void postRefreshEvent() {
        EventBus.getDefault().post(new RefreshMainPicturePage());
    }

    /**
     * Fills the info view from picture before showing it: the url as the location, the size passed
     * through FileUtils.formatSize, and a resolution line built from the default display's height
     * and then its width.
     */
    private void showInfoDialog() {
        if (this.infoDialogView == null) {
            this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_image, null);
        }
        if (this.infoDialogView != null) {
            if (this.dialog == null) {
                this.dialog = AppUtils.createDialog(this, this.infoDialogView);
            } else {
                this.dialog.setContentView(this.infoDialogView);
            }
            AppUtils.setupDialogWindow(this, this.dialog);
            TextView locationText = (TextView) this.infoDialogView.findViewById(R.id.tv_location);
            locationText.setText("Location:" + this.picture.url);
            TextView resolutionText = (TextView) this.infoDialogView.findViewById(R.id.tv_resolution);
            Display display = getWindowManager().getDefaultDisplay();
            resolutionText.setText("Resolution:" + display.getHeight() + "*" + display.getWidth());
            ((TextView) this.infoDialogView.findViewById(R.id.tv_image_size)).setText("Size:" + FileUtils.formatSize(this.picture.size));
            this.infoDialogView.findViewById(R.id.iv_image_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PicturePreviewActivity.this.dialog.dismiss();
                }
            });
            this.dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending handler posts are dropped so neither hide runnable touches the bars after
        // destruction. Each view is null-checked because onCreate may finish before initViews has
        // run.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(this.scheduleHideRunnable);
            uiHandler.removeCallbacks(this.hideBarsRunnable);
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (this.viewPager != null) {
            this.viewPager.setOnTouchListener(null);
            this.viewPager.setOnPageChangeListener(null);
        }
        if (this.backButton != null) {
            this.backButton.setOnClickListener(null);
        }
        if (this.shareButton != null) {
            this.shareButton.setOnClickListener(null);
        }
        if (this.editButton != null) {
            this.editButton.setOnClickListener(null);
        }
        if (this.titleText != null) {
            this.titleText.setOnClickListener(null);
        }
        if (this.deleteButton != null) {
            this.deleteButton.setOnClickListener(null);
        }
        if (this.infoButton != null) {
            this.infoButton.setOnClickListener(null);
        }
        if (this.renameButton != null) {
            this.renameButton.setOnClickListener(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        // Orientation is locked to portrait on every API level except 26.
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.picture = (Picture) intent.getParcelableExtra("picture");
        }
        // Finishes before any view is built when the extra is missing, its url is empty, or the
        // permissions are not granted. onDestroy's null checks cover this path.
        if (this.picture == null || TextUtils.isEmpty(this.picture.url) || !PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.REQUIRED_PERMISSIONS)) {
            finish();
            return;
        }
        // Set before initViews, whose loadPictures call starts the first load that reads this
        // flag.
        this.initialLoad = true;
        initViews();
        // Reads topBar, so it must follow initViews. It starts the hide timer if the top bar is
        // visible.
        resetHideTimer();
    }

    protected void initViews() {
        this.shareButton = (TextView) findViewById(R.id.pic_share);
        this.deleteButton = (TextView) findViewById(R.id.pic_delete);
        this.editButton = (TextView) findViewById(R.id.pic_edit);
        this.renameButton = (TextView) findViewById(R.id.pic_rename);
        this.backButton = (ImageView) findViewById(R.id.pic_iv_back);
        this.infoButton = (ImageView) findViewById(R.id.pic_menu);
        this.titleText = (TextView) findViewById(R.id.pic_title);
        this.topBar = (ViewGroup) findViewById(R.id.layout_bottom);
        this.bottomBar = (ViewGroup) findViewById(R.id.layout_top);
        this.backButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        this.editButton.setOnClickListener(this);
        this.renameButton.setOnClickListener(this);
        this.titleText.setText(this.picture.displayName);
        this.deleteButton.setOnClickListener(this);
        this.infoButton.setOnClickListener(this);
        this.viewPager = (ViewPager) findViewById(R.id.vp_gallery_vp);
        this.adapter = new PicturePagerAdapter();
        this.viewPager.setAdapter(this.adapter);
        // Each page change repoints picture at the new page and shows that picture's name as the
        // title.
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PicturePreviewActivity.this.refreshCurrentPicture();
                PicturePreviewActivity.this.titleText.setText(PicturePreviewActivity.this.picture.displayName);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // A tap toggles the bars; a move of more than 10px counts as a swipe instead.
        this.viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The listener always returns false, so the ViewPager still receives every event
                // and can swipe.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        PicturePreviewActivity.this.downX = motionEvent.getX();
                        PicturePreviewActivity.this.downY = motionEvent.getY();
                        PicturePreviewActivity.this.touchMoved = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a touch that never counted as moved toggles the bars. The timer
                        // then restarts, so bars that were just shown get their full delay.
                        if (!PicturePreviewActivity.this.touchMoved) {
                            if (PicturePreviewActivity.this.topBar.getVisibility() == View.INVISIBLE) {
                                PicturePreviewActivity.this.showBars();
                            } else {
                                PicturePreviewActivity.this.hideBars();
                            }
                            PicturePreviewActivity.this.resetHideTimer();
                            break;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each axis is checked on its own, in both directions. From a down at
                        // (100, 100), a move to (108, 109) is still a tap, while a move to (111,
                        // 100) or (100, 89) is a swipe.
                        if (PicturePreviewActivity.this.downY - motionEvent.getY() > 10.0f || PicturePreviewActivity.this.downY - motionEvent.getY() < -10.0f || PicturePreviewActivity.this.downX - motionEvent.getX() > 10.0f || PicturePreviewActivity.this.downX - motionEvent.getX() < -10.0f) {
                            PicturePreviewActivity.this.touchMoved = true;
                            break;
                        }
                }
                return false;
            }
        });
        loadPictures();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Called first so every action below uses the page on screen, not the picture the activity
        // was opened with.
        refreshCurrentPicture();
        switch (view.getId()) {
            case R.id.pic_iv_back:
                AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_back");
                finish();
                return;
            case R.id.pic_share:
                AppUtils.shareImage(this, this.picture.url);
                AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_share_click");
                return;
            case R.id.pic_delete:
                showDeleteDialog();
                AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_delete_click");
                return;
            case R.id.pic_edit:
                openImageEditor();
                return;
            case R.id.pic_menu:
                showInfoDialog();
                AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_info");
                return;
            case R.id.pic_rename:
                showRenameDialog();
                AnalyticsLogger.logEvent(getApplicationContext(), "screenshot_preview_edit_click");
                return;
            default:
                return;
        }
    }

    private void showBars() {
        this.topBar.setVisibility(View.VISIBLE);
        this.bottomBar.setVisibility(View.VISIBLE);
    }

    private void openImageEditor() {
        // The picture reaches the editor through the PictureRepository singleton, not the intent:
        // the selection is cleared and this picture put at index 0 before ImageEditActivity
        // starts.
        PictureItem item = new PictureItem(this.picture.url, this.picture.displayName, this.picture.dateAdded);
        PictureRepository repository = PictureRepository.getInstance();
        repository.clearSelectedImages();
        repository.addSelectedImage(0, item);
        startActivity(new Intent(this, ImageEditActivity.class));
        AnalyticsLogger.logEvent(getApplicationContext(), "image_imageview_edit");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent from now on.
        setIntent(intent);
        if (intent != null) {
            this.picture = (Picture) intent.getParcelableExtra("picture");
        }
        // Finishes when the activity never built its views or when the new extra fails the same
        // checks as in onCreate.
        if (this.viewPager == null || this.picture == null || TextUtils.isEmpty(this.picture.url) || !PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.REQUIRED_PERMISSIONS)) {
            finish();
        } else {
            // initialLoad is already false here, so this reload moves the new picture to the
            // current page rather than scrolling to it, and no page-selected event sets the title.
            this.titleText.setText(this.picture.displayName);
            loadPictures();
        }
    }

    /**
     * Cancels both stages before deciding, so repeated taps leave at most one pending timer.
     * Example: bars visible at t = 0 run scheduleHideRunnable at 2000 ms, which queues
     * hideBarsRunnable for 4000 ms. Bars hidden at t = 0 queue nothing.
     */
    private void resetHideTimer() {
        if (uiHandler != null) {
            uiHandler.removeCallbacks(this.scheduleHideRunnable);
            uiHandler.removeCallbacks(this.hideBarsRunnable);
            if (this.topBar.getVisibility() == View.VISIBLE) {
                uiHandler.postDelayed(this.scheduleHideRunnable, 2000);
            }
        }
    }
}
