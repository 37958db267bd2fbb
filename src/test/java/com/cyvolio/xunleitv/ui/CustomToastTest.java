/*
 * Checks both CustomToast entry points through Robolectric's ShadowToast. showSmileIconToast
 * builds and shows a toast whose TextView has an icon on the left, while makeText only builds one,
 * so the shown count moves from 1 to 2 only after show, and that toast has no left icon.
 */
package com.cyvolio.xunleitv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** CustomToast shows its text in its own look; makeText leaves the showing to the caller. */
@RunWith(RobolectricTestRunner.class)
public class CustomToastTest {

    @Test
    public void showsItsTextWithTheIconAndMakeTextWaitsForShow() {
        Context ctx = RuntimeEnvironment.getApplication();
        // 0 is the value of Toast.LENGTH_SHORT.
        CustomToast.showSmileIconToast(ctx, "saved", 0);
        TextView view = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals("saved", view.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable.
        assertNotNull("custom_toast_icon on the left", view.getCompoundDrawables()[0]);

        Toast toast = CustomToast.makeText(ctx, "later", Toast.LENGTH_LONG);
        // Still 1, because makeText has not shown the new toast.
        assertEquals(1, ShadowToast.shownToastCount());
        toast.show();
        assertEquals(2, ShadowToast.shownToastCount());
        TextView later = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals("later", later.getText().toString());
        assertNull(later.getCompoundDrawables()[0]);
    }
}
