/*
 * Shows each AudioItem of the caller's list as a one-line text row with its title. A tap calls the
 * screen's play with that item, and a long press calls its showTrackInfo. The adapter keeps the
 * list reference it was given, so the row count and the bound items follow whatever that list
 * holds when the RecyclerView asks.
 */
package com.nordeto.draketopofsong;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the titles of a playlist's tracks: a tap plays a track, a long press shows its info.
 */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Holder> {

    static final class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    private final AudioScreen screen;
    private final List<AudioItem> tracks;

    TrackListAdapter(AudioScreen screen, List<AudioItem> tracks) {
        this.screen = screen;
        this.tracks = tracks;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_1 has a TextView as its root, which is why onBindViewHolder can cast
        // itemView straight to TextView.
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = tracks.get(position);
        ((TextView) holder.itemView).setText(item.title);
        // Both listeners are set again on every bind, so a recycled row always acts on the item
        // bound to it now and not on an earlier one.
        holder.itemView.setOnClickListener(view -> screen.play(item));
        holder.itemView.setOnLongClickListener(view -> {
            screen.showTrackInfo(item);
            // Returning true consumes the long press, so the click listener does not also fire and
            // start playback.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }
}
