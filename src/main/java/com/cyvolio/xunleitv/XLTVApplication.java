/*
 * Sets up process-wide state when the application starts: it stores itself as the static instance,
 * gives Env the context and start time, installs the crash handler and the settings controller,
 * then starts DownloadService unless one already exists. The remaining private helpers post
 * delayed test actions on a Handler, and killSelf ends the process.
 */
package com.cyvolio.xunleitv;

import android.app.Application;
import android.os.Handler;

import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.CrashHandler;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.businessutil.SettingStateController;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.test.TestDriverDownloadService;

public class XLTVApplication extends Application{
    private static final String TAG = "XLMarketApplication";
    
	/**
	 * Assigned in onCreate, so getApplication returns null before that runs.
	 */
	private static XLTVApplication mInstance = null;
	private TestDriverDownloadService mDownloadServiceTestDriver = null;
	
	public static XLTVApplication getApplication( ){
		return mInstance ;
	}
	
	@Override
	public void onCreate( ){
		super.onCreate( ) ;
		mInstance = this ;
		Env.setContext(getApplicationContext());
        Env.setAppStartTime();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
		SettingStateController.getInstance().setContext(this);
        createDownloadEngine();
	}
	
    private void createDownloadEngine() {
        // A null instance means no service has been started yet, so start is called at most once
        // per check.
        if( DownloadService.getInstance() == null ) {
            DownloadService.start( new DownloadService.OnDownloadServiceListener() {
                
                @Override
                public void onDownloadServicePrepared( DownloadService service ) {
                    XLLog.log(TAG, "haha...");
                }
            } );
        }
    }
	
    @SuppressWarnings("unused")
	private void destroyDownloadEngine(){
		DownloadService.stop();
	}
	
	@SuppressWarnings("unused")
	private void testMemberLogin(){
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				String userName = "example_user";
				String userPwd = "YOUR_PASSWORD";
				LoginHelper.getInstance().userLogin(userName, userPwd);
				
			}
		};
		
		// The Handler binds to the calling thread's Looper; called from onCreate, the login runs
		// on the main thread after 3000 ms.
		Handler h = new Handler();
		h.postDelayed(run, 3000l);
	}
	
	@SuppressWarnings("unused")
	private void testCreateDownloadTask(){
		mDownloadServiceTestDriver = new TestDriverDownloadService(this);
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				mDownloadServiceTestDriver.createDownloadTask();
			}
		};
		
		Handler h = new Handler();
		h.postDelayed(run, 2000l);
	}
	
        public void killSelf () {
            // Killing its own pid ends the process at once, without further lifecycle callbacks.
            int processID = android.os.Process.myPid();
            android.os.Process.killProcess(processID);
        }

}
