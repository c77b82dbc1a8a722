package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private final List<String> calls = new ArrayList<>();

    @Override
    public void onTrackClick(int position) {
        calls.add("click " + position);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        calls.add("menu " + position);
    }

    @Test
    public void rowsShowTheTracksAndPassTapsAndLongPressesOn() {
        Activity activity = Robolectric.setupActivity(StationListActivity.class);
        Playlist playlist = new Playlist.PlaylistBuilder("Radio113593/radio_playlist_0", "Radio").addTracks(new String[] {"a.mp3", "b.mp3"},
                new String[] {"Track A", "Track B"}, new String[] {"First", "Second"}, new String[] {"asset", "asset"}).build();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_radio113593));
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 320, 480);

        View row = recycler.getChildAt(1);
        assertEquals("Track B", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Second", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, recycler.getChildAt(0).findViewById(R.id.current).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.current).getVisibility());

        row.performClick();
        row.performLongClick();
        assertEquals("[click 1, menu 1]", calls.toString());
    }
}
