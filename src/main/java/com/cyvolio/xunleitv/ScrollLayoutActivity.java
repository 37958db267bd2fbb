/*
 * Test screen built from a layout holding a root ScrollLayout and two framed scroll layouts. When
 * the screen resumes, the root layout takes focus, and every key press is offered to it first.
 * Clicks on views that use this activity as their listener show the clicked view's id.
 */
package com.cyvolio.xunleitv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.cyvolio.xunleitv.ui.FrameScrollLayout;
import com.cyvolio.xunleitv.ui.ScrollLayout;
import com.cyvolio.xunleitv.ui.SubPageScrollLayout;

public class ScrollLayoutActivity extends Activity implements View.OnClickListener {

	private ScrollLayout mScrollLayout;
	private View[] views = new View[5];
	private FrameScrollLayout mFrameScrollLayout2;
	private SubPageScrollLayout mFrameScrollLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scroll_layout_activity);
		mScrollLayout = (ScrollLayout)findViewById(R.id.root_scroll_layout);
		mFrameScrollLayout = (SubPageScrollLayout) findViewById(R.id.frame_scroll_layout1);
		mFrameScrollLayout2 = (FrameScrollLayout)findViewById(R.id.frame_scroll_layout2);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mScrollLayout.requestFocus();
	}

	@Override
	public void onClick(View v) {
		Toast.makeText(this, String.valueOf(v.getId()), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key the ScrollLayout does not consume goes to the default Activity handling, so Back
		// and similar keys still work.
		return mScrollLayout.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}
	
	
}
