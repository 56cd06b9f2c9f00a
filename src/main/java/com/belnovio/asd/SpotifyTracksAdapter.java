package com.belnovio.asd;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.belnovio.myjavalibrary.MyAndroidUtils;

import java.util.ArrayList;
import java.util.List;

import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Track;

/**
 * Holds the activity's track list by reference; the activity changes that list and then calls
 * notifyDataSetChanged.
 */
class SpotifyTracksAdapter extends BaseAdapter implements SectionIndexer {
	private LayoutInflater mInflater;
	private int[] mLayouts;
	private int[] mIds;
	private ArrayList<Track> mAllTracks;
	/**
	 * 26 letters plus '#', which covers names not starting with an ASCII letter; 27 sections in
	 * all.
	 */
	private static final String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

	public SpotifyTracksAdapter(Context context, int[] itemLayouts,
			int[] itemIDs, ArrayList<Track> allTracks) {
		init(context, itemLayouts, itemIDs, allTracks);
	}

	private void init(Context context, int[] itemLayouts, int[] itemIDs,
			ArrayList<Track> allTracks) {
		mInflater = LayoutInflater.from(context);
		mIds = itemIDs;
		mLayouts = itemLayouts;
		mAllTracks = allTracks;
	}

	/**
	 * The number of items in the list is the number of tracks.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return mAllTracks.size();
	}

	/**
	 * Returns the track at the given position.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Track getItem(int position) {
		return mAllTracks.get(position);
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is re-sorted, de-duplicated or
		// swapped.
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Inflate a new row and store a reference to the two-line list item
		// we want to bind data to.
		convertView = mInflater.inflate(mLayouts[0], null);
		holder = new ViewHolder();
		holder.view = (TwoLineListItem) convertView.findViewById(mIds[0]);
		convertView.setTag(holder);

		// manually set the text view style, size, etc.
		TextView textView1 = holder.view.getText1();
		textView1.setEllipsize(TextUtils.TruncateAt.END);
		textView1.setHorizontallyScrolling(false);
		textView1.setSingleLine();
		TextView textView2 = holder.view.getText2();
		textView2.setEllipsize(TextUtils.TruncateAt.END);
		textView2.setHorizontallyScrolling(false);
		textView2.setSingleLine();

		View v = holder.view;
		Context context = v.getContext();
		textView1
				.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		float textSize = textView1.getTextSize() + textView2.getTextSize();
		ViewGroup.LayoutParams params = v.getLayoutParams();
		// Row height is 1.9 times the two text sizes added together, e.g. 18 px + 14 px = 32 px
		// gives 60 px after truncation.
		params.height = (int) (textSize * 1.9);
		v.setLayoutParams(params);

		try {
			Track item = mAllTracks.get(position);
			textView1.setText(item.name);

			String albumName = null;
			if (item.album != null)
				albumName = item.album.name;
			String artistName = null;
			List<ArtistSimple> arrayOfArtists = item.artists;
			if (arrayOfArtists != null && arrayOfArtists.size() != 0) {
				ArtistSimple artist = arrayOfArtists.get(0);
				if (artist != null)
					artistName = artist.name;
			}

			// The second line is filled only for tracks (type null or "track") that have both
			// artist and album; otherwise it keeps its inflated text.
			if (item.type == null || (item.type != null && item.type.equals("track"))) {
				if (artistName != null && albumName != null)
					textView2.setText(String.format("%s - %s", artistName,
							albumName));
			}
		} catch (Exception e) {
			e.printStackTrace();
			textView1.setText("Unknown track name!");
		}
		return convertView;
	}

	/**
	 * Holds the row's two-line list item.
	 */
	private static class ViewHolder {
		TwoLineListItem view;
	}

	public void setDataSource(ArrayList<Track> datasource) {
		mAllTracks = datasource;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the first track whose upper-cased initial matches the section letter; '#' jumps
		// to the last row. A name that throws counts as 'A'. With no such track, the last row whose
		// initial comes before the section letter is returned. This assumes non-letter names sort
		// last, as the activity's sort does.
		int pos = 0;
		for (int i = 0; i < mAllTracks.size(); ++i) {
			Track item = mAllTracks.get(i);
			char c = 'A';
			try {
				c = item.name.charAt(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			c = Character.toUpperCase(c);
			if (MyAndroidUtils.isAsciiAlpha(c) == false)
				c = '#';
			if (c == mSections.charAt(section)) {
				// last is #
				if (c == '#')
					pos = getCount() - 1;
				else
					pos = i;
				break;
			} else if (mSections.indexOf(c) < section)
				pos = i;
		}
		return pos;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		// One single-character string per section, in mSections order, so index i matches
		// getPositionForSection(i).
		String[] arr = new String[26 + 1];
		for (int i = 0; i < 26 + 1; ++i)
			arr[i] = "" + mSections.charAt(i);
		return arr;
	}

} // end class
