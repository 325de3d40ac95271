/*
 * Shows a Playlist in a RecyclerView. Each row holder gets the track's title and description, and
 * only the row at the playlist's current index also shows the player state's name. Taps and long
 * presses go out through the two listener interfaces with the row's position, so the owner acts on
 * that index. The adapter keeps no copy of the tracks and reads the playlist on every bind, so
 * when the shown playlist object changes the owner calls setPlaylist, which rebinds every row.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: title and description, and on the current track the player
 * state. A tap plays the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int index);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	/**
	 * This may be null until setPlaylist is called; getItemCount then reports no rows, so
	 * onBindViewHolder never reads it.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
		OnTrackMenuListener menuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(this.inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, final int position)
	{
		AudioItem item = this.playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Holders are recycled, so the state view is set on both branches. Otherwise a holder last
		// used for the current track would keep showing its state on another row.
		if (position == this.playlist.currentIndex())
		{
			holder.state.setText(this.playlist.playerState.name());
			holder.state.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.state.setVisibility(View.GONE);
		}
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickListener.onTrackClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuListener.onCreateTrackMenu(menu, position);
			}
		});
	}

	@Override
	public int getItemCount()
	{
		return this.playlist != null ? this.playlist.size() : 0;
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView state;

		TrackHolder(View itemView)
		{
			super(itemView);
			this.title = (TextView) itemView.findViewById(R.id.row_title);
			this.description = (TextView) itemView.findViewById(R.id.row_description);
			this.state = (TextView) itemView.findViewById(R.id.row_state);
		}
	}
}
