/*
 * FragmentPagerAdapter that makes a guide page only when the pager asks for a position. Pages it
 * has made are kept by the FragmentManager, so getItem is not called again for a page already
 * held.
 */
package lib.app.core.common.help.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import jp.co.beltelio.mcopy.help.fragment.HowToApplicationGuideFragment;

/**
 * The application guide's three pages, each a HowToApplicationGuideFragment for its position.
 */
public class HowToPagerAdapter extends FragmentPagerAdapter {

    /**
     * Positions run from 0 to 2, and each is passed to newInstance unchanged.
     */
    public static final int PAGE_COUNT = 3;

    public HowToPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return HowToApplicationGuideFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
