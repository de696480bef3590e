/*
 * Shows the user's saved screenshots in a grid with a header slot for a native ad, and runs a
 * long-press selection mode for sharing and deleting them. reloadPictures reads all pictures from
 * the database on an AsyncTaskQueue and hands them to updatePictures. That method swaps the list
 * on the UI thread and posts TryToShowPictureAds when the list first becomes non-empty; an ad view
 * then arrives through onPreviewRequested and is placed in the header. Selection lives both in
 * each Picture's selectState and in selectedPictures, and onItemLongClick, onItemClick and
 * clearSelection keep the two in step. Selection changes and deletions reach other screens as
 * EventBus events, and taps, long presses and delete first check storage permission, posting
 * RequestSDPermission when it is missing.
 */
package screen.recorder.modules.main;

import androidx.core.view.ViewCompat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import screen.recorder.base.BaseFragment;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.dao.entity.Picture;
import screen.recorder.database.DaoUtil;
import screen.recorder.modules.event.RefreshActionModeView;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.event.RefreshSelectedNumView;
import screen.recorder.modules.event.RequestSDPermission;
import screen.recorder.modules.event.TryToShowPictureAds;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.asynctask.AsyncTaskEx;
import screen.recorder.utils.asynctask.AsyncTaskQueue;
import screen.recorder.utils.recommend.RecommendAppInfo;

public class PictureListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private MainFragment.CurrentPage currentPage;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private List<Picture> pictures = new ArrayList<>();
    /**
     * Pictures whose selectState is 2, in the order they were picked. It is set to null in
     * onDestroy, so code reached after that must expect null.
     */
    private List<Picture> selectedPictures = new ArrayList();
    private PictureAdapter adapter;
    private GridViewWithHeaderAndFooter gridView;
    private TextView permissionButton;
    /**
     * Created lazily by reloadPictures, and cancelled and dropped in onDestroy.
     */
    private AsyncTaskQueue taskQueue = null;
    private View dialogView;
    private Dialog deleteDialog;
    private ViewGroup previewContainer;
    private View previewPanel;
    /**
     * Set first thing in onDestroy, so isActivityGone is already true while the teardown steps
     * run.
     */
    private boolean destroyed = false;
    /**
     * A one-shot flag: playPreviewAnimation clears it and hidePreview sets it again, so the header
     * animates once each time an ad is shown after being hidden.
     */
    private boolean animPending = true;
    /**
     * Runs on the background side of the task in reloadPictures. It returns a new list, so the
     * fragment's own list is never touched off the UI thread.
     */
    private List<Picture> loadPictures() {
        List<Picture> pictures = new ArrayList();
        pictures.addAll(DaoUtil.getAllPictures(getContext()));
        return pictures;
    }
    private boolean isActivityGone() {
        return activity == null || activity.isFinishing() || destroyed;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_picture_list;
    }
    /**
     * Only the page goes into the arguments Bundle, which onCreate reads back; title and position
     * are set on the instance directly.
     */
    public static PictureListFragment newInstance(MainFragment.CurrentPage page, String name,
                                                  int pos, RecommendAppInfo topRecommendApp) {
        PictureListFragment fragment = new PictureListFragment();
        fragment.setTitle(name);
        fragment.setPosition(pos);
        Bundle args = new Bundle();
        args.putSerializable("current_page", page);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * With no arguments currentPage stays null, and updatePictures then ignores every result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            this.currentPage = (MainFragment.CurrentPage)args.getSerializable("current_page");
        }
    }
    /**
     * A view can have only one parent, so the ad view is first removed from wherever it sits;
     * adding it while it still has a parent would throw. The container is emptied, so only this ad
     * shows.
     */
    private void attachPreview(View nativeAdView) {
        try {
            if (previewContainer == null || nativeAdView == null) return;
            ViewParent parent = nativeAdView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(nativeAdView);
            }
            previewContainer.removeAllViews();
            previewContainer.addView(nativeAdView);
            previewPanel.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            // The container becomes visible only after 100 ms. playPreviewAnimation runs inside
            // the same post because it will not animate an invisible container.
            previewContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    previewContainer.setVisibility(View.VISIBLE);
                    playPreviewAnimation();
                }
            }, 100L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts to the UI thread because the caller may not be on it. The activity is read once into a
     * local so the value checked is the one used.
     */
    private void updatePictures(final List<Picture> pictures) {
        Activity activity = this.activity;
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(currentPage != null) {
                    if(adapter == null) {
                        return;
                    }
                    if(pictures == null) {
                        return;
                    }
                    // True only for the step from an empty list to a non-empty one. For example,
                    // going from 0 to 5 pictures posts the ad request, while going from 5 to 6
                    // does not.
                    boolean shouldTryToShowAds = PictureListFragment.this.pictures.isEmpty()
                            && !pictures.isEmpty();
                    PictureListFragment.this.pictures.clear();
                    PictureListFragment.this.pictures.addAll(pictures);
                    // The adapter copies this list, so both lists hold the same Picture objects,
                    // and selectState changes show after notifyDataSetChanged.
                    adapter.setPictures(PictureListFragment.this.pictures);
                    if (getPictureCount() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        // Loading runs only after reloadPictures has found storage permission
                        // granted, so the permission button is hidden for an empty result.
                        permissionButton.setVisibility(View.INVISIBLE);
                        emptyText.setText(getString(R.string.picture_list_empty));
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                    }
                    if (shouldTryToShowAds) {
                        EventBus.getDefault().post(new TryToShowPictureAds());
                    }
                }
            }
        });
    }
    /**
     * Entries with no url, or whose file is gone, are skipped silently, so the share sheet may get
     * fewer items than were selected, or none.
     */
    private void sharePictures(final List<Picture> pictures) {
        if (pictures == null || pictures.size() == 0) {
            return;
        }
        if (activity == null) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        Uri data = null;
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        File file = null;
        for (int i = 0; i < pictures.size(); i++) {

            Picture info = pictures.get(i);
            if (info == null || info.url == null || info.url.equals("")) {
                continue;
            }
            file = new File(info.url);
            if (!file.exists()) {
                continue;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    String url = MediaStore.Images.Media.insertImage(activity.getApplicationContext().
                            getContentResolver(), file.getAbsolutePath(), file.getName(), null);
                    data = Uri.parse(url);
                } catch (Exception e) {
                    data = FileProvider.getUriForFile(activity.getApplicationContext(),
                            "screen.recorder.fileProvider", file);
                }
            } else {
                data = Uri.fromFile(file);
            }
            uriList.add(data);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooserIntent = Intent.createChooser(shareIntent, activity.getApplicationContext().
                getString(R.string.text_share));
        // The chooser is started from the application context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(chooserIntent);
    }

    /**
     * The view and the dialog are built once and reused. The button listeners are set again on
     * every show, replacing the old ones, so they act on the selection current at that time.
     */
    private void showDeleteDialog() {
        if (!PermissionHelper.hasAllPermissions(activity, PermissionHelper.STORAGE_PERMISSIONS)) {
            EventBus.getDefault().post(new RequestSDPermission());
            return;
        }
        if (dialogView == null) {
            dialogView = View.inflate(getContext(), R.layout.overwrite_dialog, null);
        }
        if (dialogView == null) {
            return;
        }
        if (deleteDialog == null) {
            deleteDialog = AppUtils.showCenteredDialog(activity, dialogView);
            AppUtils.setupDialogWindow(activity.getApplicationContext(), deleteDialog);
        }
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.dialog_title_tv);
        titleTextView.setText(activity.getApplicationContext().
                getString(R.string.ad_alertview_title_picture_delete));
        dialogView.findViewById(R.id.alertview_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPictures != null) {
                    selectedPictures.clear();
                }
                deleteDialog.dismiss();
                clearSelection();
            }
        });
        dialogView.findViewById(R.id.alertview_delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the files are deleted. Afterwards
                // RefreshMainPicturePage is posted so the list can be reloaded, and clearSelection
                // leaves selection mode.
                deleteDialog.dismiss();
                if (selectedPictures != null && selectedPictures.size() > 0) {
                    for (int i = 0; i < selectedPictures.size(); i++) {
                        AppUtils.deletePicture(activity.getApplicationContext(), selectedPictures.get(i));
                    }
                }
                EventBus.getDefault().post(new RefreshMainPicturePage());
                clearSelection();
            }
        });
        deleteDialog.show();
    }
    /**
     * Animates only when the container exists and is visible, the activity is alive and
     * animPending is still set. Clearing the flag before starting turns repeated calls into
     * no-ops.
     */
    private void playPreviewAnimation() {
        if (previewContainer == null) return;
        if (previewContainer.getVisibility() != View.VISIBLE) return;
        if (isActivityGone()) return;
        if (!animPending) return;
        animPending = false;
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.ad_alert_show_anim);
        previewContainer.clearAnimation();
        previewContainer.startAnimation(animation);
    }

    /**
     * Leaves selection mode: tells the action bar to hide, resets each picture to selectState 0
     * and the adapter to mode 0, and empties selectedPictures. The grid is refreshed only while
     * the activity is alive, so the call made during onDestroy skips the refresh.
     */
    public void clearSelection() {
        RefreshActionModeView actionModeView = new RefreshActionModeView();
        actionModeView.setVisibility(View.GONE);
        EventBus.getDefault().post(actionModeView);
        if (pictures != null && pictures.size() > 0) {
            for (int i = 0; i < pictures.size(); i++) {
                pictures.get(i).selectState = 0;
            }
        }
        if (adapter != null) {
            adapter.setSelectMode(0);
        }
        if (!selectedPictures.isEmpty()) {
            selectedPictures.clear();
        }
        if (adapter != null && !isActivityGone()) {
            adapter.notifyDataSetChanged();
        }
        // onItemLongClick unregisters itself once selection starts, so it is registered again here
        // to let the next long press start a new selection.
        if (gridView != null) {
            gridView.setOnItemLongClickListener(null);
            gridView.setOnItemLongClickListener(this);
        }
    }
    /**
     * Binds the views, adds the ad header and sets this fragment as the grid's click and
     * long-click listener. It must run before reloadPictures or onPreviewRequested can show
     * anything.
     */
    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        emptyText = (TextView) view.findViewById(R.id.dialog_title_tv);
        permissionButton = (TextView) view.findViewById(R.id.permission_button);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new RequestSDPermission());
            }
        });
        previewPanel = view.findViewById(R.id.gridview_preview_panel);
        gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.gridview);
        // Lets the grid take part in nested scrolling with its parent on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setNestedScrollingEnabled(gridView, true);
        }
        View gridHeader = LayoutInflater.from(activity).
                inflate(R.layout.layout_gridview_header_image_preview, null);
        previewContainer = (ViewGroup) gridHeader.findViewById(R.id.previewView_container);
        // The header holds the ad preview container and is added as not selectable, so the grid
        // does not treat it as a pickable item.
        gridView.addHeaderView(gridHeader, null, false);
        adapter = new PictureAdapter(activity);
        adapter.setPictures(pictures);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        // Without storage permission the empty layout replaces the grid until reloadPictures finds
        // permission granted.
        if (!PermissionHelper.hasAllPermissions(activity.getApplicationContext(),
                PermissionHelper.STORAGE_PERMISSIONS)) {
            emptyLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters: clearSelection must run before selectedPictures is set to null, because
     * it calls isEmpty on that list. Afterwards both lists are null and getPictureCount returns 0.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
        // Cancels the loads through the queue and drops it; a later reloadPictures would create a
        // new one.
        if(taskQueue != null) {
            taskQueue.cancelAll(true);
            taskQueue = null;
        }
        clearSelection();
        if (gridView != null) {
            gridView.setOnItemClickListener(null);
            gridView.setMultiChoiceModeListener(null);
        }
        if(pictures != null) {
            pictures.clear();
            pictures = null;
        }
        if(selectedPictures != null) {
            selectedPictures.clear();
            selectedPictures = null;
        }
        adapter = null;
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (permissionButton != null) {
            permissionButton.setOnClickListener(null);
        }
    }
    /**
     * In normal mode a tap opens the preview screen. In selection mode it toggles the picture
     * between selectable (1) and selected (2) and keeps selectedPictures in step.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!PermissionHelper.hasAllPermissions(activity, PermissionHelper.STORAGE_PERMISSIONS)) {
            EventBus.getDefault().post(new RequestSDPermission());
            return;
        }
        try {
            Picture picture = (Picture) adapter.getItem(position);
            // 0: normal mode, 1: selection mode
            int mode = adapter.getSelectMode();
            if (mode == 0) {
                if (picture != null) {
                    // Entries whose type is "ad" are never opened or selected.
                    if (picture.type.equals("ad")) return;

                    // If the file was deleted outside the app, a toast is shown and a reload is
                    // started so the grid drops the entry.
                    if (new File(picture.url).exists()) {
                        Intent intent = new Intent(activity, PicturePreviewActivity.class);
                        intent.putExtra("picture", picture);
                        startActivity(intent);
                    } else {
                        Toast.makeText(activity, R.string.picture_not_found, Toast.LENGTH_SHORT).show();
                        reloadPictures();
                    }
                } else {
                    // A null item gets a please-wait toast instead of a preview.
                    Toast.makeText(activity.getApplicationContext(), getString(R.string.update_picture_list_please_wait), Toast.LENGTH_SHORT).show();
                }

            } else if (mode == 1) {
                if (picture == null) return;
                if (!picture.type.equals("ad")) {
                    boolean unselected = picture.selectState == 2;
                    if (unselected) {
                        picture.selectState = 1;
                        if (selectedPictures.contains(picture)) {
                            selectedPictures.remove(picture);
                        }
                    } else {
                        picture.selectState = 2;
                        if (!selectedPictures.contains(picture)) {
                            selectedPictures.add(picture);
                        }
                    }
                    pictures.get(position).selectState = picture.selectState;
                }
                adapter.notifyDataSetChanged();
                // The counts feed the selection header. For example, with 10 pictures and 3
                // picked, it posts allNum 10 and selectNum 3.
                int allNum = getPictureCount();
                int selectNum = selectedPictures.size();
                RefreshSelectedNumView selectedNumView = new RefreshSelectedNumView();
                selectedNumView.setAllNum(allNum);
                selectedNumView.setSelectNum(selectNum);
                EventBus.getDefault().post(selectedNumView);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts selection mode with the pressed picture already selected. For example, long-pressing
     * position 2 of 5 pictures marks item 2 as 2 and the other four as 1, and leaves
     * selectedPictures holding only item 2. It then posts the action-mode and count events,
     * unregisters itself until clearSelection, and returns false on every path.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!PermissionHelper.hasAllPermissions(activity, PermissionHelper.STORAGE_PERMISSIONS)) {
            EventBus.getDefault().post(new RequestSDPermission());
            return false;
        }
        if (adapter == null || pictures == null) {
            return false;
        }
        // Long presses while already selecting do nothing.
        if (adapter.getSelectMode() == 1) {
            return false;
        }
        for (int i = 0; i < pictures.size(); i++) {
            if (i == position) {
                pictures.get(position).selectState = 2;
                if (selectedPictures == null) {
                    selectedPictures = new ArrayList<Picture>();
                }
                selectedPictures.clear();
                selectedPictures.add(pictures.get(position));
            } else {
                pictures.get(i).selectState = 1;
            }
        }
        adapter.setSelectMode(1);
        adapter.notifyDataSetChanged();
        RefreshActionModeView actionModeView = new RefreshActionModeView();
        actionModeView.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(actionModeView);
        int allNum = getPictureCount();
        int selectNum = selectedPictures != null ? selectedPictures.size() : 0;
        RefreshSelectedNumView selectedNumView = new RefreshSelectedNumView();
        selectedNumView.setAllNum(allNum);
        selectedNumView.setSelectNum(selectNum);
        EventBus.getDefault().post(selectedNumView);
        gridView.setOnItemLongClickListener(null);
        return false;
    }

    /**
     * Empties and hides the ad header, and sets animPending again so the next attachPreview
     * animates. The container is made INVISIBLE, so it keeps its layout space, while the panel is
     * made GONE.
     */
    public void hidePreview() {
        if (previewContainer == null) return;
        animPending = true;
        previewContainer.removeAllViews();
        previewContainer.setVisibility(View.INVISIBLE);
        previewPanel.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the grid or the empty layout to match the current storage permission. Only when
     * permission is granted does it queue a background load, whose result goes to updatePictures.
     */
    public void reloadPictures() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!PermissionHelper.hasAllPermissions(activity.getApplicationContext(),
                PermissionHelper.STORAGE_PERMISSIONS)) {
            if (gridView != null && gridView.getVisibility() == View.VISIBLE) {
                gridView.setVisibility(View.GONE);
            }
            if (emptyLayout != null && emptyLayout.getVisibility() != View.VISIBLE) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            return;
        } else {
            if (gridView != null && gridView.getVisibility() != View.VISIBLE) {
                gridView.setVisibility(View.VISIBLE);
            }
            if (emptyLayout != null && emptyLayout.getVisibility() != View.GONE) {
                emptyLayout.setVisibility(View.GONE);
            }
        }
        if (taskQueue == null) {
            taskQueue = new AsyncTaskQueue();
        }
        AsyncTaskEx task = new AsyncTaskEx<Void, Void, List<Picture>>() {
            @Override
            public List<Picture> doInBackground(Void... params) {
                return loadPictures();
            }
            @Override
            public void onPostExecute(List<Picture> pictures) {
                super.onPostExecute(pictures);
                // A null result leaves the current list as it is.
                if (pictures == null) return;
                updatePictures(pictures);
            }
        };
        taskQueue.execute(task);
    }

    /**
     * Returns 0 once onDestroy has set the list to null.
     */
    public int getPictureCount() {
        if (pictures == null) {
            return 0;
        }
        return pictures.size();
    }

    /**
     * With nothing selected only a toast is shown. The analytics event is logged whether or not
     * the dialog opens.
     */
    public void onDeleteClick() {
        if (selectedPictures == null || selectedPictures.size() == 0) {
            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.text_no_picture_selected), Toast.LENGTH_SHORT).show();
        } else {
            showDeleteDialog();
        }
        AnalyticsLogger.logEvent(activity, "screenshot_tool_delete_click");
    }
    /**
     * With nothing selected only a toast is shown. The analytics event is logged whether or not
     * the share sheet opens.
     */
    public void onShareClick() {
        if (selectedPictures == null || selectedPictures.size() == 0) {
            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.text_no_picture_selected), Toast.LENGTH_SHORT).show();
        } else {
            sharePictures(selectedPictures);
        }
        AnalyticsLogger.logEvent(activity, "screenshot_tool_share_click");
    }

    /**
     * Does nothing for users flagged to see no ads, for a null view, when the grid is empty, or
     * before initView has created the header container.
     */
    public void onPreviewRequested(final View adView) {

        // premium users get no ads
        if (PremiumManager.shouldRemoveAds(activity)) {
            return;
        }

        if (adView == null) return;
        if (getPictureCount() <= 0) {
            return;
        }
        if (previewContainer != null) {
            attachPreview(adView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
