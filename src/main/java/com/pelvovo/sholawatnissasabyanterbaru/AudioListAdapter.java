/*
 * Binds a playlist's tracks to list rows for a RecyclerView. Rows are inflated from the layout the
 * screen gives, and taps and long presses are passed on as adapter positions. On each bind the
 * adapter reads the playlist's current index and the player state stored on it, which
 * AudioService.setState updates for the list it plays. Rows therefore change only when they are
 * bound again, for example after setPlaylist.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list. Each row shows its track's title, the current row is marked
 * with the player's state, a tap goes to the click listener and a long press opens the screen's
 * context menu for the row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * The layout must hold views with the ids row_title and row_state, which RowHolder looks up.
	 */
	private final int rowLayoutId;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutId)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		// Keeps the list by reference and rebinds every row, since the count and the current row
		// may both differ.
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null outside the list or without one. */
	@Override
	public AudioItem getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is read at tap time, not captured here, because the holder is
				// reused for other rows.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// A missing or empty title falls back to the track's URI, as the service's now-playing
		// text does.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		boolean current = playlist.isCurrentIndex(position);
		// Both branches set activation and visibility, since a recycled holder keeps the values of
		// its previous row.
		holder.itemView.setActivated(current);
		if (current)
		{
			holder.state.setImageResource(getStateIcon(playlist.playerState));
			holder.state.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the icon's space, so the title does not shift between rows.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	private static int getStateIcon(AudioService.PlayerState state)
	{
		switch (state)
		{
			case Paused:
				return R.drawable.ic_pause_black_24dp;
			case Stopped:
				return R.drawable.ic_stop_black_24dp;
			// Preparing and Playing both show the play arrow.
			default:
				return R.drawable.ic_play_arrow_black_24dp;
		}
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final ImageView state;

		RowHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			state = itemView.findViewById(R.id.row_state);
		}
	}
}
