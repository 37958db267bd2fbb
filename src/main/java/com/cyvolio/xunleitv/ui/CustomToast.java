/*
 * Builds toasts whose whole view is a TextView inflated from icon_toast_textview. One method shows
 * the toast at once; the other returns it for the caller to show.
 */
package com.cyvolio.xunleitv.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.xunleitv.R;

public class CustomToast
{
	/**
	 * A null message shows nothing. An iconResId of 0 falls back to custom_toast_icon, drawn left
	 * of the text. The duration is always short.
	 */
	public static void showSmileIconToast(Context context, String message, int iconResId) {
		if (message != null) {
			Toast toast = new  Toast(context);
			TextView txvMessage = (TextView) LayoutInflater.from(context).inflate(R.layout.icon_toast_textview, null);
			txvMessage.setText(message);
			if(iconResId != 0)
				txvMessage.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
			else
				txvMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.custom_toast_icon, 0, 0, 0);
			toast.setView(txvMessage);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * Sets no icon and does not show the toast, so the caller must call show() on the result.
	 */
	public static Toast makeText(Context context, String message, int duration) {
		Toast toast = new  Toast(context);
		TextView txvMessage = (TextView) LayoutInflater.from(context).inflate(R.layout.icon_toast_textview, null);
		txvMessage.setText(message);

		toast.setView(txvMessage);
		toast.setDuration(duration);
		return toast;
	}
}
