package com.garvoto.dmrcot;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text setting whose whole-number value is stored as an int, as the settings screen and the QR
 * import read and write it. Text that is not a whole number is stored as text, so the screen's
 * check rejects it and puts the default back.
 */
public class IntEditTextPreference extends EditTextPreference {
    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return super.persistString(value);
        }
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        Object value = shouldPersist() ? getSharedPreferences().getAll().get(getKey()) : null;
        return value != null ? value.toString() : defaultReturnValue;
    }
}
