/*
 * Destination names that LoginActivity.gotoActivity matches after a successful login.
 */
package com.cyvolio.xunleitv.login;

public class GotoActivityConstants {
    public static final String VOD      = "VodAllListActivity";
    public static final String LIXIAN   = "LixianActivity";
}
