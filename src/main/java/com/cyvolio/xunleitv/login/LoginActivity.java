/*
 * Shows a login form prefilled from LoginPreference and caps the length of the username and
 * password while the user types. It submits through LoginHelper only when a network is available.
 * The fields are disabled while a login is pending and re-enabled on any login event.
 * mLoginObserver is registered just before each login request and removed in onBackPressed. On
 * success both values are saved and the screen finishes; if the launching intent named a
 * destination, gotoActivity then opens it.
 */
package com.cyvolio.xunleitv.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvolio.common.androidutil.NetHelper;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.lixian.LixianActivity;
import com.cyvolio.xunleitv.util.Util;
import com.cyvolio.xunleitv.vod.ui.VodAllListActivity;

public class LoginActivity extends Activity {

    public static final String TAG  = "LoginActivity";
    public static final String GOTO_ACTIVITY = "GotoActivity";

    /**
     * Passes gotoActivity as an extra; after a successful login the screen named by a
     * GotoActivityConstants value is opened.
     */
    public static void startLoginActivity(Activity context, String gotoActivity) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(GOTO_ACTIVITY, gotoActivity);
        context.startActivity(intent);
    }
    
    /**
     * Without the extra, mGotoActivity is null and a successful login only closes this screen.
     */
    public static void startLoginActivity(Activity context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }
    
    private EditText mEditUsername;
    private EditText mEditPassword;
    private Button mBtnLogin;
    private String mGotoActivity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGotoActivity = getIntent().getStringExtra(GOTO_ACTIVITY);
        initView();
    }
    
    private void initView() {
        setContentView(R.layout.login_layout);
        mEditUsername = (EditText)findViewById(R.id.loginframe_user);
        mEditPassword = (EditText)findViewById(R.id.loginframe_psw);
        mBtnLogin = (Button) findViewById(R.id.loginframe_login);
        // LoginPreference returns an empty string when nothing is saved, so these length checks
        // never see null.
        String preUsername = LoginPreference.getUsername(this);
        String prePassword = LoginPreference.getPassword(this);
        if(preUsername.length() >0  ){
            mEditUsername.setText(preUsername);
        }
        if(prePassword.length() > 0){
            mEditPassword.setText(prePassword);
        }
        
        mEditUsername.addTextChangedListener(new TextWatcher() {
           // temp holds the full text after each change; onTextChanged runs before
           // afterTextChanged, so temp is current when checked there.
           private CharSequence temp;
           private int num = 40;
           private int selectionStart ;
           private int selectionEnd;
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                temp = s;
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                int number = s.length();
                selectionStart = mEditUsername.getSelectionStart();
                selectionEnd = mEditUsername.getSelectionEnd();
                // More than 50 characters at once, e.g. from a paste, clears the whole field and
                // shows a toast instead of trimming.
                if (temp != null && temp.length() > 50) {
                    Util.showToast(LoginActivity.this, "用户名不能超过40个字符", Toast.LENGTH_SHORT);
                    mEditUsername.setText("");
                    return;
                }

                // drop the character just typed once the limit is exceeded
                if (temp != null && temp.length() > num) {
                    // Removes the character before the cursor, e.g. 41 characters with the cursor
                    // at 41 gives delete(40, 41). setText then re-runs this watcher on the
                    // shortened text, and the cursor is set from the saved selectionStart.
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    mEditUsername.setText(s);
                    mEditUsername.setSelection(tempSelection);

                }
            }
        });
        
        mEditPassword.addTextChangedListener(new TextWatcher() {
           private CharSequence temp;
           // The password follows the same steps as the username, but its limits are 16 for
           // trimming one character and 18 for clearing the field.
           private int num = 16;
           private int selectionStart ;
           private int selectionEnd;
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                temp = s;
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                int number = s.length();
                selectionStart = mEditPassword.getSelectionStart();
                selectionEnd = mEditPassword.getSelectionEnd();
                if (temp != null && temp.length() > 18) {
                    Util.showToast(LoginActivity.this, "密码不能超过16个字符", Toast.LENGTH_SHORT);
                    mEditPassword.setText("");
                    return;
                }

                // drop the character just typed once the limit is exceeded
                if (temp != null && temp.length() > num) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    mEditPassword.setText(s);
                    mEditPassword.setSelection(tempSelection);

                }
            }
        });
        
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userLogin();
            }
        });
    }
    
    private void userLogin(){
        
        // Both values are trimmed, so input made only of spaces counts as empty.
        String username = mEditUsername.getText().toString().trim();
        String password = mEditPassword.getText().toString().trim();

        if(username.length() == 0){
            Toast.makeText(this, getString(R.string.please_enter_account), Toast.LENGTH_SHORT).show();
            mEditUsername.requestFocus();
            return;
        }
        if(password.length() == 0){
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            mEditPassword.requestFocus();
            return;
        }
        // The username is saved on every attempt. The saved password is removed here and written
        // back only after a successful login.
        LoginPreference.setUsername(this, username);
        LoginPreference.clearPassword(this);
        if(NetHelper.isNetworkAvailable(this))
        {
            setLoginButtonLoading();
            lockEdit();
            // The observer is registered before the request is sent; onBackPressed removes it.
            LoginHelper.getInstance().addLoginCompletedObserver(mLoginObserver);
            LoginHelper.getInstance().userLogin(username, password);
        }else
        {
            Util.showToast(this, "无网络连接", 1000);
        }
    }
    
    private void setLoginButtonLoading(){
    }
    
    private void resetLoginButton(){
    }
    
    /**
     * Keeps the fields fixed while a login is pending, so the success handler re-reads the text
     * that was submitted.
     */
    private void lockEdit(){
        mEditUsername.setEnabled(false);
        mEditPassword.setEnabled(false);
    }
    
    private void unlockEdit(){
        mEditUsername.setEnabled(true);
        mEditPassword.setEnabled(true);
    }
    
    private LoginHelper.LoginCompletedObserver mLoginObserver = new LoginHelper.LoginCompletedObserver() {
        @Override
        public void OnLoginCompleted(int event, int errCode, boolean isAutoLog) {
            XLLog.log(TAG, String.format("OnLoginCompleted, event = %d, errCode = %d, isAutoLog=%s", event, errCode, isAutoLog));
            Context context = LoginActivity.this;
            resetLoginButton();
            unlockEdit();
            // Success needs both the success event and the success error code. Any other event
            // except a portrait update falls to the error messages.
            if(event == LoginHelper.LoginStateManager.LOGIN_EVENT_LOGIN_SUCCESS && errCode == LoginHelper.LoginStateManager.LOGIN_ERROR_CODE_SUCCESS) {
                Util.showToast(LoginActivity.this, "登录成功", Toast.LENGTH_LONG);
                final String username = mEditUsername.getText().toString().trim();
                final String password = mEditPassword.getText().toString().trim();
                LoginPreference.setUsername(context, username);
                LoginPreference.setPassword(context, password);
                
                // onBackPressed detaches this observer and finishes the activity before the
                // destination is started.
                onBackPressed();
                if(mGotoActivity != null){
                    gotoActivity(mGotoActivity);
                }
            } else if(event != LoginHelper.LoginStateManager.LOGIN_EVENT_PORTAIT_UPDATE) {
                // A few listed error codes get their own messages; any other code gets the generic
                // retry message.
                if(errCode == -1) {
                    Util.showToast(context, "登录失败,网络连接超时", Toast.LENGTH_LONG);
                } else if(errCode == 2) {
                    Util.showToast(context, "帐号不存在", Toast.LENGTH_LONG);
                } else if(errCode == 3) {
                    Util.showToast(context, "帐号或密码错误,请重新输入", Toast.LENGTH_LONG);
                } else if(errCode == 1726) {
                    Util.showToast(context, "无网络连接,登录失败", Toast.LENGTH_LONG);
                } else if(errCode == 7) {
                    Util.showToast(context, "账号被锁定", Toast.LENGTH_LONG);
                } else {
                    Util.showToast(context, "服务器忙,请稍后重试", Toast.LENGTH_LONG);
                }
            }
        }
    };
    
    /**
     * An activityName matching neither constant opens nothing.
     */
    private void gotoActivity(String activityName){
        if(activityName.equals(GotoActivityConstants.VOD)){
            VodAllListActivity.startActivity(this);
        }else if(activityName.equals(GotoActivityConstants.LIXIAN)){
            LixianActivity.startLixianActivity(this);
        }
    }

    @Override
    public void onBackPressed() {
        LoginHelper.getInstance().removeLoginCompletedObserver(mLoginObserver);
        finish();
    }
    
}
