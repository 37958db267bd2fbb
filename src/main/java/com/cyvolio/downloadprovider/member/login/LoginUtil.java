package com.cyvolio.downloadprovider.member.login;

import com.cyvolio.common.env.Env;
import com.cyvolio.xunleitv.login.LoginPreference;

/**
 * Clears what a login leaves behind. clearData drops the session LoginHelper still holds before
 * the silent login at start; clearSavedPassword drops the password the login screen keeps
 * (LoginPreference) when the user logs out, as LoginHelper drops its own stored password.
 */
public class LoginUtil {

    private static LoginUtil mInstance = null;

    public static LoginUtil getInstance() {
        if (mInstance == null) {
            mInstance = new LoginUtil();
        }
        return mInstance;
    }

    public void clearData() {
        LoginHelper.getInstance().cleanUserData();
    }

    public void clearSavedPassword() {
        LoginPreference.clearPassword(Env.getContext());
    }

    public interface LoginWithoutGuiListener {
        public void onLoginWithoutGui(String userName, String pwdMd5);
    }
}
