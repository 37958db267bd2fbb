/*
 * Keeps the signed-in account state for the download app. It posts login, refresh, logout and flux
 * requests to the download service engine and takes the results back through its callback methods.
 * Those results update in-memory fields and a private "login" SharedPreferences file, then fan out
 * to observer lists. Every login attempt, from userLogin, userLoginWithoutMd5 or loginWithoutGUI,
 * ends in userLoginWithStoredInfo, which sends the user name and password value kept in
 * preferences. mIsLogged changes only when onUserLoginCompleted finishes a result. Refresh
 * compares new values with a snapshot taken in refreshUserInfo, so that call must come before
 * onCompletedRefreshUserInfo.
 */
package com.cyvolio.downloadprovider.member.login;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.common.androidutil.NetHelper;
import com.cyvolio.common.commonutil.MD5;
import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.businessutil.SettingStateController;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.TaskInfo;
import com.cyvolio.xunleitv.util.ThumbnailManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the thumbnail listener so that the avatar fetch started on login success can report
 * back through onGetThumbnail when the bitmap is not already cached.
 */
public class LoginHelper implements ThumbnailManager.OnGetThumbnailListener {

    /**
     * Cap on silent re-login attempts after a failed login, compared with mAutoLogCount in
     * onUserLoginCompleted. At 0 the test 0 < 0 is false, so a failure goes straight to the normal
     * failure path.
     */
    private static final int AUTOLOG_RETRY_TIMES = 0;
    private static LoginHelper mInstance = null;

    /**
     * Created lazily on the first call. The constructor is public, and each instance it builds
     * registers its own handler and observers.
     */
    public static LoginHelper getInstance() {

        if (mInstance == null) {
            mInstance = new LoginHelper();
        }
        return mInstance;
    }

    /**
     * The Handler is created here with no Looper argument, so the first construction must happen
     * on a thread that has a Looper. The sp field initializer runs before this body and needs
     * Env's context to be ready.
     */
    public LoginHelper() {
        initLoginListener();
        initLogoutListener();
    }

    /**
     * A single listener that is called alongside the observer lists. loginWithoutGUI sets it to
     * null, so the results of a silent login reach only the observers.
     */
    private LoginCompletedListener mLoginCompletedLsr;
    private LoginUtil.LoginWithoutGuiListener mLoginWithoutGuiListener;

    /**
     * Counts consecutive silent retries. It is reset on success and on error codes 2 and 3.
     */
    private int mAutoLogCount = 0;

    /**
     * False for userLogin and true for loginWithoutGUI. Passed unchanged to every login observer,
     * including for portrait updates.
     */
    private boolean mIsAutoLog;
    private boolean mIsLogged = false;
    /**
     * Outcome of the latest login result. setLogStateCompleted copies it into mIsLogged, so
     * mIsLogged only changes when a result has been fully handled.
     */
    private boolean mIsLogSuccess = false;
    private int mLevel = 0;
    private int mCurrentAccount = 0;
    /**
     * isYear and getIsTrialMemberOrPlatinumTrialMember derive their answers from this value.
     */
    private int mPaidId = 0;
    private boolean mHavePaidSuccess = false;
    private int mMemberType = 0;
    private String mUserNickName = null;
    private long mUserId = 0;
    private String mSessionId = null;
    private String mPortaitPath = null;
    private boolean hasGetBigPortait = false;
    private String mExpireDate = null;
    private int mActiveDay = 0;
    /**
     * -1 after cleanUserData. onCompletedRefreshUserInfo moves 0 to 1 when nothing changed or the
     * refresh failed, and moves 0 or 1 to 2 when the account info changed.
     */
    private int mPaymentState = -1;
    private String mJumpkey = null;

    /**
     * Reset each time a login request is posted. If it is still set when a success arrives, that
     * result is discarded and the user data is wiped.
     */
    private boolean mLoginCancelFlag = false; // set when a pending login is cancelled
    private boolean mLogoutByUser = false;

    /**
     * Snapshot filled by refreshUserInfo just before posting. onCompletedRefreshUserInfo compares
     * the fresh values with it to decide whether the info is new.
     */
    private int mOldDiamondMemberType = LoginStateManager.MEMBER_TYPE_NORMAL;
    private String mOldExpireDate;
    private int mOldLevel = 0;
    private int mOldPaidId = 0;

    private Handler mHandler;
    /**
     * What code of the delayed message posted after a foreground login success. It is handled by
     * LoginHelperHandler.
     */
    private static final int MSG_DELAY_WARN_EXPIRE = 606428;
    public Notification nf = null;
    private boolean mIsQueryDiamond = false;
    /**
     * Set only when a flux query returns HFIR_OK. Reset by clearFlow on logout, but not by
     * cleanUserData.
     */
    private long mFlowTotal = 0;
    private long mFlowRemaind = 0;

    public long getFlowTotal() {
        return mFlowTotal;
    }

    public long getFlowRemaind() {
        return mFlowRemaind;
    }

    public void clearFlow() {
        mFlowTotal = 0;
        mFlowRemaind = 0;
    }

    private void initLoginListener() {
        mHandler = new LoginHelperHandler();
        // Removing any pending message before posting again keeps at most one delayed message
        // queued when several successes arrive within two seconds.
        addLoginCompletedObserver(new LoginCompletedObserver() {
            @Override
            public void OnLoginCompleted(int event, int errCode, boolean isAutoLog) {

                if (event == LoginStateManager.LOGIN_EVENT_LOGIN_SUCCESS
                        && errCode == LoginStateManager.LOGIN_ERROR_CODE_SUCCESS) {
                    if (Env.isAppInForeground()) {
                        mHandler.removeMessages(MSG_DELAY_WARN_EXPIRE);
                        mHandler.sendEmptyMessageDelayed(MSG_DELAY_WARN_EXPIRE,
                                2000L);
                    }
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private void initLogoutListener() {
        LogoutObserver observeLogout = new LogoutObserver() {
            @Override
            public void OnLogout(boolean by_user) {
            }
        };
        addLogoutObserver(observeLogout);
    }

    public boolean isLogged() {
        return mIsLogged;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Field initializer that runs at construction. Keys used here include userName, userPwd,
     * level, current_account, portait, nickName, is_vip, is_diamond and auto_log_when_launch.
     */
    private SharedPreferences sp = Env.getContext().getSharedPreferences("login", Context.MODE_PRIVATE);

    public long getUserId() {
        XLLog.log("login", "login getUserId=" + mUserId);
        return mUserId;
    }

    public String getUserName() {
        String ret = sp.getString("userName", null);
        XLLog.log("login", "login getUserName=" + ret);

        return ret;
    }

    public String getUserPasswordMd5() {
        String ret = sp.getString("userPwd", null);
        return ret;
    }

    public boolean isVip() {
        // True for every member type other than 0, so platinum and diamond members count as VIP
        // too.
        return mMemberType != LoginStateManager.MEMBER_TYPE_NORMAL;
    }

    public boolean isPlatinumMember() {
        return LoginStateManager.MEMBER_TYPE_PLATINUM == mMemberType;
    }

    public boolean isDiamondMember() {
        return LoginStateManager.MEMBER_TYPE_DIAMOND == mMemberType;
    }

    public int getMemberType() {
        return mMemberType;
    }

    public int getLevel() {
        XLLog.log("login", "login-get-level-" + mLevel);
        return mLevel;
    }

    public int getCurrentAccount() {
        return mCurrentAccount;
    }

    public boolean isYear() {
        XLLog.log("login", "paid id=" + mPaidId);

        // Example: paid id 15 passes, because 15 <= 200, 15 % 5 == 0 and 15 % 10 == 5. Paid id 20
        // fails on % 10 == 0, and 205 fails the upper bound.
        return mPaidId <= 200 && mPaidId % 5 == 0 && mPaidId % 10 != 0;
    }

    public String getPortaitPath() {
        XLLog.log("login", "login-get-portaitPath-" + mPortaitPath);
        return mPortaitPath;
    }

    public String getMemberExpireDate() {
        return mExpireDate;
    }

    public String getUserNickName() {
        return mUserNickName;
    }

    /**
     * Falls back to the numeric user id when the nickname is null or empty. When nobody is logged
     * in this gives "0".
     */
    public String getDisplayName() {
        String display = getUserNickName();
        if ((display == null) || (display.equals(""))) {
            display = String.valueOf(getUserId());
        }
        return display;
    }

    public boolean isLogging() {
        XLLog.log("login", "get mIsLogging=" + mIsLogging);
        return mIsLogging;
    }

    public boolean isQueryDiamond() {
        return mIsQueryDiamond;
    }

    public int getDiamondExpireDate() {
        return mActiveDay;
    }

    public boolean getIsTrialMemberOrPlatinumTrialMember() {
        // Strictly above 1000, so a paid id of exactly 1000 does not count as a trial.
        return mPaidId > 1000;
    }

    public String getJumpkey() {
        return mJumpkey;
    }

    public void setPaymentState(int p) {
        mPaymentState = p;
    }

    public int getPaymentState() {
        return mPaymentState;
    }

    public void setHavePaidSuccess(boolean p) {
        mHavePaidSuccess = p;
    }

    public boolean getHavePaidSuccess() {
        return mHavePaidSuccess;
    }

    /**
     * The "Last" getters read preferences saved at earlier logins. They survive restarts and are
     * left untouched by cleanUserData.
     */
    public int getLastLevel() {
        return sp.getInt("level", 0);
    }

    public String getLastPortaitPath() {
        return sp.getString("portait", null);
    }

    public String getLastUserNickName() {
        return sp.getString("nickName", null);
    }

    public boolean getLastIsDiamondMember() {
        return sp.getBoolean("is_diamond", false);
    }

    public boolean getLastIsVip() {
        return sp.getBoolean("is_vip", false);
    }

    /**
     * Written true on login success. Written false on error 3, on user-not-exist, on a cancelled
     * success and on logout. loginWithoutGUI refuses to run unless it is true.
     */
    public boolean getAutoLogWhenLaunch() {
        return sp.getBoolean("auto_log_when_launch", false);
    }

    public void storeUserName(String userName) {
        // commit() writes to storage synchronously before returning. A null value removes the key,
        // as SharedPreferences treats it.
        sp.edit().putString("userName", userName).commit();
    }

    private void storeLastLevel(int l) {
        sp.edit().putInt("level", l).commit();
    }

    private void storeCurrentAccount(int ca) {
        sp.edit().putInt("current_account", ca).commit();
    }

    private void storeLastPortaitPath(String p) {
        sp.edit().putString("portait", p).commit();
    }

    private void storeLastUserNickName(String n) {
        sp.edit().putString("nickName", n).commit();
    }

    private void storeLastIsVip(boolean v) {
        sp.edit().putBoolean("is_vip", v).commit();
    }

    /**
     * Stores the MD5 of the plain password, which is the value userLoginWithStoredInfo later
     * sends. Null clears it so no auto-login can reuse it.
     */
    private void storeUserPassword(String userPwd) {
    	
        String md5_result;
        if (userPwd != null) {
            md5_result = MD5.md5(userPwd);
            sp.edit().putString("userPwd", md5_result).commit();
        }
        else
        {
        	sp.edit().putString("userPwd", null).commit();
        }
    }

    private void storeLastIsDiamondMember(boolean d) {
        sp.edit().putBoolean("is_diamond", d).commit();
    }

    private void storeAutoLogWhenLaunch(boolean auto) {
        sp.edit().putBoolean("auto_log_when_launch", auto).commit();
    }

    // logs in with the user name and password hash kept in the preferences
    public void userLoginWithStoredInfo() {
        String userName = getUserName();
        String UserPwd = getUserPasswordMd5();
        XLLog.log("going to login", "userName=" + userName);
        // Posts nothing, and leaves mIsLogging and the observers untouched, when either the name
        // or the password value is missing from preferences.
        if (userName != null && UserPwd != null) {
            // The cancel flag is cleared before posting so that a cancel from an earlier attempt
            // does not throw away this attempt's result.
            mLoginCancelFlag = false;
            DownloadService.getInstance().getEngine().postUserLoginRunner(userName, UserPwd);
            mIsLogging = true;
            XLLog.log("login", "mIsLogging-to-true");
            loggingStateChangedNotify(true);
            mIsUnionLogin = false;

        }
    }

    /**
     * userName must not be null, because trim would throw. The comparison ignores case, and a
     * stored name of null counts as a different account, which clears the in-memory data before
     * the new name is saved.
     */
    public void userLogin(String userName, String userPwd) {
        mIsAutoLog = false;
        userName = userName.trim();
        if (!userName.equalsIgnoreCase(getUserName())) {
            getInstance().cleanUserData();
        }
        storeUserName(userName);
        storeUserPassword(userPwd);
        userLoginWithStoredInfo();
    }

    // Cancel login and set mLoginCancelFlag to true
    public void cancelLogin() {
        // Only acts when not yet logged in. Clearing the stored password stops a later auto-login
        // from retrying the cancelled account.
        if (!isLogged()) {
            DownloadService.getInstance().getEngine().postUserLoginCancelRunner();
            storeUserPassword(null);
            mLoginCancelFlag = true;
        }
    }

    /**
     * Observers are called in the order they registered, and null entries are skipped.
     */
    public void loggingStateChangedNotify(boolean isLogging) {
        if (mLoggingStateChangedObservers != null) {
            for (int i = 0; i < mLoggingStateChangedObservers.size(); i++) {
                if (mLoggingStateChangedObservers.get(i) != null) {
                    mLoggingStateChangedObservers.get(i).OnLoginStateChanged(isLogging);
                }
            }
        }
    }

    public void refreshUserInfoObserverNotify(int errCode, boolean isInfoNew) {
        if (mRefreshUserInfoObservers != null) {
            for (int i = 0; i < mRefreshUserInfoObservers.size(); i++) {
                if (mRefreshUserInfoObservers.get(i) != null) {
                    mRefreshUserInfoObservers.get(i).OnRefreshUserInfoCompleted(errCode, isInfoNew);
                }
            }
        }
    }

    /**
     * When not logged in, it reports error 2 with isInfoNew false at once and posts nothing.
     * Otherwise it snapshots the current values so the completion callback can detect changes.
     */
    public void refreshUserInfo() {
        if (!isLogged()) {
            refreshUserInfoObserverNotify(2, false);
        } else {
            mOldDiamondMemberType = mMemberType;
            mOldExpireDate = getMemberExpireDate();
            mOldLevel = getLevel();
            mOldPaidId = mPaidId;
            DownloadService.getInstance().getEngine().postUserRefreshRunner(getUserName(), getUserPasswordMd5());
        }
    }

    /**
     * Both expire-date strings must be non-null on the success path, since compareTo is called on
     * one with the other as its argument. Example: payment state 0 with nothing changed becomes 1,
     * and a later refresh that brings a new paid id turns it into 2.
     */
    public void onCompletedRefreshUserInfo(int errCode, int member_type, int level, int paidId, int currentAccount,
            String expireDate) {
        XLLog.log("refresh", "refresh errCode=" + errCode);
        if (errCode == LoginStateManager.LOGIN_ERROR_CODE_SUCCESS && isLogged()) {
            boolean infoNew = false;
            mMemberType = member_type;
            mExpireDate = expireDate;
            mLevel = level;
            mCurrentAccount = currentAccount;
            mPaidId = paidId;
            if ((mOldDiamondMemberType != mMemberType) || (mOldLevel != getLevel())
                    || (mExpireDate.compareTo(mOldExpireDate) != 0) || (mOldPaidId != mPaidId)) {
                infoNew = true;
            }
            if (infoNew) {
                if (mPaymentState == 0 || 1 == mPaymentState) {
                    mPaymentState = 2;
                }
            } else {
                if (mPaymentState == 0) {
                    mPaymentState = 1;
                }
            }
            XLLog.log("refresh", "refreshUserInfoObserverNotify,infoNew=" + infoNew);
            refreshUserInfoObserverNotify(errCode, infoNew);
        } else {
            if (mPaymentState == 0) {
                mPaymentState = 1;
            }
            refreshUserInfoObserverNotify(errCode, false);
        }
    }

    /**
     * The only shown place where mIsLogged takes a login outcome. cleanUserData sets it false
     * directly.
     */
    private void setLogStateCompleted() {
        mIsLogged = mIsLogSuccess;
        mIsLogging = false;
        XLLog.log("login", "mIsLogging-to-false");
    }

    protected boolean mIsLogging;
    /**
     * %1$s is filled with the numeric user id. For example, id 123 gives a path ending in
     * /usrimg/123/100x100.
     */
    private static final String PORTRAIT_HOST = "http://avatar-host.example/usrimg/%1$s/100x100";
    private static final String PREFIX_PORTRAIT = "big_";

    /**
     * Returns null for user id 0, so no avatar URL is built while logged out.
     */
    private String getIconUrl(long userID) {
        String path = null;
        if (userID != 0) {
            path = String.format(PORTRAIT_HOST, userID);
        }
        return path;
    }

    /**
     * Event 5 only clears the logging flag and tells logging-state observers. Portrait-update
     * events are ignored here. Every other event is handled as a login result.
     */
    public void onUserLoginCompleted(int event, int errCode, int level, int paid_id, int member_type, String userId,
            String sessionId, String portaitPath, String nickName, String expierDate, int currentAccount,
            String jumpkey) {
        if (5 == event) {
            mIsLogging = false;

            loggingStateChangedNotify(false);
        }
        else if (LoginStateManager.LOGIN_EVENT_PORTAIT_UPDATE != event) {

            // Failures other than errors 2 and 3 may retry silently and return early, which skips
            // all state changes and notifications for that result.
            if (errCode != LoginStateManager.LOGIN_ERROR_CODE_SUCCESS) {
                if (2 != errCode && 3 != errCode) {

                    if (mAutoLogCount < AUTOLOG_RETRY_TIMES) {
                        loginWithoutGUI();
                        mAutoLogCount++;
                        return;
                    }

                } else
                    mAutoLogCount = 0;

            }

            if (event == LoginStateManager.LOGIN_EVENT_LOGIN_SUCCESS
                    && errCode == LoginStateManager.LOGIN_ERROR_CODE_SUCCESS) {
                mIsLogSuccess = true;
                mAutoLogCount = 0;
                this.mSessionId = sessionId;
                // userId must be a decimal string. Otherwise parseLong throws before any of the
                // later fields are set or stored.
                mUserId = Long.parseLong(userId);
                mLevel = level;
                mPaidId = paid_id;
                mPortaitPath = portaitPath;
                mExpireDate = expierDate;
                mMemberType = member_type;
                mCurrentAccount = currentAccount;
                mUserNickName = nickName;
                mJumpkey = jumpkey;

                // Persists the fields that the "Last" getters read back and turns on auto-login
                // for later launches.
                storeAutoLogWhenLaunch(true);
                storeLastLevel(mLevel);
                storeCurrentAccount(mCurrentAccount);
                storeLastIsVip(isVip());
                storeLastIsDiamondMember(isDiamondMember());

                // A bitmap returned right away means it was cached. Otherwise onGetThumbnail fires
                // later and sends a portrait-update event.
                Bitmap bitmap = ThumbnailManager.getThumbnail(getIconUrl(mUserId), this);
                if (bitmap != null) {
                    hasGetBigPortait = true;
                }

                storeLastUserNickName(mUserNickName);
                // When automatic high-speed is off, each task's done flag is set to whether the
                // user paid for that task's high-speed channel.
                if (!SettingStateController.getInstance().getAutoHighSpeedChannel()) {
                    List<TaskInfo> list = DownloadService.getInstance().getTaskList();
                    for (TaskInfo info : list) {
                        if (DownloadService.getInstance().isUserPayForHighSpeedChannel(info.mTaskId)) {
                            info.mIsHighSpeedDone = true;
                        } else {
                            info.mIsHighSpeedDone = false;
                        }
                    }
                }

            } else {
                mIsLogSuccess = false;
            }
            // Error 2 wipes the whole stored account. Error 3 keeps the user name but drops the
            // password and auto-login.
            if (2 == errCode) {
                onLoginUserNotExist();
            } else if (3 == errCode) {
                storeUserPassword(null);
                storeAutoLogWhenLaunch(false);
            }
            if (isYear()) {
            }
            // Must run before the isLogged check below, because this call is what turns a success
            // into mIsLogged == true.
            setLogStateCompleted();
            // Failures notify both the listener and the observers regardless of the cancel flag.
            // Successes notify only when not cancelled.
            if (!isLogged()) {

                XLLog.log("diamond", "diamond query not begin");

                if (mLoginCompletedLsr != null) {
                    mLoginCompletedLsr.onLoginCompleted(event, errCode);
                }
                if (mLoginObservers != null) {
                    for (int i = 0; i < mLoginObservers.size(); i++) {
                        XLLog.log("login", "observer--" + i);
                        mLoginObservers.get(i).OnLoginCompleted(event, errCode, mIsAutoLog);
                    }
                }

            } else {
                mIsQueryDiamond = false;

                if (!mLoginCancelFlag) {
                    if (mLoginCompletedLsr != null) {
                        mLoginCompletedLsr.onLoginCompleted(event, errCode);
                    }
                    if (mLoginObservers != null) {
                        for (int i = 0; i < mLoginObservers.size(); i++) {
                            XLLog.log("login", "observer--" + i);
                            mLoginObservers.get(i).OnLoginCompleted(event, errCode, mIsAutoLog);
                        }
                    }
                }
                else{
                	// A success that arrives after cancelLogin is undone: the in-memory data is
                	// cleared, which also resets mIsLogged, and the stored password and auto-login
                	// are dropped.
                	cleanUserData();
                	storeUserPassword(null);
                	storeAutoLogWhenLaunch(false);                	
                }
            }
        }
    }

    public void onPingCompleted(int event, int errCode) {

        XLLog.log("ping", "ping in LoginHelper,event=" + event + ",errCode=" + errCode);
        // For event 7, error -107 logs out as not done by the user and error -108 attempts a
        // silent re-login. Any other code is only logged.
        if (7 == event) {
            if (-107 == errCode) {
                logout(false);
            } else if (-108 == errCode) {
                loginWithoutGUI();
            }
        }
    }

    /**
     * Resets only the in-memory state. Preferences and the flux totals are left as they are.
     */
    public void cleanUserData() {
        mIsQueryDiamond = false;
        mIsLogged = false;
        mIsLogging = false;
        mSessionId = null;
        mUserId = 0;
        mMemberType = 0;
        mLevel = 0;
        mCurrentAccount = 0;
        mPaidId = 0;
        mUserNickName = null;
        mHavePaidSuccess = false;
        mExpireDate = null;
        mPortaitPath = null;
        mPaymentState = -1;
        mJumpkey = null;
    }

    /**
     * Clears local state first and then posts to the engine. Observers are told later in
     * onUserLogoutCompleted, using the by_user value saved here.
     */
    public void logout(boolean by_user) {
        clearFlow();
        mLogoutByUser = by_user;

        cleanUserData();
        storeUserPassword(null);
        storeAutoLogWhenLaunch(false);

        XLLog.log("dbg", "logout");
        LoginUtil.getInstance().clearSavedPassword();
        DownloadService.getInstance().getEngine().postUserLogoutRunner();
    }

    public void onUserLogoutCompleted(int event, int errCode) {
        XLLog.log("logout", "onUserLogoutCompleted,event=" + event + ",errCode=" + errCode);
        if (mLogoutObservers != null) {
            XLLog.log("logout", "observer--%d--");
            for (int i = 0; i < mLogoutObservers.size(); i++) {
                if (mLogoutObservers.get(i) != null) {
                    mLogoutObservers.get(i).OnLogout(mLogoutByUser);
                }
            }
        }
    }

    /**
     * Requires the stored auto-login flag and an available network. The GUI-less listener is
     * called even when userLoginWithStoredInfo posted nothing because the credentials were
     * missing.
     */
    public void loginWithoutGUI() {
        XLLog.log("login", "loginWithoutGUI");
        XLLog.log("login", "login state-ed?=" + mIsLogged);
        if (getAutoLogWhenLaunch() && NetHelper.isNetworkAvailable(Env.getContext())) {
            mLoginCompletedLsr = null;
            mIsAutoLog = true;
            userLoginWithStoredInfo();

            if (mLoginWithoutGuiListener != null) {
                mLoginWithoutGuiListener.onLoginWithoutGui(getUserName(), getUserPasswordMd5());
            }
        }
    }

    public void queryHighSpeedChannelFlux() {
        DownloadService.getInstance().getEngine().postqueryHighSpeedChannelFlux();
    }

    /**
     * The totals are updated only on HFIR_OK, but observers are told of every status, including
     * timeouts and failures.
     */
    public void OnQueryHighSpeedChannelFluxCallBack(int status, long userid, long capacity, long remain) {
        if (status == LoginStateManager.HSC_FLUX_INFO_RESULT_HFIR_OK) {
            mFlowTotal = capacity;
            mFlowRemaind = remain;
        }
        if (mQueryHighSpeedChannelFluxObservers != null) {
            for (int i = 0; i < mQueryHighSpeedChannelFluxObservers.size(); i++) {
                XLLog.log("login", "observer--" + i);
                mQueryHighSpeedChannelFluxObservers.get(i).OnQueryHighSpeedChannelFluxCompleted(status, userid,
                        capacity, remain);
            }
        }
    }

    private List<LoginCompletedObserver> mLoginObservers = new ArrayList<LoginCompletedObserver>();
    private List<LogoutObserver> mLogoutObservers = new ArrayList<LogoutObserver>();
    private List<LogingStateChangedObserver> mLoggingStateChangedObservers = new ArrayList<LogingStateChangedObserver>();
    private List<RefreshUserInfoObserver> mRefreshUserInfoObservers = new ArrayList<RefreshUserInfoObserver>();
    private List<QueryHighSpeedChannelFluxObserver> mQueryHighSpeedChannelFluxObservers = new ArrayList<QueryHighSpeedChannelFluxObserver>();

    /**
     * Only this add method skips an observer that is already present, by equals. The other add
     * methods allow duplicates, and a duplicate is then called once per entry.
     */
    public void addLoginCompletedObserver(LoginCompletedObserver obsr) {
        for (int i = 0; i < mLoginObservers.size(); i++) {
            if (obsr.equals(mLoginObservers.get(i)))
                return;
        }
        mLoginObservers.add(obsr);
    }

    public void removeLoginCompletedObserver(LoginCompletedObserver obsr) {
        mLoginObservers.remove(obsr);
    }

    public void addRefreshUserInfoObserver(RefreshUserInfoObserver obsr) {
        mRefreshUserInfoObservers.add(obsr);
    }

    public void removeRefreshUserInfoObserver(RefreshUserInfoObserver obsr) {
        mRefreshUserInfoObservers.remove(obsr);
    }

    public void addLogoutObserver(LogoutObserver obsr) {
        mLogoutObservers.add(obsr);
    }

    public void removeLogoutObserver(LogoutObserver obsr) {
        mLogoutObservers.remove(obsr);
    }

    public void addLogingStateChangedObserver(LogingStateChangedObserver obsr) {
        mLoggingStateChangedObservers.add(obsr);
    }

    public void removeLogingStateChangedObserver(LogingStateChangedObserver obsr) {
        mLoggingStateChangedObservers.remove(obsr);
    }

    public void addQueryHighSpeedChannelFluxObserver(QueryHighSpeedChannelFluxObserver obsr) {
        mQueryHighSpeedChannelFluxObservers.add(obsr);
    }

    public void removeQueryHighSpeedChannelFluxObserver(QueryHighSpeedChannelFluxObserver obsr) {
        mQueryHighSpeedChannelFluxObservers.remove(obsr);
    }

    /**
     * Wipes the in-memory state and every stored account key, which disables auto-login until the
     * user logs in again.
     */
    private void onLoginUserNotExist() {
        cleanUserData();
        storeUserName(null);
        storeLastLevel(0);
        storeCurrentAccount(0);
        storeLastIsVip(false);
        storeLastIsDiamondMember(false);
        storeLastPortaitPath(null);
        storeLastUserNickName(null);
        storeUserPassword(null);
        storeAutoLogWhenLaunch(false);
    }

    public void setLoginWithoutGuiListener(LoginUtil.LoginWithoutGuiListener listener) {
        mLoginWithoutGuiListener = listener;
    }

    /**
     * Stores the password exactly as given, so the caller must pass the value the engine expects.
     * Unlike userLogin, it leaves mIsAutoLog as it was.
     */
    public void userLoginWithoutMd5(String userName, String userPwd) {
        userName = userName.trim();
        if (!userName.equalsIgnoreCase(getUserName())) {
            getInstance().cleanUserData();
        }
        storeUserName(userName);
        storeUserPasswordWithoutMd5(userPwd);
        userLoginWithStoredInfo();
    }

    private void storeUserPasswordWithoutMd5(String userPwd) {
        if (userPwd != null) {
            sp.edit().putString("userPwd", userPwd).commit();
        } else {
            sp.edit().putString("userPwd", null).commit();
        }
    }

    /**
     * Before a successful payment it uses the stored portrait path. After one it prefers the
     * cached avatar URL bitmap and falls back to that path.
     */
    public Drawable getIconDrawable() {
        Drawable drawable = null;
        if (!mHavePaidSuccess) {
            drawable = Drawable.createFromPath(mPortaitPath);
        } else {
            Bitmap b = null;
            b = ThumbnailManager.getThumbnailInUI(getIconUrl(mUserId), null);
            if (b != null) {
                drawable = new BitmapDrawable(b);
            } else {
                drawable = Drawable.createFromPath(mPortaitPath);
            }
        }
        return drawable;
    }

    /**
     * Only successful fetches matter. Observers get a PORTAIT_UPDATE event with success, and only
     * while logged in and not cancelled.
     */
    @Override
    public void onGetThumbnail(int transID, boolean isSuccess, String url, Bitmap bmp) {
        if (isSuccess) {
            hasGetBigPortait = true;
            if (isLogged() && !mLoginCancelFlag) {
                if (mLoginObservers != null) {
                    for (int i = 0; i < mLoginObservers.size(); i++) {
                        mLoginObservers.get(i).OnLoginCompleted(
                        LoginStateManager.LOGIN_EVENT_PORTAIT_UPDATE,
                        LoginStateManager.LOGIN_ERROR_CODE_SUCCESS, mIsAutoLog);
                    }
                }
            }
        }
    }

    /**
     * Error codes 2 and 3 and events 5 and 7 appear as bare literals elsewhere in this class
     * rather than as named constants here.
     */
    public interface LoginStateManager {
        public static final int MEMBER_TYPE_NORMAL = 0; // not vip member
        public static final int MEMBER_TYPE_VIP = 1;
        public static final int MEMBER_TYPE_PLATINUM = 2; // platinum member
        public static final int MEMBER_TYPE_DIAMOND = 3; // diamond member

        public static final int LOGIN_EVENT_LOGIN_SUCCESS = 0;
        public static final int LOGIN_EVENT_LOGIN_FAIL = 1;
        public static final int LOGIN_EVENT_PORTAIT_UPDATE = 2; // portait changed after login

        public static final int LOGIN_ERROR_CODE_SUCCESS = 0;

        public static final int HSC_FLUX_INFO_RESULT_HFIR_IDLE = 0;
        public static final int HSC_FLUX_INFO_RESULT_HFIR_QUERYING = 1;
        public static final int HSC_FLUX_INFO_RESULT_HFIR_OK = 2;
        public static final int HSC_FLUX_INFO_RESULT_HFIR_TIMEOUT = 3;
        public static final int HSC_FLUX_INFO_RESULT_HFIR_FAILED = 4;
    }

    public interface LoginCompletedListener {
        public void onLoginCompleted(int event, int errCode);
    }

    public interface LoginCompletedObserver {
        public void OnLoginCompleted(int event, int errCode, boolean isAutoLog);
    }

    public interface LogoutObserver {
        public void OnLogout(boolean by_user);
    }

    public interface LogingStateChangedObserver {
        public void OnLoginStateChanged(boolean isLogin);
    }

    public interface RefreshUserInfoObserver {
        public void OnRefreshUserInfoCompleted(int errCode, boolean isInfoNew);
    }

    public interface QueryHighSpeedChannelFluxObserver {
        public void OnQueryHighSpeedChannelFluxCompleted(int status, long userid, long capacity, long remain);
    }

    /**
     * Runs on the Looper of the thread that built the outer instance and receives the delayed
     * message posted after a login success.
     */
    private class LoginHelperHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELAY_WARN_EXPIRE:
                    break;
            }

        }
    }

    /** for union login */
    private boolean mIsUnionLogin;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_FROM_REMOTE = 2;
    public static final int TYPE_FROM_ACCELERATION = 3;
    public static final int TYPE_FROM_CLOUD_PLAY = 4;
    public static final int TYPE_FROM_LIXIAN = 5;
    public static final int TYPE_FROM_PROMOTION_CODE = 6;


}
