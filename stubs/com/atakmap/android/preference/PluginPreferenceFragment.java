// Stand-in for the TAK host's plug-in preference screen: shows the preferences XML it is given,
// and joins a subtitle from its parts.
package com.atakmap.android.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PluginPreferenceFragment extends PreferenceFragment {
    private final int xmlResId;

    public PluginPreferenceFragment(Context pluginContext, int xmlResId) {
        this.xmlResId = xmlResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(xmlResId);
    }

    public String a(String parent, String title) {
        return getSubTitle(parent, title);
    }

    public String getSubTitle(String parent, String title) {
        return parent + " > " + title;
    }
}
