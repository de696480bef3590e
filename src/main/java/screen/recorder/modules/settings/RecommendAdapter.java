/*
 * A ListView adapter for recommended apps, showing an icon, a title and a description per row.
 * setApps copies the given entries into the adapter's own list and refreshes it; clearData empties
 * that list. getView loads each icon from its URL through Glide, with the bundled icon as
 * placeholder and error image, and hides the title or description when it is empty.
 */
package screen.recorder.modules.settings;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.utils.recommend.RecommendAppInfo;

public class RecommendAdapter extends BaseAdapter{
    /**
     * Null until the first setApps call, and getCount reports 0 until then.
     */
    private List<RecommendAppInfo> apps;
    private LayoutInflater inflater;
    private Context context;
    private AnimatorSet animatorSet;

    public RecommendAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    /**
     * Empties the list without notifying observers, so the list view keeps its current rows until
     * something triggers a refresh.
     */
    public void clearData(){
        if (animatorSet != null) {
            animatorSet = null;
        }
        if (apps != null) {
            apps.clear();
        }
    }

    public void setApps(List<RecommendAppInfo> dataSource) {
        // A null source is treated as empty, which clears the displayed rows.
        if (dataSource == null) {
            dataSource = new ArrayList<RecommendAppInfo>();
        }

        if (apps == null) {
            apps = new ArrayList<RecommendAppInfo>();
        }
        // Entries are copied into the adapter's own list, so later changes to the caller's list do
        // not show.
        apps.clear();
        apps.addAll(dataSource);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (apps !=null? apps.size():0);
    }

    @Override
    public Object getItem(int position) {
        // The list view only asks for positions below getCount, so apps is set by the time this
        // runs.
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder appViewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.screen_recorder_recommend_apps_layout, parent, false);
            appViewHolder = new AppViewHolder();
            appViewHolder.icon = (ImageView) convertView.findViewById(R.id.recommend_app_icon);
            appViewHolder.nameText = (TextView) convertView.findViewById(R.id.title_text);
            appViewHolder.descriptionText = (TextView) convertView.findViewById(R.id.app_description);
            convertView.setTag(appViewHolder);
        } else {
            appViewHolder = (AppViewHolder)convertView.getTag();
        }
        RecommendAppInfo app = apps.get(position);
        // 图标下载
        if (!TextUtils.isEmpty(app.iconUrl)) {
            try {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.icon);
                requestOptions.error(R.drawable.icon);
                RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(context).load(app.iconUrl);
                drawableRequestBuilder.apply(requestOptions);
                drawableRequestBuilder.into(appViewHolder.icon);
            } catch (Exception ex) {
                appViewHolder.icon.setImageResource(R.drawable.icon);
            }
        } else {
            appViewHolder.icon.setImageResource(R.drawable.icon);
        }

        // Visibility is set on both branches because a recycled row may still carry GONE from an
        // earlier item.
        if (!TextUtils.isEmpty(app.title)) {
            appViewHolder.nameText.setText(app.title);
            appViewHolder.nameText.setVisibility(View.VISIBLE);
        } else {
            appViewHolder.nameText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(app.description)) {
            appViewHolder.descriptionText.setText(app.description);
            appViewHolder.descriptionText.setVisibility(View.VISIBLE);
        } else {
            appViewHolder.descriptionText.setVisibility(View.GONE);
        }
        return convertView;
    }
    static class AppViewHolder {
        ImageView icon;
        TextView nameText;
        TextView descriptionText;
    }
}
