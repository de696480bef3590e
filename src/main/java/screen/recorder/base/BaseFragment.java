/*
 * Fragment base that inflates the layout from getLayoutId in onCreateView, then passes the created
 * view to initView. It also keeps the hosting activity between attach and detach, plus a page
 * title and position set by the owner.
 */
package screen.recorder.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's pages: inflates the page's layout and hands the view to the page's set-up
 * method.
 */
public abstract class BaseFragment extends Fragment {

    /** The hosting activity, set from attach until detach. */
    protected Activity activity;

    private String pageTitle;
    private int pageId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so code running after detach sees null instead of the old host.
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutId returns 0 unless overridden, and inflating resource 0 fails, so every
        // subclass shown as a page must override it.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view, savedInstanceState);
    }

    protected int getLayoutId() {
        return 0;
    }

    protected void initView(View view, Bundle savedInstanceState) {
    }

    public int getPageId() {
        return pageId;
    }

    public void setPosition(int position) {
        pageId = position;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setTitle(String title) {
        pageTitle = title;
    }
}
