package adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a screen's ViewPager (a home's bottom tabs, a batch's or a profile's tabs): each
 * page is a fragment with its title, in the order they were added.
 */
public class BatchDetailsPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public BatchDetailsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * The fragment that the FragmentManager restored for a page of the pager with this view id
     * (FragmentPagerAdapter tags it by view id and position), or null.
     */
    @Nullable
    public static Fragment findFragment(FragmentManager fragmentManager, int viewPagerId, int position) {
        return fragmentManager.findFragmentByTag("android:switcher:" + viewPagerId + ":" + position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    /** Adds a page's title; its fragment follows with addFragment(fragment), in the same order. */
    public void addTitle(String title) {
        titles.add(title);
    }

    /** Adds the fragment of the page whose title was added last by addTitle. */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    /** The position of the page with this title, or -1. */
    public int getPositionByName(String title) {
        return titles.indexOf(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
