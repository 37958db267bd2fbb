/*
 * Builds a home screen of six tiles inside a focus-animated layout, and routes each tile click to
 * a screen or action. onCreateView inflates the layout, sets up the focus frame, finds each tile
 * by its ID and attaches one shared click listener. The same ID array drives the tile lookup, the
 * label and icon setup by index, and the click dispatch. The host must forward key events through
 * onKeyDown and request focus through setOnFocus, and both work only after onCreateView has run.
 */
package com.cyvolio.xunleitv.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvolio.cloud.widget.FocusedRelativeLayout;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.cloudpush.CloudPushHelper;
import com.cyvolio.xunleitv.download.DownloadActivity;
import com.cyvolio.xunleitv.lixian.LixianActivity;
import com.cyvolio.xunleitv.login.LoginActivity;
import com.cyvolio.xunleitv.ui.HomepageItem;
import com.cyvolio.xunleitv.util.Util;
import com.cyvolio.xunleitv.vod.ui.VodAllListActivity;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerFace;

/**
 * 主页公用于自定义View方式的主界面
 * 
 */

public class HomeFragment extends Fragment {
	/**
	 * The order matters: index i here is tile mFrameLayouts[i], gets the label and icon set at the
	 * same index, and selects the matching branch in onClick.
	 */
	private static final int[] viewID = { R.id.view4, R.id.view5, R.id.view6, R.id.view7, R.id.view8, R.id.view9 };

	private MyOnClickListener mClickListener = new MyOnClickListener();
	/**
	 * Sized from viewID, so the setResource calls for indices 0 to 5 in onCreateView rely on
	 * exactly six IDs.
	 */
	private HomepageItem[] mFrameLayouts = new HomepageItem[viewID.length];

	private FocusedRelativeLayout mSubPageScrollLayout;

	// 点击事件
	class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Clicks are matched to a tile by comparing the view ID with the viewID entries, so a
			// view not in the array does nothing.
			int ViewID = v.getId();
			if (ViewID == viewID[0]) {
				Intent intent2 = new Intent(getActivity(), DownloadActivity.class);
				getActivity().startActivity(intent2);
				getActivity().overridePendingTransition(R.anim.translate_between_interface_right_in, R.anim.translate_between_interface_left_out);
			} else if (ViewID == viewID[1]) {
				// The second tile only shows a "coming soon" toast.
				Util.showToast(getActivity(), "敬请期待", false);
			} else if (ViewID == viewID[2]) {
				// Users who are not logged in go to the login screen, which receives the target
				// screen's name as a string, and logged-in users open the screen directly.
				if (!LoginHelper.getInstance().isLogged()) {
					LoginActivity.startLoginActivity(getActivity(), "LixianActivity");
				} else {
					LixianActivity.startLixianActivity(getActivity());
				}
			} else if (ViewID == viewID[3]) {
				if (!LoginHelper.getInstance().isLogged()) {
					LoginActivity.startLoginActivity(getActivity(), "VodAllListActivity");
				} else {
					VodAllListActivity.startActivity(getActivity());
				}
			} else if (ViewID == viewID[4]) {
				// This tile plays a file from a fixed path on external storage.
				String localVedioPath = "/mnt/sdcard/2.flv";
				VideoPlayerFace.getInstance().startVodPlayFromLocal(getActivity(), localVedioPath);
			} else if (ViewID == viewID[5]) {
				// Shows the device verification code from the cloud push helper as a long toast.
				Toast.makeText(getActivity(), CloudPushHelper.getInstance(null).getDevVerifyCode(), Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 主页除收藏以外的模块
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout is not attached here and the fragment returns
		// it as its view.
		mSubPageScrollLayout = (FocusedRelativeLayout) inflater.inflate(R.layout.homepage_fragment_activity_new, null);

		mSubPageScrollLayout.setItemScaleValue(1.1f, 1.1f);
		mSubPageScrollLayout.setFocusResId(R.drawable.homepage_item_focused_background);
		mSubPageScrollLayout.setFocusShadowResId(R.drawable.homepage_item_focused_background);
		mSubPageScrollLayout.setFocusMode(2);
		mSubPageScrollLayout.setFrameRate(6);

		// 设置聚焦框大小范围调节模式为左右调节
		mSubPageScrollLayout.setHorizontalMode(2);
		// 设置聚焦框为自定义聚焦框
		mSubPageScrollLayout.setScaleMode(1);

		mSubPageScrollLayout.setManualPadding(0, 0, 0, 0);

		// Every ID must resolve to a HomepageItem in this layout, or the cast or the listener call
		// fails.
		for (int i = 0; i < mFrameLayouts.length; i++) {
			mFrameLayouts[i] = (HomepageItem) mSubPageScrollLayout.findViewById(viewID[i]);
			mFrameLayouts[i].setOnClickListener(mClickListener);
		}

		// Labels and icons are set after the loop because the array is filled only there.
		mFrameLayouts[0].setResource(R.string.homepage_item_download, R.drawable.homepage_download);
		mFrameLayouts[1].setResource(R.string.homepage_item_myxunlei, R.drawable.homepage_my_xunlei);
		mFrameLayouts[2].setResource(R.string.homepage_item_lixian, R.drawable.homepage_lixian);
		mFrameLayouts[3].setResource(R.string.homepage_item_cloudplay, R.drawable.homepage_cloudplay);
		mFrameLayouts[4].setResource(R.string.homepage_item_history, R.drawable.homepage_history);
		mFrameLayouts[5].setResource(R.string.homepage_item_setting, R.drawable.homepage_setting);
		return mSubPageScrollLayout;
	}

	/**
	 * 分发键盘事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This is not a Fragment callback, so the host activity must call it, and it needs
		// onCreateView to have set the layout first.
		return mSubPageScrollLayout.onKeyDown(keyCode, event);
	}

	/**
	 * 设置主页获取焦点
	 */
	public void setOnFocus() {
		// Also needs the layout from onCreateView, or the field is still null.
		mSubPageScrollLayout.requestFocus();
	}
}
