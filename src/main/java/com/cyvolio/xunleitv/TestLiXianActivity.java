/*
 * A test screen that logs in, fetches the lixian task list and then acts on a task chosen by its
 * position in that list. onCreate wires the views and registers the activity both as login
 * observer and as the download engine's lixian observer. Results come back only through the
 * observer callbacks below, which fill mCloudTaskInfos or mBTTaskInfos and append text to
 * taskList. The delay, BT and delete buttons share one pattern: require a non-empty list, parse
 * the typed index, check it against mCloudTaskInfos, then call LiXianManager. The fetch button
 * stays disabled until a login is known to have succeeded.
 */
package com.cyvolio.xunleitv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.service.CloudTaskInfo;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.LiXianManager;

import java.util.ArrayList;

public class TestLiXianActivity extends Activity implements LoginHelper.LoginCompletedObserver, LiXianManager.LixianJNIObserver{
    EditText name;
    EditText keyword;
    Button loginButton;
    Button requestButton;
    EditText taskList;
    
    EditText delayEditText;
    Button delayButton;
    
    EditText btEditText;
    Button btButton;
    
    EditText delEditText;
    Button delButton;
    
    /**
     * Filled only by onTaskAdd, in arrival order, and the indexes typed into the delay, BT and
     * delete fields are positions in this list. Nothing here clears it, so a second fetch appends
     * after the first.
     */
    ArrayList<CloudTaskInfo> mCloudTaskInfos = new ArrayList<CloudTaskInfo>();
    /**
     * Emptied just before each BT sub-task request and then filled by onBTTaskAdd.
     */
    ArrayList<CloudTaskInfo> mBTTaskInfos = new ArrayList<CloudTaskInfo>();
    
    /**
     * Compared with CloudTaskInfo.task_type to decide whether a task can be expanded into BT
     * sub-tasks.
     */
    public static final int LX_FILE_TYPE_BT		= 5;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.test_lixian );
        name = (EditText) findViewById( R.id.edit1 );
        keyword = (EditText) findViewById( R.id.edit2 );
        loginButton = (Button) findViewById( R.id.login );
        requestButton = (Button) findViewById( R.id.getTask );
        taskList = (EditText) findViewById( R.id.edit5 );
        // Turned on either just below when already logged in, or in OnLoginCompleted on success.
        requestButton.setEnabled( false );
        
        delayEditText = (EditText) findViewById( R.id.delay_index );
        delayButton = (Button) findViewById( R.id.delay );
        
        delayButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				// checkList shows a toast and returns false until at least one task has arrived.
				if(checkList()) {
					String delayIndex = delayEditText.getText().toString();
					int index = 0;
					try {
						// Text that is not a number, including an empty field, throws and ends the
						// click with a toast.
						index = Integer.valueOf( delayIndex );
					}catch( Exception e ) {
						showToast( "字符有问题" );
						return;
					}
					// With three tasks in the list, 0, 1 and 2 are accepted, while 3 or -1 only
					// show a toast.
					if( index >= 0 && index < mCloudTaskInfos.size() ) {
						CloudTaskInfo info = mCloudTaskInfos.get( index );
						// The outcome arrives later through onDelayCallback.
						LiXianManager.getInstance().delayLxTask( info.mLxTaskId );
					}else {
						showToast( "请输入正确的索引" );
					}
				}
			}
		} );
        
        btEditText = (EditText) findViewById( R.id.bt_index );
        btButton = (Button) findViewById( R.id.bt );
        btButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				if(checkList()) {
					String delayIndex = btEditText.getText().toString();
					int index = 0;
					try {
						index = Integer.valueOf( delayIndex );
					}catch( Exception e ) {
						showToast( "字符有问题" );
						return;
					}
					if( index >= 0 && index < mCloudTaskInfos.size() ) {
						CloudTaskInfo info = mCloudTaskInfos.get( index );
						// Only tasks whose type equals LX_FILE_TYPE_BT go on; any other type gets
						// a toast.
						if(info.task_type == LX_FILE_TYPE_BT) {
							mBTTaskInfos.clear();
							// Sub-tasks then arrive one by one in onBTTaskAdd, followed by
							// onGetAllBTTask.
							LiXianManager.getInstance().getAllLixianBTTasks( info.mLxTaskId );
						}else {
							showToast( "此任务不是BT任务" );
						}
					}else {
						showToast( "请输入正确的索引" );
					}
				}
			}
		} );
        
        delEditText = (EditText) findViewById( R.id.del_index );
        delButton = (Button) findViewById( R.id.del );
        delButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				if(checkList()) {
					String delayIndex = delEditText.getText().toString();
					int index = 0;
					try {
						index = Integer.valueOf( delayIndex );
					}catch( Exception e ) {
						showToast( "字符有问题" );
						return;
					}
					if( index >= 0 && index < mCloudTaskInfos.size() ) {
						CloudTaskInfo info = mCloudTaskInfos.get( index );
						// The result arrives in onDelCallback; the entry itself stays in
						// mCloudTaskInfos.
						LiXianManager.getInstance().deleteLxTask( info.mLxTaskId );
					}else {
						showToast( "请输入正确的索引" );
					}
				}
			}
		} );
        
        // Both observers are set before the login check, so a login that finishes later still
        // reaches OnLoginCompleted.
        LoginHelper.getInstance().addLoginCompletedObserver( this );
        DownloadService.getInstance().getEngine().setLixianObserver( this);
        if( LoginHelper.getInstance().isLogged() ) {
            Toast.makeText( TestLiXianActivity.this, "登录成功", Toast.LENGTH_SHORT ).show();
            // Appends the user name to whatever the name field already holds.
            name.append( LoginHelper.getInstance().getUserName());
            requestButton.setEnabled( true );
        }else {

        name.setText("sample_user");
        keyword.setText("YOUR_PASSWORD");
        }
        loginButton.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick( View arg0 ) {
                String nickNameString = name.getText().toString();
                String keywordString = keyword.getText().toString();
                // An empty name or password never reaches LoginHelper.
                if(nickNameString.length() ==0 || keywordString.length() == 0 ) {
                    Toast.makeText( TestLiXianActivity.this, "请输入正确的信息", Toast.LENGTH_SHORT ).show();
                }else {
                    LoginHelper.getInstance().userLogin(nickNameString, keywordString);
                }
                
            }
        } );
        requestButton.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick( View arg0 ) {
                
                // Each task then arrives through onTaskAdd and the summary through onGetAllTask.
                LiXianManager.getInstance().getAllLixianTasks( 0, 10000 );
            }
        } );
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations of onCreate, so the singletons drop this screen.
        LoginHelper.getInstance().removeLoginCompletedObserver( this );
        DownloadService.getInstance().getEngine().setLixianObserver( null );
    }

    @Override
    public void OnLoginCompleted( int event, int errCode, boolean isAutoLog ) {
        // Any other code counts as failure and leaves the fetch button as it was.
        if(errCode == LoginHelper.LoginStateManager.LOGIN_ERROR_CODE_SUCCESS ) {
            requestButton.setEnabled( true );
            Toast.makeText( TestLiXianActivity.this, "登录成功", Toast.LENGTH_SHORT ).show();
            return;
        }
        Toast.makeText( TestLiXianActivity.this, "登录失败", Toast.LENGTH_SHORT ).show();
    }

	@Override
	public void onLixianLoginCallback( boolean isSuccess ) {
		
	}
	
	private void showToast(String text) {
		Toast.makeText( this, text, Toast.LENGTH_SHORT ).show();
	}
	
	/**
	 * Returns true when mCloudTaskInfos holds at least one task; otherwise shows a toast and
	 * returns false.
	 */
	private boolean checkList() {
		boolean result = false;
		if( mCloudTaskInfos.size() > 0 ) {
			result = true;
		}else {
			showToast( "列表为空，先拉列表" );
		}
		return result;
	}

	@Override
	public void onTaskAdd( CloudTaskInfo info ) {
		// List and text are appended together, so the displayed order matches the index a user
		// types.
		mCloudTaskInfos.add( info );
		taskList.append(info.toString());
		taskList.append( "\n\n" );
	}

	@Override
	public void onGetAllTask( int result, boolean is_finish, int total_num,
			int current_num, int errcode ) {
		String tString = "result = " + result + "isFinish = " + is_finish + " total_num " + total_num + " current_num " + current_num;
		// A nonzero errcode shows nothing at all.
		if( errcode == 0 ) {
			showToast( "获取离线列表成功" + tString );
			taskList.append("\n\n");
			taskList.append( tString );
			taskList.append("\n\n");
		}
	}

	@Override
	public void onDelayCallback( int result, int days, long task_id ) {
		String tString = "result:" + result + "days:" + days + "task_id:" + task_id;
		taskList.append("\n\n");
		taskList.append( tString );
		taskList.append("\n\n");
	}

	@Override
	public void onDelCallback( int result, long mLxTaskId ) {
		String tString = "result:" + result + "mLxTaskId:" + mLxTaskId;
		taskList.append("\n\n");
		taskList.append( tString );
		taskList.append("\n\n");
	}

	@Override
	public void onBTTaskAdd( CloudTaskInfo info ) {
		mBTTaskInfos.add( info );
		taskList.append( info.toString() );
		taskList.append("11\n\n");
	}

	@Override
	public void onGetAllBTTask( boolean isSuccess ) {
		String tString = "isSuccess = " + isSuccess;
		// On failure nothing is shown.
		if( isSuccess ) {
			showToast( "获取BT列表成功" );
			taskList.append( tString );
		}
	}
    
}
