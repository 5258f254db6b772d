/*
 * Tests the first-run guide, a ViewPager of three pages held by guideFragment. Only the last page
 * shows Next and the "don't show again" check. openGuide builds the activity and drains the main
 * looper. page() switches the pager and then finds the page fragment by the tag the pager adapter
 * gives it, so a page's view is read only after switching to it. Where Next leads depends on
 * AppBean's permission-requested flag: the explanation screen when the flag is unset, the main
 * menu when it is set. A restore test checks that saved state in a fresh process still yields the
 * first page's image.
 */
package jp.co.beltelio.mcopy.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.help.activities.HowToApplicationGuideActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelExplainPermissionActivity;
import jp.co.beltelio.mcopy.help.fragment.HowToApplicationGuideFragment;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J2: the first-run guide's pages, its "don't show again" check and Next. */
@RunWith(RobolectricTestRunner.class)
public class HowToApplicationGuideTest {
    /**
     * Runs the full create, start and resume cycle, then idles the main looper so posted work
     * finishes before any view is read.
     */
    private static HowToApplicationGuideActivity openGuide() {
        HowToApplicationGuideActivity guide = Robolectric.buildActivity(HowToApplicationGuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return guide;
    }

    private static View page(HowToApplicationGuideActivity guide, int position) {
        ViewPager pager = guide.guideFragment.mViewPager;
        // Passing false switches pages without scrolling, and the idle that follows lets the
        // adapter add the fragment for that position.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter's tag for the page it added.
        return guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
    }

    @Test
    public void threePagesAndOnlyTheLastOffersNextAndTheCheck() {
        HowToApplicationGuideActivity guide = openGuide();
        assertEquals(3, guide.guideFragment.mTabLayout.getTabCount());
        int[] images = {R.drawable.img_introduce_tab_1, R.drawable.img_introduce_tab_2, R.drawable.img_introduce_tab_3};
        for (int i = 0; i < 3; i++) {
            View page = page(guide, i);
            Drawable image = ((ImageView) page.findViewById(R.id.imageView_HowToFragment)).getDrawable();
            // getCreatedFromResId tells which drawable resource the ImageView holds; page i must
            // show images[i].
            assertEquals(images[i], shadowOf(image).getCreatedFromResId());
            // Pages 0 and 1 expect both controls GONE; only page 2 expects them VISIBLE.
            int shown = i == 2 ? View.VISIBLE : View.GONE;
            assertEquals(shown, page.findViewById(R.id.button_HowToFragment_next).getVisibility());
            assertEquals(shown, page.findViewById(R.id.checkbox_HowToFragment_dontShowAgain).getVisibility());
        }
        View last = page(guide, 2);
        ((CheckBox) last.findViewById(R.id.checkbox_HowToFragment_dontShowAgain)).performClick();
        // The click alone stores the opt-out in AppBean, before Next is pressed.
        assertFalse(AppBean.getInstance().isShowHowToGuide());
        // No permission yet and never requested: Next goes to the permission explanation.
        last.findViewById(R.id.button_HowToFragment_next).performClick();
        assertEquals(TalrovelExplainPermissionActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // The guide finishes after starting the next screen, so back does not return to it.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aGuideRestoredInANewProcessStillShowsItsPage() {
        // The first activity saves into the Bundle and is fully torn down; the second is built
        // from that Bundle, as after process death.
        ActivityController<HowToApplicationGuideActivity> first = Robolectric.buildActivity(HowToApplicationGuideActivity.class).setup();
        Bundle saved = new Bundle();
        first.saveInstanceState(saved).pause().stop().destroy();
        HowToApplicationGuideFragment.sIsPositionRequested = false; // static state starts anew with the process
        HowToApplicationGuideActivity guide = Robolectric.buildActivity(HowToApplicationGuideActivity.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        Drawable image = ((ImageView) page(guide, 0).findViewById(R.id.imageView_HowToFragment)).getDrawable();
        // A missing drawable maps to 0, so a blank page fails as a plain value mismatch instead of
        // a NullPointerException.
        assertEquals(R.drawable.img_introduce_tab_1, image == null ? 0 : shadowOf(image).getCreatedFromResId());
    }

    @Test
    public void nextOpensTheMainMenuOnceThePermissionsWereRequested() {
        // Marking the permissions as already requested sends Next to the main menu rather than to
        // the explanation screen.
        AppBean.getInstance().setPermissionRequested(true);
        HowToApplicationGuideActivity guide = openGuide();
        page(guide, 2).findViewById(R.id.button_HowToFragment_next).performClick();
        assertEquals(TalrovelMainMenuActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // Without the check the guide stays on for the next start.
        assertTrue(AppBean.getInstance().isShowHowToGuide());
    }
}
