/*
 * A page fragment that holds an image-edit button, a hint view and a container for a view passed
 * in through showAdView. showAdView skips premium users and then hands the view to attachView,
 * which moves it into the container. After 100 ms, attachView shows the container and plays an
 * enter animation that runs once until resetContent re-arms it. The destroyed flag and the
 * activity state stop delayed work after teardown.
 */
package screen.recorder.modules.main;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.utils.ToastMaker;
import screen.recorder.R;
import screen.recorder.base.BaseFragment;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.modules.event.RequestSDPermission;
import screen.recorder.utils.ClickLongPressBinder;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.recommend.RecommendAppInfo;

public class ToolFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onDestroy and read by isUnavailable, so a delayed runnable that fires after teardown
     * does nothing.
     */
    private boolean destroyed = false;
    private ViewGroup contentContainer;
    private View hintView;
    private String title =  "";
    private View editButton;
    /**
     * Starts true so the first attached content animates; playEnterAnimation clears it and
     * resetContent sets it again, giving at most one animation per reset.
     */
    private boolean animationPending = true;

    private void initViews(View view) {
        editButton = view.findViewById(R.id.df);
        editButton.setOnClickListener(this);
        hintView = view.findViewById(R.id.go);
        // Long-pressing the hint view shows the page title
        ClickLongPressBinder.setClickAndLongPressListener(new Handler(), hintView, null, new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ToastMaker.makeText(activity, title, Toast.LENGTH_SHORT).show();
                return false;
            }
        }, 7000L);
        contentContainer = view.findViewById(R.id.di);
    }

    private boolean isUnavailable() {
        return activity == null || activity.isFinishing() || destroyed;
    }

    /**
     * The title argument is read back in onCreate for the long-press toast, while setTitle always
     * receives "Tool", so the two can differ.
     */
    public static ToolFragment newInstance(MainFragment.CurrentPage currentPage, String title, int index, RecommendAppInfo appInfo) {
        ToolFragment fragment = new ToolFragment();
        fragment.setTitle("Tool");
        fragment.setPosition(index);
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_page", currentPage);
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A view can have only one parent, so it is detached from any previous parent before being
     * added; any exception is printed rather than thrown.
     */
    private void attachView(View view) {
        try {
            if (contentContainer != null && view != null) {
                ViewGroup parentViewGroup = (ViewGroup) view.getParent();

                if (parentViewGroup != null) {
                    parentViewGroup.removeView(view);
                }
                contentContainer.removeAllViews();
                contentContainer.addView(view);

                // Showing the container waits 100 ms on its message queue, so playEnterAnimation
                // re-checks state because the fragment may be gone by then.
                contentContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentContainer.setVisibility(View.VISIBLE);
                        playEnterAnimation();
                    }
                }, 100);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playEnterAnimation() {
        // Returns early while the container is still hidden, for example right after resetContent
        // made it invisible.
        if (contentContainer == null || contentContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        if (isUnavailable()) {
            return;
        }

        if (!animationPending) {
            return;
        }
        animationPending = false;

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.ag);
        contentContainer.clearAnimation();
        contentContainer.startAnimation(animation);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.an;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        initViews(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.df) {
            // Without storage permission it posts RequestSDPermission on the default EventBus for
            // a subscriber to handle; the analytics event is logged in both branches.
            if (PermissionHelper.hasAllPermissions(activity, PermissionHelper.STORAGE_PERMISSIONS)) {
                PictureRepository.getInstance().openPictureEdit(getActivity(), false);
            } else {
                EventBus.getDefault().post(new RequestSDPermission());
            }
            AnalyticsLogger.logEvent(getActivity(), "click_tools_image_edit");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            MainFragment.CurrentPage currentPage = (MainFragment.CurrentPage) bundle.getSerializable("current_page");
            // Falls back to "test" when the bundle has no "title" key; with no bundle at all the
            // title stays empty.
            title = bundle.getString("title", "test");
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
        if (hintView != null) {
            hintView.setOnLongClickListener(null);
        }
        if (editButton != null) {
            editButton.setOnClickListener(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void resetContent() {
        if (contentContainer != null) {
            // INVISIBLE keeps the container's layout space; the next attachView makes it visible
            // again and, with the flag re-armed, animates it.
            animationPending = true;
            contentContainer.removeAllViews();
            contentContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void showAdView(View view) {
        // Users for whom PremiumManager.shouldRemoveAds is true never get the view attached, and
        // the container keeps whatever it already holds.
        if (PremiumManager.shouldRemoveAds(activity)) {
            return;
        }

        if (view != null && contentContainer != null) {
            attachView(view);
        }
    }
}
