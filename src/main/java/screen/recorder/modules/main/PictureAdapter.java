/*
 * Backs the picture grid. It keeps its own copy of the picture list and, for each cell, inflates
 * or reuses a view, shows a selection badge from the picture's selectState, and loads the image
 * from the picture's url with Glide. The fragment drives it by calling setPictures with a fresh
 * list, and by calling notifyDataSetChanged after it changes selectState on the same Picture
 * objects.
 */
package screen.recorder.modules.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.dao.entity.Picture;
import cn.jzvd.JZUtils;

public class PictureAdapter extends BaseAdapter {
    /**
     * Child views cached as the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView badge;
        ViewGroup container;
        ImageView thumbnail;
    }

    private List<Picture> pictures;
    private Context context;
    /**
     * Only stored and returned here. The fragment reads it to tell normal taps from selection
     * taps, while each cell's badge comes from that picture's selectState instead.
     */
    private int selectMode = 0;
    private LayoutInflater inflater;

    public int getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(int mode) {
        selectMode = mode;
    }

    public PictureAdapter(Context context) {
        pictures = new ArrayList<>();
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null list is ignored and the current contents stay. Otherwise the entries are copied, so
     * later changes to the caller's list show only after the next call.
     */
    public void setPictures(List<Picture> pictures) {
        if (pictures == null)
            return;
        this.pictures.clear();
        this.pictures.addAll(pictures);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pictures != null ? pictures.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Picture picture = pictures.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.picture_grid_item, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = convertView.findViewById(R.id.thumbnail);
            holder.badge = convertView.findViewById(R.id.grid_badge);
            holder.container = convertView.findViewById(R.id.container_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.container.setVisibility(View.VISIBLE);
        // 0: not in selection mode, 1: selectable, 2: selected
        int mode = picture.selectState;
        // A selectState outside 0 to 2 leaves the badge as the recycled view last had it.
        if (mode == 0) {
            holder.badge.setVisibility(View.GONE);
        } else if (mode == 1) {
            holder.badge.setBackgroundResource(R.drawable.checkbox_frame);
            holder.badge.setVisibility(View.VISIBLE);
        } else if (mode == 2) {
            holder.badge.setBackgroundResource(R.drawable.selected);
            holder.badge.setVisibility(View.VISIBLE);
        }
        // the word beside the checkbox follows it
        convertView.findViewById(R.id.grid_badge_label).setVisibility(holder.badge.getVisibility());
        try {
            // scanForActivity finds the Activity behind the context, so Glide binds the request to
            // that Activity. Any exception is printed, and the cell keeps whatever image it last
            // showed.
            RequestManager requestManager = Glide.with(JZUtils.scanForActivity(context));
            RequestBuilder<Drawable> requestBuilder = requestManager.load(picture.url);
            requestBuilder.thumbnail(0.2f);
            requestBuilder.into(holder.thumbnail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
