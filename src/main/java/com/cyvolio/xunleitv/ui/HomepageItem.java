/*
 * A tile view that inflates a layout holding one text label and one image into itself. It fills
 * them either from resource ids or by copying another tile's text, drawable, measured size and
 * on-screen position, so the copy can be laid over that tile in a FrameScrollLayout.
 */
package com.cyvolio.xunleitv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;

public class HomepageItem extends FrameLayout {
    private TextView mTextView;
    private ImageView mImageView;

    public HomepageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public HomepageItem(Context context) {
        super(context);
        initUI();
    }

    /**
     * Both constructors call this, so setResource and the getters depend on the inflated layout
     * holding both ids; without them the fields stay null.
     */
    private void initUI() {
        inflate(getContext(), R.layout.homepage_item_view, this);
        mTextView = (TextView) findViewById(R.id.homepage_item_view_text);
        mImageView = (ImageView) findViewById(R.id.homepage_item_view_image);
    }

    public void setResource(int textResource, int imageResource) {
        mTextView.setText(textResource);
        mImageView.setImageResource(imageResource);
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    public Drawable getSrcDrawable() {
        return mImageView.getDrawable();
    }

    /**
     * Copies the source's measured size and its current left/top as margins, so the source must
     * already be measured and laid out; before that, this tile gets zero size at the origin.
     */
    public void setHomepageItem(HomepageItem item) {
        mTextView.setText(item.getText());
        mImageView.setImageDrawable(item.getSrcDrawable());
        FrameScrollLayout.LayoutParams l = new FrameScrollLayout.LayoutParams(item.getMeasuredWidth(),
                item.getMeasuredHeight());
        l.setMargins(item.getLeft(), item.getTop(), 0, 0);
        setLayoutParams(l);
        requestLayout();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
}
