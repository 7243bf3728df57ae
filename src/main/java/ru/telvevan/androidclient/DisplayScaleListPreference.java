/*
 * Fills the list with an "auto" entry valued "0" first, then one entry per supported display scale
 * from the static information provider. Labels use the default locale, while values use
 * Locale.ROOT with "%f", so 1.5 is stored as "1.500000" whatever the user's decimal separator.
 */
package ru.telvevan.androidclient;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Locale;

import ru.telvevan.praktik.R;

public final class DisplayScaleListPreference extends ListPreference {

	public DisplayScaleListPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final ArrayList<CharSequence> strEntries = new ArrayList<>();
		final ArrayList<CharSequence> strValues = new ArrayList<>();

		strEntries.add(getContext().getString(R.string.setting_display_scale_auto));
		strValues.add("0");

		for(final float value : AndroidClientApplication.getInstance().getStaticInformationProvider().getSupportedDisplayScales()) {
			strEntries.add(String.format(Locale.getDefault(), getContext().getString(R.string.setting_display_scale_format), value));
			strValues.add(String.format(Locale.ROOT, "%f", value));
		}

		setEntries(strEntries.toArray(new CharSequence[strEntries.size()]));
		setEntryValues(strValues.toArray(new CharSequence[strValues.size()]));
	}
}
