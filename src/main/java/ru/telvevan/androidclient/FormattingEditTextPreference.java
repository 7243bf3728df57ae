package ru.telvevan.androidclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

public final class FormattingEditTextPreference extends EditTextPreference {

	private final PreferenceChangeListener changeListener = new PreferenceChangeListener();

	/**
	 * Calls I() only for changes to this preference's own key.
	 */
	private final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
			if(s.equals(FormattingEditTextPreference.this.p())) {
				I();
			}
		}
	}

	public FormattingEditTextPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence A() {
		// The summary from super.A() is used as a format string with super.G0() as its argument. A
		// stray '%' in it would throw.
		return String.format(super.A().toString(), super.G0());
	}

	@Override
	public void L() {
		super.L();
		z().registerOnSharedPreferenceChangeListener(changeListener);
	}

	@Override
	public void R() {
		// Removes the listener registered in L, so each registration is undone.
		z().unregisterOnSharedPreferenceChangeListener(changeListener);
		super.R();
	}
}
