/*
 * A dialog inflated from new_xl_dialog, with text set on its message and two buttons. Clicks go to
 * listeners held in fields, so a listener can be set or swapped after construction. A click never
 * dismisses the dialog by itself, and a button with no listener does nothing.
 */
package com.cyvolio.xunleitv.commonview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;

/**
 * An alarm dialog with a message and a left and a right button. Each button calls its listener
 * with this dialog and BUTTON_POSITIVE (left) or BUTTON_NEGATIVE (right); the listener decides
 * whether the dialog closes.
 */
public class XLAlarmDialog extends Dialog {

    private final TextView mContent;
    private final Button mLeftBtn;
    private final Button mRightBtn;
    private DialogInterface.OnClickListener mLeftListener;
    private DialogInterface.OnClickListener mRightListener;

    public XLAlarmDialog(Context context) {
        super(context, R.style.xl_dialog);
        // Inflated with no parent, so the root's layout params come from setContentView below.
        View rootView = LayoutInflater.from(context).inflate(R.layout.new_xl_dialog, null);
        mContent = (TextView) rootView.findViewById(R.id.dlg_content);
        mLeftBtn = (Button) rootView.findViewById(R.id.dlg_left_btn);
        mRightBtn = (Button) rootView.findViewById(R.id.dlg_right_btn);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field is read at click time, so the last listener set is the one called;
                // null means the click is ignored.
                if (mLeftListener != null) {
                    // Left maps to BUTTON_POSITIVE and right to BUTTON_NEGATIVE, so one listener
                    // shared by both buttons can tell them apart by its which argument.
                    mLeftListener.onClick(XLAlarmDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mRightListener != null) {
                    mRightListener.onClick(XLAlarmDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        // The buttons are found in the inflated view and wired before the view is attached here.
        setContentView(rootView);
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    public void setLeftBtnStr(String text) {
        mLeftBtn.setText(text);
    }

    public void setRightBtnStr(String text) {
        mRightBtn.setText(text);
    }

    public void setLeftBtnListener(DialogInterface.OnClickListener listener) {
        mLeftListener = listener;
    }

    public void setRightBtnListener(DialogInterface.OnClickListener listener) {
        mRightListener = listener;
    }
}
