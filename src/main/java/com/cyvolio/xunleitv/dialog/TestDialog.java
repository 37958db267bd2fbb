/*
 * Builds a dialog with the xl_dialog style from dlg_layout, and exposes its title, text field and
 * commit button as public fields. The constructor fills these fields, so callers can set text and
 * attach click handling once the dialog is constructed.
 */
package com.cyvolio.xunleitv.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;

public class TestDialog extends Dialog {

    public static final String TAG = "TestDialog";
    
    public Context mContext;

    public TextView mTitle;

    public EditText mUrl;

    public Button mCommitBtn;

    public TestDialog(Context context) {
        super(context, R.style.xl_dialog);
        mContext = context;
        initUI();
    }

    public Context getActivityContext() {
        return mContext;
    }

    private void initUI() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The layout is inflated with no parent and then set as the whole content view, so its
        // root becomes the dialog's content.
        View rootView = inflater.inflate(R.layout.dlg_layout, null);
        mTitle = (TextView) rootView.findViewById(R.id.dlg_title);
        mUrl = (EditText) rootView.findViewById(R.id.dlg_edittext);
        mCommitBtn = (Button) rootView.findViewById(R.id.dlg_commit);
        setContentView(rootView);
    }

}
