/*
 * Horizontal scroll view wrapping a TabStrip that holds one inflated tab per page of a ViewPager.
 * setViewPager rebuilds the tabs and installs an inner page-change listener, which restyles the
 * tabs through select, scrolls the chosen tab to the left edge and passes every event on to the
 * listener given to setOnPageChangeListener. The tab layout, title view, extra view and even
 * distribution are read while tabs are built, so they must be set before setViewPager.
 */
package screen.recorder.Thirdparty.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tabs over a ViewPager: one tab a page, titled with the adapter's page title. Tapping a
 * tab shows its page; the selected tab's title takes the selected colour and a bar is drawn under
 * it. It becomes the pager's page-change listener and passes each change on to the listener set
 * here.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int tabViewExtraId;
    private boolean distributeEvenly;
    private int titleColor = 0xFF888888;
    private int selectedTitleColor = 0xFF000000;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // The strip is the scroll view's only child; fill viewport stretches it to the full width
        // when the tabs are narrower.
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Title colours are applied by select, so a change takes effect at the next page selection or
     * setViewPager, not at once.
     */
    public void setSelectedTitleColor(int color) {
        selectedTitleColor = color;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, so at least one must be given.
        tabStrip.indicatorPaint.setColor(colors[0]);
        tabStrip.invalidate();
    }

    public void setDividerColors(int... colors) {
        tabStrip.dividerColor = colors[0];
    }

    /**
     * @param layoutResId each tab's layout
     * @param textViewId  the title's view in it
     * @param extraViewId a mark in it (e.g. a "new" dot), hidden
     */
    public void setCustomTabView(int layoutResId, int textViewId, int extraViewId) {
        // Must be set before setViewPager: populateTabStrip inflates this layout and sets the
        // title on the text view found by this id.
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
        tabViewExtraId = extraViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so calling this again rebuilds the strip from the new
        // pager's adapter.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // Replaces any listener set on the pager earlier; outside code gets page events only
            // through setOnPageChangeListener here.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // The pager needs its adapter before setViewPager, since the tab count and titles come
        // from it.
        final PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating with the strip as parent but not attached gives the tab LinearLayout
            // parameters, which the even-distribution branch casts to.
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView title = tabView.findViewById(tabViewTextViewId);
            View extra = tabView.findViewById(tabViewExtraId);
            if (extra != null) {
                extra.setVisibility(View.GONE);
            }
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight 1 splits the strip's width equally among the tabs.
                lp.width = 0;
                lp.weight = 1;
            }
            CharSequence text = adapter.getPageTitle(i);
            // A null page title shows as an empty tab.
            title.setText(text != null ? text : "");
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Styles the tab of the pager's current page, since no selection event fires for the
        // initial page.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            TextView title = tab.findViewById(tabViewTextViewId);
            title.setTextColor(i == position ? selectedTitleColor : titleColor);
        }
        // Stored on the strip so its onDraw puts the bar under this tab.
        tabStrip.selectedPosition = position;
        tabStrip.invalidate();
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
            View tab = tabStrip.getChildAt(position);
            if (tab != null) {
                // Scrolls so the selected tab's left edge sits at the left of the view.
                smoothScrollTo(tab.getLeft(), 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** The row of tabs; draws the bar under the selected one. */
    private static class TabStrip extends LinearLayout {
        final Paint indicatorPaint = new Paint();
        int dividerColor;
        int selectedPosition;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns it on so the bar is drawn.
            setWillNotDraw(false);
            indicatorPaint.setColor(0xFF33B5E5);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected != null) {
                // A 3 dp bar along the strip's bottom edge, as wide as the selected tab; at
                // density 2 it is 6 px tall.
                int thickness = (int) (3 * getResources().getDisplayMetrics().density);
                canvas.drawRect(selected.getLeft(), getHeight() - thickness, selected.getRight(), getHeight(), indicatorPaint);
            }
        }
    }
}
