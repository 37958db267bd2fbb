/*
 * Home screen. It shows a HomeFragment under a header holding the user's name and icon, and it
 * keeps that header in step with the login and logout callbacks that LoginHelper sends. Fragment
 * changes go through switchToTab and then changeFragment, which detaches the previous fragment and
 * adds or reattaches the new one. Direction keys are split between the header's two focusable text
 * views and the fragment. Back must be pressed twice within two seconds to quit. Cloud push is
 * started here, and its callbacks and the delayed focus request both come through one handler.
 */
package com.cyvolio.xunleitv;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.xunleitv.cloudpush.CloudPushHelper;
import com.cyvolio.xunleitv.fragment.HomeFragment;
import com.cyvolio.xunleitv.login.LoginActivity;
import com.cyvolio.xunleitv.ui.CustomToast;
import com.cyvolio.xunleitv.util.KeyEventUtil;

/**
 * 华丽的首页
 */
public class MainActivity extends FragmentActivity implements LoginHelper.LoginCompletedObserver,
        LoginHelper.LogoutObserver {
    // fragment标识
    private static final int FRAGMENT_HOMEPAGE = 0;
    private static final int FRAGMENT_TEST = 1;

    private HomeFragment mFirstFragment;
    private FrameLayout mRootLayout;
    private ImageView mUserIconImageView;
    private TextView mLoginNameTextView;
    
    /**
     * Time in milliseconds of the last Back press. Its starting value of 0 makes the first press
     * always fall outside the two-second quit window.
     */
    private long mLastOnKeyBackTime;

    /**
     * mCurIndex and mLastIndex pick the slide direction in changeFragment.
     */
    private int mCurIndex = FRAGMENT_HOMEPAGE; // 当前fragment显示的id
    private int mLastIndex = FRAGMENT_HOMEPAGE;
    /**
     * The fragment currently shown. The focus message in mListener compares it with
     * mFirstFragment.
     */
    private Fragment mLastFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mUserIconImageView = (ImageView) findViewById(R.id.main_activity_icon);
        mLoginNameTextView = (TextView) findViewById(R.id.main_activity_username);
        // The header is filled only when a session already exists; otherwise it keeps its layout
        // defaults until OnLoginCompleted fires.
        if (LoginHelper.getInstance().isLogged()) {
            freshUseTextInfo();
        }
        switchToTab(FRAGMENT_HOMEPAGE, false);

        CloudPushHelper.getInstance(this).run();
        CloudPushHelper.getInstance(this).addCallbackHandler(mHandler);
        LoginHelper.getInstance().addLoginCompletedObserver(this);
        LoginHelper.getInstance().addLogoutObserver(this);
    }

    /**
     * Only FRAGMENT_HOMEPAGE is handled. With bForceFlush set, the old HomeFragment reference is
     * dropped so that a new instance is built and shown under the tag "hotplay".
     */
    private void switchToTab(int index, boolean bForceFlush) {
        switch (index) {
        case FRAGMENT_HOMEPAGE:
            if (bForceFlush && mFirstFragment != null) {
                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.detach(mFirstFragment);
                mFragmentTransaction.remove(mFirstFragment);
                mFirstFragment = null;
            }
            if (mFirstFragment == null) {
                mFirstFragment = new HomeFragment();
            }
            changeFragment(mFirstFragment, "hotplay", null);
            break;
        default:
            break;
        }
    }

    private void changeFragment(Fragment fragment, String name, Fragment destroyFrament) {
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();

        // A higher target index slides the new page in from the right and the old one out to the
        // left. For example, going from index 0 to 1 uses right_in and left_out, and going back
        // uses the mirrored pair. Equal indices get no animation.
        if (mCurIndex > mLastIndex) {
            // 向右动画, index增大
            mFragmentTransaction.setCustomAnimations(R.anim.translate_between_interface_right_in,
                    R.anim.translate_between_interface_left_out);
        } else if (mCurIndex < mLastIndex) {
            mFragmentTransaction.setCustomAnimations(R.anim.translate_between_interface_left_in,
                    R.anim.translate_between_interface_right_out);
        }

        // Detaching rather than removing keeps the previous fragment's instance in the manager so
        // it can be attached again later.
        if (mLastFragment != null && mLastFragment != fragment) {
            Log.d("aa", "changefragment detach lastFragment");
            mFragmentTransaction.detach(mLastFragment);
        }
        Log.d("aa", "changefragment isAdded=" + fragment.isAdded() + ",f=" + fragment.getClass().getName());
        if (!fragment.isAdded()) {
            Log.d("aa", "changefragment add");
            mFragmentTransaction.add(R.id.main_activity_frame, fragment, name);
        }
        // A fragment that was detached earlier is already added, so it skips the add above and
        // only needs attaching.
        if (fragment.isDetached()) {
            Log.d("aa", "changefragment attach");
            mFragmentTransaction.attach(fragment);
        }

        mLastIndex = mCurIndex;
        mLastFragment = fragment;
        // 提交事务
        mFragmentTransaction.commitAllowingStateLoss();
    }
    
    
    @Override  
    protected void onResume() {  
        super.onResume();  
        
        // The transaction from onCreate is committed asynchronously, so the focus request is
        // posted 300 ms later, giving the fragment time to be attached.
        mHandler.sendEmptyMessageDelayed(MSG_REQUEST_FOCUS, 300);
    }

    @Override
    protected void onDestroy() {
        // The subscriptions made in onCreate end here, so the singletons no longer reach this
        // activity's views and handler.
        CloudPushHelper.getInstance(null).addCallbackHandler(null);
        LoginHelper.getInstance().removeLoginCompletedObserver(this);
        LoginHelper.getInstance().removeLogoutObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title reflects the login state at the moment the menu is prepared. The click
        // listener captures that same isLogged value, so a click logs out or opens LoginActivity
        // to match the label shown.
        final MenuItem item = menu.findItem(R.id.menu_login);
        final boolean isLogged = LoginHelper.getInstance().isLogged();
        item.setTitle(getResources().getString(isLogged ? R.string.menu_unlogin : R.string.menu_login));

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isLogged) {
                    LoginHelper.getInstance().logout(true);
                } else {
                    LoginActivity.startLoginActivity(MainActivity.this);
                }
                return true;
            }

        });
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // When focus is on a header view, direction keys go to handleDirectionKeyDown. Otherwise
        // they go to handleFragmentUnHandleKeyDown, which only claims keys that would move focus
        // onto the header. Back is consumed on ACTION_DOWN, and any key left unhandled falls
        // through to super.
        if (KeyEventUtil.isDirectionKeyEvent(keyCode)) {
            if (isFocusBelongUS()) {
                handled = handleDirectionKeyDown(keyCode, event);
            } else {
                handled = handleFragmentUnHandleKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handled = true;
                doKeyBackToQuit();
            }
        }

        if (!handled) {
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    private boolean isFocusBelongUS() {
        boolean isBelong = false;
        View view = this.getCurrentFocus();
        isBelong = isViewBelongUS(view);

        return isBelong;
    }
    
    /**
     * The header's focusable views are the username and app-name text views. A null view counts as
     * not belonging, which protects both key handlers when nothing has focus.
     */
    private boolean isViewBelongUS(View v) {
        return v != null && (v.getId() == R.id.main_activity_username || v.getId() == R.id.main_activity_appname);
    }
    
    private boolean handleDirectionKeyDown(int keyCode, KeyEvent event) {
        // handled starts true, so a key with no focus target in its direction is swallowed and
        // focus stays on the header. A target outside the header returns false, which lets the
        // default handling in onKeyDown move focus into the fragment.
        boolean handled = true;
        View v = getCurrentFocus();
        View nextFocusView = KeyEventUtil.getNextFocusViewInDirection(v, keyCode);
        // 只处理UsernameTextView和AppnameTextView之间的焦点移动, 别的都交给fragment去处理
        if (nextFocusView != null) {
            if (isViewBelongUS(nextFocusView)) {
                nextFocusView.requestFocus();
            } else {
                handled = false;
            }
        }

        return handled;
    }
    
    private boolean handleFragmentUnHandleKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        View v = getCurrentFocus();
        View nextFocusView = KeyEventUtil.getNextFocusViewInDirection(v, keyCode);

        // Focus is taken over only when the next view in that direction is a header view. The view
        // is then invalidated so its focused look is redrawn.
        if (isViewBelongUS(nextFocusView)) {
            nextFocusView.requestFocus();
            nextFocusView.postInvalidate();
            handled = true;
        }
        return handled;
    }
    
    private void doKeyBackToQuit() {
        long curOnKeyBackTime = System.currentTimeMillis();  
        long diffTime = curOnKeyBackTime - mLastOnKeyBackTime;
        mLastOnKeyBackTime = curOnKeyBackTime;
        
        // Presses more than 2000 ms apart only show the exit tip. For example, presses at t=10000
        // and t=11500 differ by 1500 ms, so the second press quits. Each press resets the
        // reference time, so a slow third press shows the tip again.
        if (diffTime > 2000) {
            String msg = getString(R.string.exit_tips);
            Toast toast = CustomToast.makeText(this, msg, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            doQuit();
        }
    }
    
    private void doQuit() {
        ((XLTVApplication)this.getApplication()).killSelf();
     }
    
    private void freshUseTextInfo() {
        String name = LoginHelper.getInstance().getUserNickName();
        // An empty or missing nickname falls back to the account user name.
        if (name == null || name.length() == 0) {
            name = LoginHelper.getInstance().getUserName();
        }
        mLoginNameTextView.setText(name);
        mUserIconImageView.setImageDrawable(LoginHelper.getInstance().getIconDrawable());
    }

    @Override
    public void OnLoginCompleted(int event, int errCode, boolean isAutoLog) {
        // Only successful events update the header. A completed login refreshes both name and
        // icon, while a portrait update replaces only the icon.
        if (errCode == LoginHelper.LoginStateManager.LOGIN_ERROR_CODE_SUCCESS) {
            if (event == LoginHelper.LoginStateManager.LOGIN_EVENT_LOGIN_SUCCESS) {
                freshUseTextInfo();
            } else if (event == LoginHelper.LoginStateManager.LOGIN_EVENT_PORTAIT_UPDATE) {
            	mUserIconImageView.setImageDrawable(LoginHelper.getInstance().getIconDrawable());
            }
        }
    }

    @Override
    public void OnLogout(boolean by_user) {
        XLLog.log("login", "logout");
        // Puts the header back to its logged-out look: the login label and the default user icon.
        mLoginNameTextView.setText("登录");
        mUserIconImageView.setImageResource(R.drawable.homepage_user_icon);
    }
    
    private static final int MSG_REQUEST_FOCUS = 10;
    private HandlerUtil.MessageListener mListener = new HandlerUtil.MessageListener() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REQUEST_FOCUS:
                // mLastFragment has been set by the time this runs, because onCreate always calls
                // switchToTab before onResume posts the message. Focus is handed to the home
                // fragment only while it is the one shown.
                if (mLastFragment.equals(mFirstFragment)) {
                    mFirstFragment.setOnFocus();
                }
                break;
            }
        }
    };

    /**
     * mListener is declared above, so it is already set when this handler is constructed during
     * field initialisation.
     */
    private HandlerUtil.StaticHandler mHandler = new HandlerUtil.StaticHandler(mListener);
}
