package com.cyvolio.xunleitv.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Window;

import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.download.DownloadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** TestDialog as the download list's menu uses it (CreateDownloadTaskDlg): opens, commits, closes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class TestDialogTest {

    @Test
    public void opensFromTheMenuAndClosesOnCommit() {
        AppHost.startServers();
        AppHost.startApp();
        DownloadActivity act = AppHost.start(DownloadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class));
        assertTrue(act.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_download, 0));
        AppHost.idle();

        TestDialog dlg = (TestDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertTrue(dlg.mUrl.getText().toString().startsWith("http://gdown.baidu.com/"));
        dlg.mCommitBtn.performClick();
        AppHost.idle();
        assertFalse(dlg.isShowing());
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
    }
}
