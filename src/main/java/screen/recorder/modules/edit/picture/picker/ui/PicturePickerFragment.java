/*
 * Shows device pictures in a grid whose square cells are a third of the screen width, and lets the
 * user switch folders from a drop-down list anchored under a divider. When storage read permission
 * is held, LocalPicturePresenter loads folders and calls back onFoldersLoaded, which fills the
 * grid with the first folder. The select button opens the folder popup; picking a folder swaps the
 * grid images, records the choice in the shared PictureRepository and posts a
 * RefreshPicturePickerTitle event with the folder name. The repository also decides whether the
 * grid starts with a camera tile, which opens the camera with request code 1431, the code
 * onActivityResult checks. Taps on pictures go to a listener set from outside.
 */
package screen.recorder.modules.edit.picture.picker.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.lib.image.picker.core.DefaultImageLoader;
import screen.recorder.layout.DensityUtils;
import screen.recorder.lib.image.picker.core.ImageLoader;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.lib.image.picker.core.model.FolderInfo;
import screen.recorder.base.image.picker.data.model.PictureItem;
import screen.recorder.lib.image.picker.core.mvp.PicturePickerPresenter;
import screen.recorder.lib.image.picker.core.mvp.PicturePickerView;
import screen.recorder.lib.image.picker.core.mvp.impl.LocalPicturePresenter;
import screen.recorder.modules.event.RefreshPicturePickerTitle;
import screen.recorder.utils.PermissionHelper;

public class PicturePickerFragment extends Fragment implements PicturePickerView {
    private Activity activity;
    /**
     * 文件夹列表下拉框
     */
    private ListPopupWindow folderPopup;
    private PicturePickerPresenter picturePresenter;
    /**
     * Last folder list from onFoldersLoaded; it may be null before then, and it is copied into
     * folderAdapter each time the select button is clicked.
     */
    private List<FolderInfo> folders;

    private Button selectButton;
    private FolderAdapter folderAdapter;
    private View anchorView;
    private ImageLoader imageLoader;
    private GridView gridView;
    private ImageGridAdapter imageAdapter;
    /**
     * Side in pixels of each square grid cell, computed in onCreateView.
     */
    private int cellSize;
    /**
     * Receives thumbnail taps from ImageGridAdapter; while it is null, taps do nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Shared singleton holding the selected folder, the camera-tile flag and the captured photo
     * path.
     */
    private PictureRepository pictureManager;


    /**
     * Builds the folder popup once, sized from the screen; folderAdapter and anchorView must
     * already be set, which onCreateView does before any click can reach this.
     */
    private void createFolderPopup(final int width, final int height) {
        //设置popup的参数
        folderPopup = new ListPopupWindow(activity);
        folderPopup.setAdapter(folderAdapter);
        folderPopup.setContentWidth(width);
        folderPopup.setWidth(width);
        //弹窗高度
        folderPopup.setHeight(height * 5 / 8);

        folderPopup.setAnchorView(anchorView);
        folderPopup.setModal(true);


        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full window opacity whenever the popup closes, undoing the dimming done
                // by the select button.
                setWindowAlpha(1f);
            }
        });
        folderPopup.setAnimationStyle(R.style.popupwindow_anim_style);
        //点击文件夹列表
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

                // The selection work runs 50 ms later, through a Handler on the calling thread's
                // looper, and starts by dismissing the popup.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        folderPopup.dismiss();
                        FolderInfo folder = (FolderInfo) parent.getAdapter().getItem(position);
                        if (null != folder) {
                            // The position is stored both in the adapter, which uses it to scroll
                            // the list on the next open, and in the repository.
                            folderAdapter.setSelectedPosition(position);

                            pictureManager.setSelectedFolder(position);
                            //更新照片GridView
                            imageAdapter.setImages(folder.images);
                            selectButton.setText(folder.name);
                            RefreshPicturePickerTitle event = new RefreshPicturePickerTitle();
                            event.setTitle(folder.name);
                            EventBus.getDefault().post(event);
                        }
                        //回到顶部
                        gridView.smoothScrollToPosition(0);
                    }
                }, 50);

            }
        });

    }

    private boolean hasCameraEntry() {

        // The flag is read on every call, so the grid's count, positions and view types all follow
        // the repository's current setting.
        return pictureManager.isShowCamera();
    }


    @Override
    public void onFoldersLoaded(List<FolderInfo> foldersInfo) {
        // Null or empty results are ignored, leaving the grid and title as they were.
        if (foldersInfo != null && foldersInfo.size() > 0) {
            if (pictureManager != null) {
                // The first folder becomes the selected one, matching what the grid shows.
                pictureManager.setSelectedFolder(0);
            }
            this.folders = foldersInfo;
            String title = foldersInfo.get(0).name;
            selectButton.setText(title);
            // The grid adapter is created on the first load and reused after that; the grid gets
            // it on every load, since a view created again has a new grid.
            if (imageAdapter == null) {
                imageAdapter = new ImageGridAdapter(activity, foldersInfo.get(0).images);
            } else {
                imageAdapter.setImages(foldersInfo.get(0).images);
            }
            gridView.setAdapter(imageAdapter);

            RefreshPicturePickerTitle event = new RefreshPicturePickerTitle();
            event.setTitle(title);

            EventBus.getDefault().post(event);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //camera result.
        if (requestCode == 1431 && resultCode == Activity.RESULT_OK) {
            if (TextUtils.isEmpty(pictureManager.getPhotoPath())) {
                //path is empty.
                Log.i("picture_edit", "didn't save to your path");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        pictureManager = PictureRepository.getInstance();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_selector_pic, null);
        anchorView = view.findViewById(R.id.divider);
        // Three cells across after subtracting four 8dp gaps: if 8dp is 24 px on a 1080 px wide
        // screen, (1080 - 96) / 3 gives 328 px.
        cellSize = (activity.getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dpToPx(activity, 8.0f) * 4) / 3;


        selectButton = view.findViewById(R.id.bt_select);
        gridView = view.findViewById(R.id.gv_show_photo);
        imageLoader = new DefaultImageLoader();
        picturePresenter = new LocalPicturePresenter(activity);
        // Folders load only when storage read permission is already held; otherwise the grid gets
        // no adapter and stays empty.
        if (PermissionHelper.hasAllPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            picturePresenter.loadFolders(this);
        }


        // Screen size is captured here and used when the popup is first built on a click.
        final int width = getResources().getDisplayMetrics().widthPixels;
        final int height = getResources().getDisplayMetrics().heightPixels;
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == folderPopup) {
                    createFolderPopup(width, height);
                }
                // Dims the window before toggling; if the popup was open, dismissing it fires
                // onDismiss and the alpha goes back to 1.
                setWindowAlpha(0.2f);
                // Refreshes the popup list with the latest folders, which may have arrived after
                // the adapter was made.
                folderAdapter.setFolders(folders);
                folderPopup.setAdapter(folderAdapter);
                if (folderPopup.isShowing()) {
                    folderPopup.dismiss();
                } else {
                    folderPopup.show();
                    int index = folderAdapter.getSelectedPosition();
                    // Scrolls so one row above the selected folder stays visible: a selection of 3
                    // shows the list from row 2, while 0 stays 0.
                    index = index == 0 ? index : index - 1;
                    folderPopup.getListView().setSelection(index);
                }
            }
        });


        //adapter
        folderAdapter = new FolderAdapter(activity);
        // folders may still be null at this point, which leaves the adapter empty until the click
        // handler fills it.
        folderAdapter.setFolders(folders);


        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }


    /**
     * Sets the activity window's alpha; the select button uses 0.2 and popup dismissal restores 1.
     */
    public void setWindowAlpha(float v) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = v;
        activity.getWindow().setAttributes(params);
    }


    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Grid adapter over one folder's pictures; when the repository shows a camera entry, position
     * 0 is a camera tile and every picture shifts down by one.
     */
    class ImageGridAdapter extends BaseAdapter {
        List<PictureItem> images;
        Context context;

        public ImageGridAdapter(Context ctx, List<PictureItem> images) {
            this.images = images;
            context = ctx;
            if (this.images == null) {
                this.images = new ArrayList<>();
            }
        }

        @Override
        public PictureItem getItem(int position) {
            // With the camera tile, position 3 maps to images.get(2), and position 0 has no
            // picture.
            if (hasCameraEntry()) {
                if (position == 0) {
                    return null;
                } else {
                    return images.get(position - 1);
                }
            }
            return images.get(position);
        }

        /**
         * 重新设置数据
         *
         * @param images
         */
        public void setImages(List<PictureItem> images) {
            // A null or empty list keeps the current pictures, but the grid is still told to
            // redraw.
            if (this.images == null) {
                this.images = new ArrayList<>();
            }
            if (images != null && images.size() > 0) {
                this.images = images;
            }
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return hasCameraEntry() ? (images.size() + 1) : images.size();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the camera tile and type 1 a picture, matching the two types declared
            // above.
            if (hasCameraEntry() && position == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (getItemViewType(position) == 0) {
                // The camera tile is inflated anew on each call instead of reusing convertView,
                // and its tag is set to null, unlike picture cells.
                convertView = LayoutInflater.from(context).inflate(R.layout.title_capture_photo, parent, false);
                convertView.setTag(null);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // If opening the camera throws, a toast is shown instead.
                            pictureManager.openCamera(PicturePickerFragment.this, 1431);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, R.string.toast_camera_preview, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                ImageViewHolder holder;
                // Picture cells reuse convertView and its ImageViewHolder tag, inflating only when
                // no view is given.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_image, null);
                    holder = new ImageViewHolder();
                    holder.thumbnail = convertView.findViewById(R.id.thumbnail);
                    convertView.setTag(holder);
                } else {
                    holder = (ImageViewHolder) convertView.getTag();
                }
                ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
                // Forces the thumbnail to a cellSize square.
                params.width = params.height = cellSize;
                final View thumbView = convertView.findViewById(R.id.thumbnail);
                thumbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // The grid position, including any camera-tile offset, is passed as
                            // both position and id.
                            itemClickListener.onItemClick(gridView, thumbView, position, position);

                        }
                    }
                });

                // getItem is non-null here because this branch runs only for view type 1.
                imageLoader.displayImage(holder.thumbnail, getItem(position).path, cellSize);

            }

            return convertView;
        }

        class ImageViewHolder {
            ImageView thumbnail;
        }
    }

    /*Adapters*/

    class FolderAdapter extends BaseAdapter {
        /**
         * Index of the chosen folder, used to scroll the popup list when it opens; it starts at 0.
         */
        int selectedPosition = 0;
        private List<FolderInfo> folders = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;
        int coverSize;

        public FolderAdapter(Context ctx) {
            this.context = ctx;
            this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            coverSize = this.context.getResources().getDimensionPixelOffset(R.dimen.size_45_under);
        }

        @Override
        public FolderInfo getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * 重新设置数据
         *
         * @param folders
         */
        public void setFolders(List<FolderInfo> folders) {
            // Null or empty input clears the shown list instead of replacing it.
            if (folders != null && folders.size() > 0) {
                this.folders = folders;
            } else {
                this.folders.clear();
            }
            notifyDataSetChanged();
        }

        public void setSelectedPosition(int selectedPosition) {
            // Skips the redraw when the index is unchanged.
            if (this.selectedPosition == selectedPosition) {
                return;
            }
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_folder, parent, false);
                holder = new FolderViewHolder(convertView);
            } else {
                // The FolderViewHolder constructor stores the holder as the row's tag, so reused
                // rows find it here.
                holder = (FolderViewHolder) convertView.getTag();
            }
            holder.bind(getItem(position));
            return convertView;
        }

        class FolderViewHolder {
            ImageView icon;
            TextView nameText;
            TextView countText;

            FolderViewHolder(View view) {
                icon = view.findViewById(R.id.iv_folder_icon);
                nameText = view.findViewById(R.id.tv_folder_name);
                countText = view.findViewById(R.id.tv_folder_pic_num);
                view.setTag(this);
            }

            void bind(FolderInfo folder) {
                nameText.setText(folder.name);
                // The count text is the picture count, a space, then the unit string, for example
                // 12 followed by the unit.
                countText.setText(folder.images.size() + " " + context.getResources().getString(R.string.selector_unit));

                // The cover picture is loaded at the folder-row icon size read in the constructor.
                imageLoader.displayImage(icon,
                        folder.cover.path, coverSize);
            }
        }


    }
}
