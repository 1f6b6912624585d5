/*
 * Binds a track list to recycled grid cells: setTracks swaps the list and redraws every cell,
 * listeners are attached once per created cell, and each bind stores the cell's track in its tag
 * for them.
 */
package com.prinemex.kehlani;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The players' grid of tracks: one cell a track, a TextView showing its title. Each cell's tag is its
 * AudioItem, for the tap and long press listeners the player hands in.
 */
final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View view) {
            super(view);
        }
    }

    private final View.OnClickListener onClick;
    private final View.OnLongClickListener onLongClick;
    /**
     * Starts empty, so the grid shows no cells until setTracks is called.
     */
    private List<AudioItem> tracks = new ArrayList<>();

    TrackAdapter(View.OnClickListener onClick, View.OnLongClickListener onLongClick) {
        this.onClick = onClick;
        this.onLongClick = onLongClick;
    }

    /**
     * The list is kept by reference, not copied, so later changes to it appear only after another
     * notify.
     */
    void setTracks(List<AudioItem> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    @Override public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the cell itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false);
        view.setOnClickListener(onClick);
        view.setOnLongClickListener(onLongClick);
        return new TrackHolder(view);
    }

    @Override public void onBindViewHolder(TrackHolder holder, int position) {
        // Reset on each bind, since a recycled cell shows a different track.
        holder.itemView.setTag(tracks.get(position));
        ((TextView) holder.itemView).setText(tracks.get(position).title);
    }

    @Override public int getItemCount() {
        return tracks.size();
    }
}
