package ru.telvevan.androidclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

public final class FormattingEditTextPreference extends EditTextPreference {

	private final PreferenceChangeListener changeListener = new PreferenceChangeListener();

	/**
	 * Calls notifyChanged() only for changes to this preference's own key.
	 */
	private final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
			if(s.equals(FormattingEditTextPreference.this.getKey())) {
				notifyChanged();
			}
		}
	}

	public FormattingEditTextPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence getSummary() {
		// The summary from super.getSummary() is used as a format string with super.getText() as its argument. A
		// stray '%' in it would throw.
		return String.format(super.getSummary().toString(), super.getText());
	}

	@Override
	public void onAttached() {
		super.onAttached();
		getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
	}

	@Override
	public void onDetached() {
		// Removes the listener registered in onAttached, so each registration is undone.
		getSharedPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
		super.onDetached();
	}
}
