/*
 * Shows the songs of one stored playlist whose id arrives in the "playlistId" intent extra.
 * onCreate reads the id, builds the list with a SongListAdapter, then loads the playlist and its
 * items from RealmRepository into that adapter. The adapter asks for a reload through its refresh
 * listener, which runs refreshPlaylist again.
 */
package com.sylator.khmersongpro.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.adapter.SongListAdapter;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.models.Playlist;

public class PlaylistItemActivity extends PlayerActivity {
    private Context context;
    private PlaylistItemActivity activity;
    private LayoutInflater inflater;
    private View rootView;
    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private SongListAdapter adapter;
    private int defaultColor = 0x00FFFFFF;
    private String playlistId = "";
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private ImageView headerImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        activity = this;

        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(context);
        // This inflates a separate, detached copy of the layout that is handed to the adapter; the
        // views shown on screen come from setContentView on the next line.
        rootView = inflater.inflate(R.layout.activity_playlistitem, null);
        setContentView(R.layout.activity_playlistitem);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        headerImage = (ImageView) findViewById(R.id.image_header);

        // The id has to be read before setupRecycler, because setupRecycler ends by calling
        // refreshPlaylist, which uses it.
        loadPlaylistId();
        setupRecycler(rootView);
        setupActivity();
    }

    private void loadPlaylistId() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            playlistId = extras.getString("playlistId");
        }
    }

    private void setupRecycler(View view) {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_playlistitem);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new SongListAdapter(context, rootView, SongListAdapter.AdapterType.AdapterTypePlaylistitem, adapterListener);

        recyclerView.setAdapter(adapter);
        refreshPlaylist();
    }

    /**
     * With an empty id nothing is loaded and the list stays empty. Otherwise the adapter's
     * playlist and items are replaced, the whole list is redrawn and the screen title is set to
     * the playlist's name.
     */
    public void refreshPlaylist() {
        if (playlistId.length() > 0) {
            Playlist playlist = RealmRepository.getPlaylistById(playlistId);
            adapter.playlist = playlist;
            adapter.playlistItems = RealmRepository.getPlaylistItems(playlistId);
            adapter.notifyDataSetChanged();
            this.setTitle(playlist.getName());
        }
    }

    /**
     * Field initializers run when the activity object is constructed, so this listener already
     * exists when onCreate passes it to the adapter, even though it is declared further down.
     */
    private SongListAdapter.OnRefreshListener adapterListener = new SongListAdapter.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshPlaylist();
        }
    };

}
