/*
 * Hosts a help fragment declared in the layout. Once the layout is inflated, the activity hands
 * the fragment the support fragment manager so it can set up its pager. A back press runs the
 * default handling first and then notifies the fragment. Closing the screen plays a slide
 * transition.
 */
package jp.co.beltelio.mcopy.help.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.help.fragment.HowToApplicationGuideFragment;

public class HowToApplicationGuideActivity extends FragmentActivity {
	
	public HowToApplicationGuideFragment guideFragment; // ヘルプのフラグメント
	
	@Override
	public void onCreate(Bundle savedInstanceState) { // 活動開始時
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to_application_guide);
		FragmentManager fragmentManager = getSupportFragmentManager();
		guideFragment = (HowToApplicationGuideFragment)fragmentManager.findFragmentById(R.id.fragment_how_to_application_guide);
	    guideFragment.setupPager(fragmentManager); // フラグメントビューページャーの設定
	}

	/**
	 * Returns true without inflating anything, so the menu is shown but empty.
	 */
	public boolean onCreateOptionsMenu(Menu menu) { // アクションバー属性の生成
		return true;
	}

	public void onBackPressed() { // 「戻る」ボタン押下時の動きを設定
		super.onBackPressed();
		guideFragment.onBackPressed();
	}
	
	public void finish() { // 完了時
		super.finish();
		overridePendingTransition( R.anim.anim_slide_in_right, R.anim.anim_slide_out_left); // 画面切替えエフェクトの設定
	}
}
