package com.cyvolio.xunleitv;

/**
 * The app's own Application, as Robolectric creates it for each test (robolectric.properties),
 * with the host's part around its start: AppHost prepares the services the app binds before the
 * app's onCreate and creates them after it, as Android would on the first bind.
 */
public class HostApplication extends XLTVApplication {
    @Override
    public void onCreate() {
        AppHost.beforeAppCreate(this);
        super.onCreate();
        AppHost.afterAppCreate();
    }
}
