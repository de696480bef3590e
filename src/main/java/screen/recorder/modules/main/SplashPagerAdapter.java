/*
 * Serves a list of BaseFragment pages to a pager, taking ids and titles from each fragment. The
 * constructor keeps the caller's own list, or a new empty one for null, so fragments is never null
 * afterwards and changes the caller makes to the list show through once the pager is notified.
 */
package screen.recorder.modules.main;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.LinkedList;

import screen.recorder.base.BaseFragment;

public class SplashPagerAdapter extends FragmentPagerAdapter {

    LinkedList<BaseFragment> fragments = null;

    public SplashPagerAdapter(FragmentManager fm, LinkedList<BaseFragment> initialFragments) {
        super(fm);

        if (initialFragments == null) {
            fragments = new LinkedList<>();

        } else {
            fragments = initialFragments;
        }
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    public int getItemIdAt(int position) {
        // position must lie in 0 to getCount() - 1, or LinkedList.get throws.
        return fragments != null ? fragments.get(position).getPageId() : position;
    }

    @Override
    public BaseFragment getItem(int position) {
        return fragments != null ? fragments.get(position) : null;
    }

    public CharSequence getPageTitle(int position) {
        return fragments != null ? fragments.get(position).getPageTitle() : "";
    }
}
