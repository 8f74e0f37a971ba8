/*
 * Binds a Playlist's tracks to RecyclerView rows, using a row layout the caller picks, and fills
 * each row's title and description. The current track's row is marked as activated. Clicks and
 * context-menu requests on a row become adapter positions, which go to the two callback
 * interfaces; either callback may be null. setPlaylist swaps the data and redraws every row, and a
 * null playlist gives an empty list.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Lists a playlist's tracks with the screen's row layout. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/**
	 * The owner fills a long-pressed row's menu here; it receives the adapter position, which is
	 * also the track's index in the playlist.
	 */
	public interface ContextMenuCreator {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView descriptionView;

		ViewHolder(View view) {
			super(view);
			// findViewById returns null when the row layout lacks an id, and onBindViewHolder
			// checks each view, so a layout may leave either text out.
			titleView = (TextView) view.findViewById(R.id.row_title);
			descriptionView = (TextView) view.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ContextMenuCreator menuCreator;
	private final ItemClickListener clickListener;
	private final int rowLayoutRes;
	/**
	 * Not final because setPlaylist replaces it; may be null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ContextMenuCreator menuCreator, ItemClickListener clickListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.menuCreator = menuCreator;
		this.clickListener = clickListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// A null playlist or an out-of-range position gives null, which onBindViewHolder shows as
		// empty text.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are attached once per holder, not on each bind, and they read the holder's
		// position when the event fires, so a recycled row reports the track it shows now.
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int position = holder.getAdapterPosition();
				// NO_POSITION comes back while a row is being removed or before the layout catches
				// up with new data; such clicks are dropped.
				if (clickListener != null && position != RecyclerView.NO_POSITION) {
					clickListener.onItemClick(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				final int position = holder.getAdapterPosition();
				if (menuCreator != null && position != RecyclerView.NO_POSITION) {
					menuCreator.onCreateItemContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final AudioItem item = getItem(position);
		if (holder.titleView != null) {
			holder.titleView.setText(item != null ? item.title : "");
		}
		if (holder.descriptionView != null) {
			holder.descriptionView.setText(item != null ? item.description : "");
		}
		// The current track's row is marked
		holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
}
