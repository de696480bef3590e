/*
 * Pages a fixed list of ready-made views. Each page adds its view to the container, and removing a
 * page takes the view out again. setViews replaces the list, and because getItemPosition reports
 * every item as gone, the pager rebuilds all pages on each change.
 */
package screen.recorder.modules.main;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

class ViewListPagerAdapter extends PagerAdapter {

    private List<View> views = new ArrayList<>();

    ViewListPagerAdapter() {
    }

    @Override
    public int getCount() {
        return views != null ? views.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * A null or empty argument leaves the adapter with no pages.
     */
    void setViews(List<View> newviews) {
        views.clear();
        if (newviews != null && !newviews.isEmpty()) {
            views.addAll(newviews);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
