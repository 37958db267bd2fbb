package com.cyvolio.xunleitv.vodplayer.ui;

import android.widget.PopupWindow;

/**
 * The definition choice popup of the player. The player declares it but never opens it; the
 * definition is chosen in PlayPreferenceView.
 */
public class PopupDefinitionChoiceWindow extends PopupWindow {
}
