package screen.recorder.modules.main;

import androidx.fragment.app.g;
import androidx.fragment.app.j;

import java.util.LinkedList;

import screen.recorder.base.BaseFragment;

/**
 * Keeps the given list itself, not a copy; a null list becomes an empty one.
 */
public class SplashPagerAdapter extends j {

    LinkedList<BaseFragment> fragments = null;

    public SplashPagerAdapter(g fm, LinkedList<BaseFragment> initialFragments) {
        super(fm);

        if (initialFragments == null) {
            fragments = new LinkedList<>();

        } else {
            fragments = initialFragments;
        }
    }

    @Override
    public int d() {
        return fragments != null ? fragments.size() : 0;
    }

    public int getItemIdAt(int position) {
        // position must be from 0 to size - 1, otherwise LinkedList.get throws
        // IndexOutOfBoundsException.
        return fragments != null ? fragments.get(position).getPageId() : position;
    }

    @Override
    public BaseFragment s(int position) {
        return fragments != null ? fragments.get(position) : null;
    }

    public CharSequence getPageTitleAt(int position) {
        return fragments != null ? fragments.get(position).getPageTitle() : "";
    }
}
