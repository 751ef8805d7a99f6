package app.pages;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The pages of the set-up wizard, one OptionsFragment each, kept so that the wizard reaches the
 * page it shows (getFragment) and a page it is about to show (getItem).
 */
public class SetupPagerAdapter extends FragmentPagerAdapter {

    private final PagerCallbacks callbacks;
    private final OptionsFragment[] pages = new OptionsFragment[OptionsFragment.PAGES];

    public SetupPagerAdapter(FragmentManager fm, PagerCallbacks callbacks) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.callbacks = callbacks;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (pages[position] == null) {
            pages[position] = OptionsFragment.newInstance(position);
            pages[position].setCallbacks(callbacks);
        }
        return pages[position];
    }

    /**
     * The page's fragment, also one that the fragment manager restored; null before it was made.
     */
    public Fragment getFragment(int position) {
        return pages[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        OptionsFragment page = (OptionsFragment) super.instantiateItem(container, position);
        page.setCallbacks(callbacks);
        pages[position] = page;
        return page;
    }

    @Override
    public int getCount() {
        return pages.length;
    }
}
