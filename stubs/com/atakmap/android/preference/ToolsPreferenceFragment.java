// Stand-in for the TAK host's tool preferences list: plug-ins register their settings screen
// under a key; the host's part opens it with get(key).
package com.atakmap.android.preference;

import android.graphics.drawable.Drawable;
import android.preference.PreferenceFragment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ToolsPreferenceFragment {
    private static final Map<String, ToolPreference> tools = new ConcurrentHashMap<>();

    private ToolsPreferenceFragment() {
    }

    public static void register(ToolPreference tool) {
        tools.put(tool.key, tool);
    }

    public static void unregister(String key) {
        tools.remove(key);
    }

    public static ToolPreference get(String key) {
        return tools.get(key);
    }

    public static class ToolPreference {
        public final String title;
        public final String summary;
        public final String key;
        public final Drawable icon;
        public final PreferenceFragment fragment;

        public ToolPreference(String title, String summary, String key, Drawable icon,
                PreferenceFragment fragment) {
            this.title = title;
            this.summary = summary;
            this.key = key;
            this.icon = icon;
            this.fragment = fragment;
        }
    }
}
