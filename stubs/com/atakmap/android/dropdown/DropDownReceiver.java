// Stand-in for the TAK host's drop-down: a plug-in's receiver shows its screen in the host's side
// panel with showDropDown; the host's part reads what the panel shows.
package com.atakmap.android.dropdown;

import android.content.BroadcastReceiver;
import android.view.View;

public abstract class DropDownReceiver extends BroadcastReceiver {
    private static volatile View shown;

    public void showDropDown(View contentView) {
        shown = contentView;
    }

    /** The view the host's drop-down shows now. */
    public static View getShownView() {
        return shown;
    }
}
