/*
 * Fills a list preference with the supported dead zones reported by the application. Each value
 * gets a localized display entry and a stored value that does not depend on the user's locale.
 */
package ru.telvevan.androidclient;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.telvevan.praktik.R;

public final class DeadZoneListPreference extends ListPreference {
    public static final String TAG = DeadZoneListPreference.class.getSimpleName();

    public DeadZoneListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> entryValues = new ArrayList<>();

        AndroidClientApplication application = AndroidClientApplication.getInstance();
        // Without an application instance, both lists stay empty.
        if (application != null) {
            float[] deadZones = application.getStaticInformationProvider().getSupportedDeadZones();
            for (float deadZone : deadZones) {
                String entry = String.format(Locale.getDefault(), getContext().getString(R.string.setting_dead_zone_format), deadZone);
                entries.add(entry);

                String entryValue;
                int truncated = (int) deadZone;
                // Whole numbers are stored without decimals and others with one decimal: 2.0 gives
                // "2", 2.5 gives "2.5".
                if (truncated - deadZone == 0) {
                    entryValue = String.valueOf(truncated);
                } else {
                    // Locale.ROOT keeps a dot as the separator whatever the user's locale, unlike
                    // the display entry.
                    entryValue = String.format(Locale.ROOT, "%.1f", deadZone);
                }
                entryValues.add(entryValue);

                Log.d(TAG, "Deadzone value: " + entryValue);
            }
        }

        setEntries(entries.toArray(new CharSequence[entries.size()]));
        setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
    }
}
