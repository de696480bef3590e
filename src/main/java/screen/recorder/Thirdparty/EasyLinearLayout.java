/*
 * LinearLayout whose children come from an EasyBaseAdapter. setAdapter moves the data observer
 * from the old adapter to the new one and rebuilds at once. Each later onChanged from the adapter
 * clears all children and re-adds one view per item, in adapter order.
 */
package screen.recorder.Thirdparty;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 线性布局
 */
public class EasyLinearLayout extends LinearLayout {
    EasyBaseAdapter mAdapter;

    public EasyLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    void addItem(View view) {
        addView(view);
    }

    /**
     * 填充页签布局
     */
    void onLayoutPager() {
        // Full rebuild: old children are dropped, not reused, so each change asks the adapter for
        // count fresh views.
        removeAllViews(); //删除所有子View
        EasyBaseAdapter tmpAdapter = mAdapter;
        if (tmpAdapter != null) {
            int count = tmpAdapter.getCount();
            for (int i = 0; i < count; i++) {
                addItem(mAdapter.getView(i, this));
            }
        }
    }

    public void setAdapter(EasyBaseAdapter adapter) {
        EasyBaseAdapter tmpAdapter = mAdapter;
        // Unregistering stops the old adapter's later changes from rebuilding this layout.
        if (tmpAdapter != null) {
            tmpAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // A null adapter leaves the layout empty after the rebuild below.
        if (null != adapter) {
            adapter.registerDataSetObserver(mObserver);
        }
        //填充布局
        onLayoutPager();
    }

    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onLayoutPager(); //更新数据时，重新填充页签
        }

        // Does nothing, so the current children stay until the next onChanged or setAdapter.
        @Override
        public void onInvalidated() {
        }
    };
}
