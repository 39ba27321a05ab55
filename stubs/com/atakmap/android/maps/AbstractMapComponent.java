// Stand-in for the TAK host's map component base: the host creates a plug-in's component with
// onCreate and lets it go with onDestroy.
package com.atakmap.android.maps;

import android.content.Context;
import android.content.Intent;

public abstract class AbstractMapComponent {
    public abstract void onCreate(Context context, Intent intent, MapView view);

    protected abstract void onDestroyImpl(Context context, MapView view);

    public void onDestroy(Context context, MapView view) {
        onDestroyImpl(context, view);
    }
}
