/*
 * Shows the introduction guide, one page per instance for pages 0 to 2, and moves on to the next
 * screen. newInstance puts the page position in the arguments. onCreateView inflates the pager
 * layout and ties the dot tabs to the pager. For an instance with arguments, it then picks that
 * page's image and shows the next button and the don't-show-again checkbox only on the last page.
 * setupPager, given a FragmentManager by the caller, puts an adapter on the pager. The next button
 * opens either the permission explanation or the main menu, then finishes the activity.
 */
package jp.co.beltelio.mcopy.help.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import lib.app.core.common.help.adapter.HowToPagerAdapter;
import app.util.AppLog;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.help.activities.TalrovelExplainPermissionActivity;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;

/**
 * 「How to アプリケーション」の画面
 */
public class HowToApplicationGuideFragment extends Fragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    public static final String TAG = AppLog.formatTag("HowToApplicationGuideFragment");

    /**
     * Shared by every instance. newInstance sets it and onBackPressed clears it. onCreateView does
     * not read it: the page argument alone tells a page from the layout's fragment.
     */
    public static boolean sIsPositionRequested = false;
    /**
     * Bundle key under which newInstance stores the page and onCreateView reads it back.
     */
    private static final String ARG_POSITION = "position";
    public HowToPagerAdapter mPagerAdapter;
    public ViewPager mViewPager;
    public TabLayout mTabLayout;
    /**
     * Root of the inflated layout; showPage and setupButtons look up their views in it, so they
     * only work after onCreateView has set it.
     */
    public View mView;
    public ImageView mImageView;
    public CheckBox mCheckBox;
    public Button mNextButton;
    /**
     * Given by the caller of setupPager rather than taken from this fragment.
     */
    public FragmentManager mFragmentManager;

    /**
     * The page is stored in the arguments, which the framework keeps when the fragment is
     * re-created, so onCreateView applies it then too.
     */
    public static HowToApplicationGuideFragment newInstance(int pagePosition) {
        HowToApplicationGuideFragment fragment = new HowToApplicationGuideFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, pagePosition);
        fragment.setArguments(args);

        // Set on every call, whatever the page.
        sIsPositionRequested = true;

        return fragment;
    }

    public void showPage(int pagePosition) {
        // Looked up here rather than in onCreateView, so mImageView is only set for instances that
        // received a page argument.
        mImageView = (ImageView) mView.findViewById(R.id.imageView_HowToFragment);

        updateImage(pagePosition);

        setupButtons(pagePosition);
    }

    /**
     * ViewPagerの初期設定.
     *
     * @param fragmentManager 親から渡したFragmentManager
     */
    public void setupPager(FragmentManager fragmentManager) {
        // mViewPager is null until onCreateView runs, so setupPager must be called after it.
        mFragmentManager = fragmentManager;
        mPagerAdapter = new HowToPagerAdapter(mFragmentManager);

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //not implemented
    }

    @Override
    public void onPageSelected(int position) {
        //not implemented
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //not implemented
    }

    public void onBackPressed() {
        sIsPositionRequested = false;
    }

    public final void updateImage(int pagePosition) {
        int imageResId = 0;
        // Pages 0, 1 and 2 map to the first, second and third intro image. For any other position
        // imageResId stays 0 and the layout's image is kept; for example, page 3 changes nothing.
        switch (pagePosition) {
            case 2:
                imageResId = R.drawable.img_introduce_tab_3;
                break;
            case 1:
                imageResId = R.drawable.img_introduce_tab_2;
                break;
            case 0:
                imageResId = R.drawable.img_introduce_tab_1;
                break;
            default:
                break;
        }
        if (imageResId != 0) {
            mImageView.setImageResource(imageResId);
        }
    }

    @Override
    public void onClick(View buttonView) {
        // Only mNextButton registers this listener, so any click arriving here is the next button.
        openNextScreen();
    }

    /**
     * ボタンを押して、次の画面（メインメニューもしくは権限説明）へ遷移する
     */
    public final void openNextScreen() {
        // After the first tap, finish() makes isFinishing() true, so a second tap before the
        // activity closes returns here instead of starting the next screen twice.
        if (isActivityGone()) {
            return;
        }

        FragmentActivity activity = getActivity();
        Intent nextIntent;
        // The permission explanation is chosen when shouldShowPermissionRationale reports so for
        // this activity; otherwise the user goes straight to the main menu.
        if (TalrovelExplainPermissionActivity.shouldShowPermissionRationale(activity)) {
            nextIntent = new Intent(activity, TalrovelExplainPermissionActivity.class);
        } else {
            nextIntent = new Intent(AppBean.getContext(), TalrovelMainMenuActivity.class);
        }
        startActivity(nextIntent);
        // Finishing takes the guide off the back stack, so Back from the next screen does not
        // return to it.
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logDebug(TAG, "onCreateView");

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        mView = inflater.inflate(R.layout.activity_how_to_pagerview, container, false);

        mViewPager = (ViewPager) mView.findViewById(R.id.view_pager_HowToPagerView);

        mTabLayout = (TabLayout) mView.findViewById(R.id.tabDots);
        // With autoRefresh true, the dots follow the pager's adapter, including one set later by
        // setupPager.
        mTabLayout.setupWithViewPager(mViewPager, true);

        // getArguments() is null when the fragment was built without newInstance, as the layout's
        // fragment is; the layout is then shown as inflated.
        if (getArguments() != null) {
            try {
                // getInt returns 0 if the key is absent, which would show the first page.
                int pagePosition = getArguments().getInt(ARG_POSITION);
                showPage(pagePosition);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return mView;
    }

    /**
     * 次へボタンとチェックボックスを設定する。
     * @param pagePosition 表示するページ
     */
    public final void setupButtons(int pagePosition) {
        // Listeners are attached on every page; only their visibility depends on the page.
        mNextButton = (Button) mView.findViewById(R.id.button_HowToFragment_next);
        mNextButton.setOnClickListener(this);

        /*
         * 次回から表示しないチェックボックス
         */
        mCheckBox = (CheckBox) mView.findViewById(R.id.checkbox_HowToFragment_dontShowAgain);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means "don't show again", so the stored flag is the inverse: checking
                // stores false, unchecking stores true.
                AppBean.getInstance().setShowHowToGuide(!isChecked);
            }
        });

        boolean isVisible;

        // Pages 0 and 1 hide both controls and page 2 shows them; any other position returns
        // early, leaving the visibility set in the layout.
        switch (pagePosition) {
            case 0:
            case 1:
                isVisible = false;
                break;
            case 2:
                isVisible = true;
                break;
            default:
                return;
        }

        if (isVisible) {
            mNextButton.setVisibility(View.VISIBLE);
            mCheckBox.setVisibility(View.VISIBLE);
        } else {
            mNextButton.setVisibility(View.GONE);
            mCheckBox.setVisibility(View.GONE);
        }
    }

    public final boolean isActivityGone() {
        // True when the fragment is detached (getActivity() is null) or its activity is already
        // finishing; openNextScreen uses it to skip navigation.
        return (getActivity() == null || getActivity().isFinishing());
    }
}
