/*
 * Shows the stream settings in a PreferenceFragment. The activity places SettingsFragment into its
 * content view, and the fragment takes both its preference screen and its layout from
 * SettingsActivityDeprecated, so both activities show the same controls and write the same
 * preference.
 */
package com.evnetia.android.bollywicket.view;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnetia.android.bollywicket.R;

/**
 * Stream settings from API level 11: the same screen as SettingsActivityDeprecated, shown in a
 * PreferenceFragment.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_settings);
		// Only on a fresh start: after recreation the FragmentManager restores the fragment
		// itself, and adding another here would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setPreferenceScreen(SettingsActivityDeprecated.createPreferenceScreen(
					getPreferenceManager(), getActivity()));
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The layout holds the ListView with id android:id/list that PreferenceFragment fills.
			return inflater.inflate(SettingsActivityDeprecated.getLayoutId(), container, false);
		}
	}
}
