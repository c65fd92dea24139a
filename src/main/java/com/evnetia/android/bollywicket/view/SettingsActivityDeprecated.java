/*
 * Builds the stream settings screen in code for a PreferenceActivity, and lends the builder and
 * the layout choice to SettingsActivity. createPreferenceScreen makes one video category holding
 * two ListPreferences that share a single key. A shared change listener copies each new value into
 * the other list.
 */
package com.evnetia.android.bollywicket.view;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.compilation.CompilationFlags;
import com.evnetia.android.bollywicket.util.PrefUtils;

/**
 * Stream settings below API level 11. The screen is built in code, as there is no preferences
 * XML.
 */
public class SettingsActivityDeprecated extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_settings);
		// The custom layout replaces PreferenceActivity's default one, and the screen set next is
		// drawn into its android:id/list.
		setContentView(getLayoutId());
		setPreferenceScreen(createPreferenceScreen(getPreferenceManager(), this));
	}

	static int getLayoutId() {
		// A CompilationFlags build flag picks between two layouts, and SettingsActivity's fragment
		// uses the same choice.
		return CompilationFlags.isMicromaxBuild ? R.layout.settings_micromax : R.layout.settings;
	}

	/**
	 * Both lists write PrefUtils.PREF_PROFILE_SELECTION, the one value the players read: a
	 * profile (1 auto .. 4 low) or a maximum bitrate in kbps.
	 */
	static PreferenceScreen createPreferenceScreen(PreferenceManager preferenceManager, Context context) {
		PreferenceScreen screen = preferenceManager.createPreferenceScreen(context);
		PreferenceCategory videoCategory = new PreferenceCategory(context);
		videoCategory.setTitle(R.string.label_video_setting);
		screen.addPreference(videoCategory);

		final ListPreference profileList = createListPreference(context,
				R.string.label_pref_profile_selection, R.array.profileSelection, R.array.profileSelectionValues);
		profileList.setSummary(R.string.label_pref_profile_selection_summary);
		final ListPreference maxBitrateList = createListPreference(context,
				R.string.label_pref_max_bitrate_selection, R.array.profileMaxBitrateSelection,
				R.array.profileMaxBitrateSelectionValues);
		videoCategory.addPreference(profileList);
		videoCategory.addPreference(maxBitrateList);

		// The other list takes the new value too, so it no longer shows an entry as chosen.
		Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				(preference == profileList ? maxBitrateList : profileList).setValue((String) newValue);
				return true;
			}
		};
		profileList.setOnPreferenceChangeListener(changeListener);
		maxBitrateList.setOnPreferenceChangeListener(changeListener);
		return screen;
	}

	/**
	 * Every list made here gets PrefUtils.PREF_PROFILE_SELECTION as its key, so the list changed
	 * last decides the stored value. Entries and values come from parallel array resources.
	 */
	private static ListPreference createListPreference(Context context, int titleId, int entriesId, int valuesId) {
		ListPreference listPreference = new ListPreference(context);
		listPreference.setKey(PrefUtils.PREF_PROFILE_SELECTION);
		listPreference.setTitle(titleId);
		listPreference.setDialogTitle(titleId);
		listPreference.setEntries(entriesId);
		listPreference.setEntryValues(valuesId);
		return listPreference;
	}
}
