package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: screen-base helper).

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

/** Lists a playlist's tracks with the screen's row layout. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ContextMenuCreator {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View view) { super(view); }
	}

	public PlaylistAdapter(Context context, ContextMenuCreator menuCreator, ItemClickListener clickListener, Playlist playlist, int rowLayoutRes) { }

	public void setPlaylist(Playlist playlist) { }

	public AudioItem getItem(int position) { return null; }

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
	@Override public void onBindViewHolder(ViewHolder holder, int position) { }
	@Override public int getItemCount() { return 0; }
}
