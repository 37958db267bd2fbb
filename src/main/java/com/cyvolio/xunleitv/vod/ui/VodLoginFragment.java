/*
 * Shows the not-logged-in screen of the VOD section. Tapping its image opens LoginActivity with a
 * tip text and a slide-from-top transition. The layout around the image is set up for scaled focus
 * highlighting. The host activity is captured in onCreateView and used later by the click listener
 * to start the login screen.
 */
package com.cyvolio.xunleitv.vod.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvolio.cloud.widget.FocusedRelativeLayout;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.login.LoginActivity;

public class VodLoginFragment extends Fragment {
	private static final String TAG = "VodLoginFragment";
	private static final float SCALE_RATIO = 1.18f;
	
	private View rootView;
	private FragmentActivity mActivity;
	private FocusedRelativeLayout layout;
	private Button btnLogin, btnRegister;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mActivity=getActivity();
		rootView = inflater
				.inflate(R.layout.fragment_myyunbo_nologin, null);
		ImageView viewLogin = (ImageView) rootView.findViewById(R.id.nologin_right_img);
		
		viewLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageView iv =(ImageView)v;
				// The pressed drawable is set before the launch and restored right after it, both
				// within this same click.
				iv.setImageResource(R.drawable.nologin_right_click);
				Intent intent = new Intent(VodLoginFragment.this.mActivity,LoginActivity.class);
				// The login_tips extra carries the tip text passed to LoginActivity.
				intent.putExtra("login_tips", "云点播需要登录才能使用");
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.translate_between_interface_top_in, R.anim.translate_between_interface_top_out);
				iv.setImageResource(R.drawable.nologin_right);
			}
		});
		
		layout=(FocusedRelativeLayout) rootView.findViewById(R.id.nologin_right_layout);
		// The focused item is scaled by SCALE_RATIO on both axes, 1.18 times its size.
		layout.setItemScaleValue(SCALE_RATIO, SCALE_RATIO);
        layout.setFocusResId(R.drawable.tui_grid_focus);
        layout.setFocusShadowResId(R.drawable.tui_grid_focus);
        layout.setFocusMode(2);
        layout.setFrameRate(6);
        layout.setHorizontalMode(2);
        layout.setScaleMode(1);
        layout.setManualPadding(0, 0, 0, 0);

		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
