/*
 * Settings screen built from the podcast_prefs resource that keeps the summary of each list
 * preference showing its chosen entry. The summary of the play-mode list is set on each resume,
 * and the change listener registered there updates summaries as values change. getDefaultPlayMode
 * reads the same DEFAULT_PLAY_MODE key so other code can learn the chosen mode.
 */
package com.BrideFen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference defaultPlayModePreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){
			ActionBarHelper.setDisplayOptions(actionBar, true, false);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}
		// Cached because onResume sets this preference's summary every time the screen returns.
		defaultPlayModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onStop(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Needed because the change listener fires only on changes, not for the value already
		// stored.
		defaultPlayModePreference.setSummary(defaultPlayModePreference.getEntry().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPreferences != null){
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Set the summary of the selected option
		Preference preference = findPreference(key);
		// Only list preferences get their summary updated; changes to other keys are ignored here.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}
	
	public static PlayerType getDefaultPlayMode(Context context){
		//Return STREAM by default
		PlayerType playType = PlayerType.STREAM;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null){
			// The stored value must be the exact name of a PlayerType constant, because valueOf
			// throws IllegalArgumentException for any other string; a missing key falls back to
			// STREAM.
			final String playMode = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			playType = PlayerType.valueOf(playMode);
		}
		
		return playType;
	}

}
