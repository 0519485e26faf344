package com.BrideFen;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** A list's rows: each track's title and description, the current track's title marked. */
public class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int rowLayout;
    private final int currentColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.currentColor = context.getResources().getColor(R.color.current_track);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = inflater.inflate(rowLayout, parent, false);
        }
        AudioItem item = getItem(position);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        TextView description = (TextView) row.findViewById(android.R.id.text2);
        title.setText(item.getTitle());
        description.setText(item.getDescription());
        boolean current = playlist.isCurrentIndex(position);
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            title.setTextColor(currentColor);
        } else {
            title.setTextColor(description.getTextColors());
        }
        return row;
    }
}
