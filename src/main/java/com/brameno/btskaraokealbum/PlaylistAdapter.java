/*
 * Binds a Playlist to a RecyclerView. The item count and each row's title come from the playlist,
 * and the playlist's current index decides which row is marked. A null playlist gives a count of
 * 0, so no row is bound. setPlaylist swaps the data and redraws every row. Each RowHolder sets
 * itself as the click and context-menu listener of its row, and passes each event on with the
 * row's adapter position to the listeners given at construction.
 */
package com.brameno.btskaraokealbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap plays the row
 * through ItemClickListener; a long press opens its context menu through ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/** Background of the current row. */
	private static final int CURRENT_ROW_COLOR = 0x401a237e;

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * May be null. getItem and getItemCount check for it, and onBindViewHolder relies on the count
	 * being 0 in that case.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, because both the titles and the current-row marker can differ in the
		// new playlist.
		notifyDataSetChanged();
	}

	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		// A null item shows a blank title rather than the previous track's title.
		holder.title.setText(item != null ? item.title : "");
		boolean current = playlist.isCurrentIndex(position);
		// Selection and background are set on every bind, in both cases, because holders are
		// recycled; otherwise a reused row would keep an earlier row's highlight.
		holder.itemView.setSelected(current);
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		RowHolder(View row)
		{
			super(row);
			// The row layout passed to the constructor must contain a TextView with id title.
			title = (TextView) row.findViewById(R.id.title);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is read when the tap happens, not when the row was bound, so it stays
			// right after items move. It can be RecyclerView.NO_POSITION while the row is being
			// removed.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
