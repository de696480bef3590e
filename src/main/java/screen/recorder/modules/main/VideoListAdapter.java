/*
 * A ListView adapter over its own copy of Video records: rows whose type is "ad" show a native ad,
 * and other rows show a thumbnail, name, size, duration and a menu button. The menu opens a popup
 * with delete, rename and share. Delete and rename use one shared dialog. A successful change
 * posts RefreshMainVideoPage and RefreshPlayVideoPage on EventBus, so other pages reload the data;
 * the adapter does not edit its own list. pageType chooses the analytics event names, and mode is
 * only stored and returned.
 */
package screen.recorder.modules.main;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.mopub.nativeads.NativeAd;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.utils.ToastMaker;
import screen.recorder.R;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.dao.entity.Video;
import screen.recorder.storage.FileUtils;
import screen.recorder.database.DaoUtil;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RefreshPlayVideoPage;
import cn.jzvd.JZUtils;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.DisplayUtils;
import screen.recorder.utils.PermissionHelper;

public class VideoListAdapter extends BaseAdapter {

    private AppCompatActivity activity;

    private LayoutInflater inflater;

    /**
     * Filled only by setVideos, which copies the caller's list, so later changes to that list do
     * not reach the adapter until setVideos runs again.
     */
    private List<Video> videos = new ArrayList<>();

    /**
     * Shared by the rename and delete flows, each of which swaps in its own content view, so only
     * one of them can be open at a time.
     */
    private Dialog dialog;

    /**
     * Each view is inflated once and reused, and its buttons get new listeners on every open so
     * that they act on the video just chosen.
     */
    private View deleteView;
    private View editView;

    /**
     * Rebuilt on every showPopupMenu call because dismissPopup clears it first, which makes its
     * button listeners capture the tapped row's video.
     */
    private PopupWindow popupMenu;

    /**
     * 0 selects the videopage analytics names, and 1 selects the playpage ones.
     */
    private int pageType = 0;
    private int mode = 0;

    public VideoListAdapter(AppCompatActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return videos != null ? videos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return videos != null ? videos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new row caches its child views in a ViewHolder tag, and a reused
        // row takes that holder back, so every visibility and listener below must be set again.
        final Video video = videos.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.aq, parent, false);

            holder = new ViewHolder();
            holder.titleText = convertView.findViewById(R.id.gn);
            holder.durationText = convertView.findViewById(R.id.gl);
            holder.thumbnail = convertView.findViewById(R.id.dq);
            holder.moreButton = convertView.findViewById(R.id.dh);
            holder.sizeText = convertView.findViewById(R.id.gd);
            holder.removeAdsView = convertView.findViewById(R.id.e0);
            holder.statusIcon = convertView.findViewById(R.id.du);
            holder.videoContainer = convertView.findViewById(R.id.gz);
            holder.adContainer = (ViewGroup) convertView.findViewById(R.id.gy);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A new ad is taken from the loader each time an ad row is bound, and its remove-ads
        // button opens the billing page.
        if (video.type.equals("ad")) {
            holder.videoContainer.setVisibility(View.GONE);
            holder.adContainer.setVisibility(View.VISIBLE);
            holder.removeAdsView.setVisibility(View.VISIBLE);
            holder.removeAdsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBillingPage();
                }
            });
            loadNativeAd(holder.adContainer);
        } else {
            try {
                // Glide loads the file at video.url and first shows a copy at 0.2 of full size as
                // a preview; exceptions while building the request are printed and the row still
                // binds.
                RequestBuilder<Drawable> requestBuilder = Glide.with(JZUtils.scanForActivity(activity)).load(video.url);
                requestBuilder.thumbnail(0.2f);
                requestBuilder.into(holder.thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.videoContainer.setVisibility(View.VISIBLE);
            holder.adContainer.setVisibility(View.GONE);
            holder.removeAdsView.setVisibility(View.GONE);

            holder.sizeText.setText(activity.getString(R.string.cq) + FileUtils.formatFileSize(video.size));

            String text = "";
            // Every ".mp4" is removed from the name, so "clip.mp4" shows as "clip"; a null or
            // empty name leaves the title blank.
            if (!TextUtils.isEmpty(video.displayName)) {
                if (video.displayName != "") {
                    text = video.displayName.replace(".mp4", "");
                }
            }
            holder.titleText.setText(text);
            holder.durationText.setText(JZUtils.stringForTime(video.duration));
            // Set on every bind so that a recycled button opens the menu for this row's video, not
            // the video it showed before.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(video, holder.moreButton);
                }
            });

            // State 0 shows the menu button; states 1 and 2 hide it and show the status icon with
            // one of two images. Any other value leaves both views as the recycled row had them.
            if (video.selectState == 0) {
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.statusIcon.setImageResource(R.mipmap.ey);

            } else if (video.selectState == 1) {
                holder.moreButton.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.mipmap.ey);
            } else if (video.selectState == 2) {
                holder.moreButton.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.mipmap.ez);
            }
            // the words under the two icons follow them
            convertView.findViewById(R.id.more_label).setVisibility(holder.moreButton.getVisibility());
            convertView.findViewById(R.id.select_label).setVisibility(holder.statusIcon.getVisibility());

        }
        return convertView;
    }

    private void showEditDialog(final Video video) {
        if (editView == null) {
            editView = LayoutInflater.from(activity).inflate(R.layout.am, null);
        }
        if (editView == null) {
            return;
        }

        // The first use creates the dialog with this view; later uses swap this view back in,
        // which covers the case where the delete flow used the dialog last.
        if (dialog == null) {
            dialog = AppUtils.createDialog(activity, editView);
        } else {
            dialog.setContentView(editView);
        }
        AppUtils.setupDialogWindow(activity, dialog);
        dialog.show();

        final EditText editText = editView.findViewById(R.id.bn);
        // The field is cleared and the current name appears only as a hint, so a field left
        // untouched counts as empty.
        editText.setText("");
        editText.setHint(video.displayName);
        View commitBtn = editView.findViewById(R.id.bf);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is already dismissed here, so an empty or blank-only name shows a
                // toast and closes without saving.
                String editName = editText.getText().toString().trim();
                if (TextUtils.isEmpty(editName)) {
                    Toast.makeText(activity, activity.getString(R.string.d0), Toast.LENGTH_SHORT).show();
                    return;
                }
                AppUtils.hideKeyboard(editText);
                ContentValues contentValues = new ContentValues();
                contentValues.put("display_name", editName);
                // Writes the trimmed name to display_name in the Video table for the row whose
                // video_id matches; the visible list changes only when subscribers to the refresh
                // events reload it.
                DaoUtil.updateData(activity, "Video", contentValues, "video_id=?", new String[]{String.valueOf(video.id)});
                postRefreshEvents();

                // Any pageType other than 0 logs the playpage name here, whereas the popup actions
                // log nothing for values other than 0 and 1.
                if (pageType == 0) {
                    AnalyticsLogger.logEvent(activity, "recorder_videopage_edit_confirm");
                } else {
                    AnalyticsLogger.logEvent(activity, "recorder_playpage_edit_confirm");
                }


            }
        });
        View cancelBtn = editView.findViewById(R.id.bk);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppUtils.hideKeyboard(editText);
            }
        });
        //弹出软键盘
        editText.requestFocus();
        // Posted 100 ms later rather than called directly, so it runs after dialog.show() has been
        // handled on the UI thread.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showSoftInput(editText);
            }
        }, 100);
    }


    private void showDeleteDialog(final Video video) {
        if (deleteView == null) {
            deleteView = LayoutInflater.from(activity).inflate(R.layout.al, null);
        }
        if (deleteView == null) {
            return;
        }
        if (dialog == null) {
            dialog = AppUtils.createDialog(activity, deleteView);
        } else {
            dialog.setContentView(deleteView);
        }
        AppUtils.setupDialogWindow(activity, dialog);
        dialog.show();
        deleteView.findViewById(R.id.cg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Refresh events are posted only when AppUtils.deleteVideo returns true, so the
                // list stays unchanged if the delete fails.
                if (AppUtils.deleteVideo(activity, video)) {
                    postRefreshEvents();
                }
            }
        });
        deleteView.findViewById(R.id.b9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    private void postRefreshEvents() {
        EventBus.getDefault().post(new RefreshMainVideoPage());
        EventBus.getDefault().post(new RefreshPlayVideoPage());
    }

    private void showPopupMenu(final Video video, ImageView moreButton) {
        // Always leaves popupMenu null, so the block below builds a fresh popup on every call.
        dismissPopup();
        if (popupMenu == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.ap, null);
            if (popupView == null) {
                return;
            }
            popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            popupMenu = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent background, together with the focusable and outside-touchable
            // settings, lets a tap outside the popup or the back key close it.
            popupMenu.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));
            popupMenu.setFocusable(true);
            popupMenu.setOutsideTouchable(true);
            //点击删除按钮
            popupView.findViewById(R.id.gi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != popupMenu && popupMenu.isShowing()) {
                        popupMenu.dismiss();
                    }
                    // Without storage permission only a toast is shown: no dialog opens and no
                    // event is logged.
                    if (!PermissionHelper.hasAllPermissions(activity, PermissionHelper.STORAGE_PERMISSIONS)) {
                        ToastMaker.makeText(activity, activity.getString(R.string.de), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showDeleteDialog(video);
                    if (pageType == 0) {
                        AnalyticsLogger.logEvent(activity, "recorder_videopage_delete_click");
                    } else if (pageType == 1) {
                        AnalyticsLogger.logEvent(activity, "recorder_playpage_delete_click");
                    }
                }
            });
            /**
             * 点击编辑按钮
             */
            popupView.findViewById(R.id.ge).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != popupMenu && popupMenu.isShowing()) {
                        popupMenu.dismiss();
                    }
                    showEditDialog(video);
                    if (pageType == 0) {
                        AnalyticsLogger.logEvent(activity, "recorder_videopage_edit_click");
                    } else if (pageType == 1) {
                        AnalyticsLogger.logEvent(activity, "recorder_playpage_edit_click");
                    }
                }
            });
            /**
             * 点击分享按钮
             */
            popupView.findViewById(R.id.gk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != popupMenu && popupMenu.isShowing()) {
                        popupMenu.dismiss();
                    }
                    AppUtils.shareVideo(activity, "test", video.url);
                    if (pageType == 0) {
                        AnalyticsLogger.logEvent(activity, "recorder_videopage_share_click");
                    } else if (pageType == 1) {
                        AnalyticsLogger.logEvent(activity, "recorder_playpage_share");
                    }
                }
            });
        }
        if (null != popupMenu) {
            // Drops the popup below the button, 146 dp to the left and 1 dp down, with both
            // offsets converted to pixels for the screen density.
            popupMenu.showAsDropDown(moreButton, -DisplayUtils.dpToPx(activity, 146.0F), DisplayUtils.dpToPx(activity, 1.0F));
        }
    }


    /**
     * Also drops the popup object, so the next showPopupMenu builds a new one.
     */
    public void dismissPopup() {
        if (null != popupMenu && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
        popupMenu = null;
    }

    public void setVideos(List<Video> videos) {
        // A null list is ignored and the current rows stay, while an empty list clears them.
        if (videos == null) {
            return;
        }
        this.videos.clear();
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    class ViewHolder {
        TextView titleText, durationText, sizeText;
        ImageView thumbnail;
        ImageView moreButton;
        View removeAdsView;
        ImageView statusIcon;
        ViewGroup videoContainer;
        ViewGroup adContainer;
    }

    public void openBillingPage() {
        try {
            Intent intent = new Intent();
            intent.setClass(activity, BillingActivity.class);
            intent.putExtra("extra_from", "remove_ads");
            // extra_is_sub carries whether PremiumManager reports the user as premium; any failure
            // to start the activity is printed and swallowed.
            intent.putExtra("extra_is_sub", PremiumManager.isPremium(activity));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            AnalyticsLogger.logEvent(activity, "click_remove_ads");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadNativeAd(final ViewGroup container) {
        // takeAd hands over one ad, and when the loader has none the container keeps whatever it
        // held before.
        NativeAd ad = VideoNativeAdLoader.getInstance(activity).takeAd();

        if (ad == null) {
            return;
        }

        if (container != null) {
            // The container is emptied before the ad view is created, so if createAdView returns
            // null the row shows an empty ad area.
            container.removeAllViews();
            View adView = ad.createAdView(activity, null);
            if (adView == null) {
                return;
            }

            ad.renderAdView(adView);
            ad.prepare(adView);
            ad.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                @Override
                public void onImpression(View view) {

                }

                @Override
                public void onClick(View view) {
                    // A click releases the loader and starts a new load so that later ad rows get
                    // a fresh ad; impressions are ignored.
                    VideoNativeAdLoader.getInstance(activity).release();
                    VideoNativeAdLoader.getInstance(activity).loadAd(activity);
                }
            });

            container.addView(adView);
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.setVisibility(View.VISIBLE);
                }
            }, 100);
        }

    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }
}
