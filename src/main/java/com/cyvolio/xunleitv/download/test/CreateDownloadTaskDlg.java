/*
 * Opens a test dialog whose URL field is pre-filled with a default download address, and on commit
 * asks the download service to create a task for the entered URL. It then closes the dialog and
 * toasts whether creation succeeded. The handler passed in is forwarded to the service with the
 * request.
 */
package com.cyvolio.xunleitv.download.test;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.xunleitv.dialog.TestDialog;
import com.cyvolio.xunleitv.util.Util;

public class CreateDownloadTaskDlg {

	public static void showDownloadTaskDlg(Context cxt, final Handler listener) {
		// The current time is appended as a query value, so the default URL differs on every call.
		String defaultUrl = "http://gdown.baidu.com/data/wisegame/44d121537b5b4617/ditiepaoku_46.apk?random=" + System.currentTimeMillis();
		final TestDialog dlg = new TestDialog(cxt);
		dlg.mUrl.setText(defaultUrl);
		dlg.mCommitBtn.requestFocus();
		dlg.mCommitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = dlg.mUrl.getText().toString();
				String fileName = null;
				long fileSize = 0;
				String refUrl = null;
				String cookie = null;
				boolean manualStart = false;
				int reportType = 0;
				String twoDimensionCodeFrom = null;
				int needNoti = 0;
				String posterUrl = null;

				// Every optional argument is left null, zero or false, so only the URL and the
				// listener carry data into the service.
				Boolean flag = DownloadService.getInstance().createDownloadTaskByUrl(url, fileName, fileSize, refUrl, cookie, manualStart, reportType, twoDimensionCodeFrom,
						needNoti, posterUrl,listener);
				// The dialog is dismissed before the toast, and the toast still uses the dialog's
				// context.
				dlg.dismiss();
				if (flag) {
					Util.showToast(dlg.getContext(), "创建成功", true);
				} else {
					Util.showToast(dlg.getContext(), "创建失败", true);
				}
			}
		});
		dlg.show();

	}

}
