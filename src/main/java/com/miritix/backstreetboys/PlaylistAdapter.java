/*
 * Every bind reads the Playlist afresh, so setPlaylist only swaps the reference and lets
 * notifyDataSetChanged redraw all rows. RowHolder finds a row's three text views once, when the
 * row is inflated. It then routes the row's taps and long presses back to the adapter's two
 * listeners as positions. No playlist at all shows as an empty list.
 */
package com.miritix.backstreetboys;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each from the given row layout: the title, the description,
 * and for the current track its playback state, the row marked as activated. A tap plays the row's
 * track through the click listener; a long press opens its context menu through the menu
 * listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  public interface OnContextMenuListener {
    void onCreateContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final OnContextMenuListener menuListener;
  private final int rowLayout;
  private final String[] stateNames;
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                         OnContextMenuListener menuListener, Playlist playlist, int rowLayout) {
    inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
    // Read once here; onBindViewHolder picks an entry by the playback state's ordinal, so the
    // array needs one entry per state, in the enum's order.
    stateNames = context.getResources().getStringArray(R.array.playback_states);
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * Null when no playlist is set; otherwise the position goes straight to Playlist.getItem.
   */
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Passing the parent lets the layout's params apply, while false leaves adding the row to the
    // RecyclerView.
    return new RowHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // Only the row at currentIndex is activated and shows its state; every other row hides the
    // state with GONE, so it takes no space.
    boolean current = position == playlist.currentIndex();
    holder.itemView.setActivated(current);
    holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    // The text is set on hidden rows too, so a row that becomes current later only needs the
    // visibility change; e.g. the third state constant shows stateNames[2].
    holder.state.setText(stateNames[playlist.playbackState.ordinal()]);
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final TextView state;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.title);
      description = (TextView) row.findViewById(R.id.description);
      state = (TextView) row.findViewById(R.id.state);
      // The holder itself listens, so each event reports the row's adapter position at the time of
      // the event, not the position it was bound at.
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      menuListener.onCreateContextMenu(menu, getAdapterPosition());
    }
  }
}
