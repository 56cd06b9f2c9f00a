/*
 * Edits streaming options in a dialog, applying each click at once. A click changes the shared
 * player model or static fields of the application and tracks activity, then saves the bitrate
 * ordinal, enable flag and search bit mask to the default shared preferences. onBindDialogView
 * restores the radio buttons, checkboxes and the logout button's enabled state from those
 * preferences and the model. There is no negative button, and every change is saved as it is
 * clicked.
 */
package com.belnovio.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.belnovio.asd.AmazingApplication;
import com.belnovio.asd.R;
import com.belnovio.asd.SpotifyTracksActivity;
import com.belnovio.spotify.SpotifyPlayerModel;
import com.spotify.sdk.android.player.PlaybackBitrate;

public class SpotifyDialogPreference extends DialogPreference
{
	public static final String	SpotifyDialogPreferenceDialogPreference_KEY = "SpotifyDialogPreferenceDialogPreferenceKey";

	private final SpotifyPlayerModel  m_spotifyPlayerModel;
	private final SharedPreferences m_prefs;

	private CheckBox checkboxEnable;
	private Button buttonLogout;
	private RadioButton radioButtonQualityLow;
	private RadioButton radioButtonQualityNormal;
	private RadioButton radioButtonQualityHigh;
	private CheckBox checkboxTitle;
	private CheckBox checkboxArtist;
	private CheckBox checkboxAlbum;

	public SpotifyDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setPersistent(false);

		m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The player model comes from the application object, so changes here affect the same
		// instance the rest of the app uses.
		m_spotifyPlayerModel =  ((AmazingApplication)AmazingApplication.getContext()).m_spotifyPlayerModel;
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// All three values are rewritten after every click, whichever view was clicked, so the
			// stored settings follow the current model and static fields.
			SharedPreferences.Editor editor = m_prefs.edit();

			if (v == buttonLogout)
			{
				m_spotifyPlayerModel.Logout();
			}
			else if (v == checkboxEnable)
			{
				// Updates the app-wide static flag, which is then saved under spotifySupportKey
				// below.
				AmazingApplication.bSpotifyEnabled = ((CheckBox) v).isChecked();
			}
			else if (v == checkboxTitle)
			{
				if (((CheckBox) v).isChecked())
				{
					// searchType is a bit mask: OR sets this checkbox's bit, and AND with its
					// complement clears it, leaving other bits untouched. For example, a mask of 6
					// with a bit of 1 becomes 7 when checked and 6 again when unchecked.
					SpotifyTracksActivity.searchType |= SpotifyTracksActivity.SearchType.TITLE.value;
				}
				else
				{
					SpotifyTracksActivity.searchType &= ~SpotifyTracksActivity.SearchType.TITLE.value;
				}
			}
			else if (v == checkboxAlbum)
			{
				if (((CheckBox) v).isChecked())
				{
					SpotifyTracksActivity.searchType |= SpotifyTracksActivity.SearchType.ALBUM.value;
				}
				else
				{
					SpotifyTracksActivity.searchType &= ~SpotifyTracksActivity.SearchType.ALBUM.value;
				}
			}
			else if (v == checkboxArtist)
			{
				if (((CheckBox) v).isChecked())
				{
					SpotifyTracksActivity.searchType |= SpotifyTracksActivity.SearchType.ARTIST.value;
				}
				else
				{
					SpotifyTracksActivity.searchType &= ~SpotifyTracksActivity.SearchType.ARTIST.value;
				}
			}
			else if (v == radioButtonQualityLow)
			{
				m_spotifyPlayerModel.SetPlaybackBitrate(PlaybackBitrate.BITRATE_LOW);
			}
			else if (v == radioButtonQualityNormal)
			{
				m_spotifyPlayerModel.SetPlaybackBitrate(PlaybackBitrate.BITRATE_NORMAL);
			}
			else if (v == radioButtonQualityHigh)
			{
				m_spotifyPlayerModel.SetPlaybackBitrate(PlaybackBitrate.BITRATE_HIGH);
			}

			// The bitrate is stored as the enum ordinal, which onBindDialogView compares with each
			// radio button's ordinal.
			editor.putInt("spotifyBitrate", m_spotifyPlayerModel.GetPlaybackBitrate().ordinal());
			editor.putBoolean("spotifySupportKey", AmazingApplication.bSpotifyEnabled);
			editor.putInt("spotifySearchSetting", SpotifyTracksActivity.searchType);
			editor.apply();
		}
	};

	@Override
	protected void onBindDialogView(View dialogView)
	{
		super.onBindDialogView(dialogView);

		boolean bEnabled;
		// The stored ordinal, defaulting to 1, picks the checked radio button; if it matches none
		// of the three ordinals, none is checked.
		int spotifyBitrate = m_prefs.getInt("spotifyBitrate", 1);
		int searchSetting;

		radioButtonQualityLow = (RadioButton) dialogView.findViewById(R.id.radio_spt_quality_low);
		radioButtonQualityLow.setOnClickListener(myOnClickListener);
		radioButtonQualityLow.setChecked(spotifyBitrate == PlaybackBitrate.BITRATE_LOW.ordinal());

		radioButtonQualityNormal = (RadioButton) dialogView.findViewById(R.id.radio_spt_quality_medium);
		radioButtonQualityNormal.setOnClickListener(myOnClickListener);
		radioButtonQualityNormal.setChecked(spotifyBitrate == PlaybackBitrate.BITRATE_NORMAL.ordinal());

		radioButtonQualityHigh = (RadioButton) dialogView.findViewById(R.id.radio_spt_quality_high);
		radioButtonQualityHigh.setOnClickListener(myOnClickListener);
		radioButtonQualityHigh.setChecked(spotifyBitrate==PlaybackBitrate.BITRATE_HIGH.ordinal());

		checkboxEnable = (CheckBox) dialogView.findViewById(R.id.checkboxEnableSpotify);
		checkboxEnable.setOnClickListener(myOnClickListener);
		bEnabled = (m_prefs.getBoolean("spotifySupportKey", false));
		checkboxEnable.setChecked(bEnabled);

		buttonLogout= (Button) dialogView.findViewById(R.id.buttonLogout);
		buttonLogout.setOnClickListener(myOnClickListener);
		// Logout is clickable only if the model reports a login when the dialog is bound.
		buttonLogout.setEnabled(m_spotifyPlayerModel.IsLogedIn());

		// With no stored mask, the activity's default mask decides the starting state; each search
		// checkbox is checked when its bit is set.
		searchSetting = m_prefs.getInt("spotifySearchSetting", SpotifyTracksActivity.defaultSearchType);
		checkboxTitle =(CheckBox) dialogView.findViewById(R.id.checkboxTitle);
		checkboxTitle.setOnClickListener(myOnClickListener);
		bEnabled = ((SpotifyTracksActivity.SearchType.TITLE.value & searchSetting) != 0);
		checkboxTitle.setChecked(bEnabled);

		checkboxArtist =(CheckBox) dialogView.findViewById(R.id.checkboxArtist);
		checkboxArtist.setOnClickListener(myOnClickListener);
		bEnabled = ((SpotifyTracksActivity.SearchType.ARTIST.value & searchSetting) != 0);
		checkboxArtist.setChecked(bEnabled);

		checkboxAlbum =(CheckBox) dialogView.findViewById(R.id.checkboxAlbum);
		checkboxAlbum.setOnClickListener(myOnClickListener);
		bEnabled = ((SpotifyTracksActivity.SearchType.ALBUM.value & searchSetting) != 0);
		checkboxAlbum.setChecked(bEnabled);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);

		// disable (hide) negative button (cancel)
		builder.setNegativeButton(null, null);
	}
}
