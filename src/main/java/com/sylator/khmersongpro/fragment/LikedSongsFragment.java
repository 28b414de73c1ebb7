/*
 * Shows the songs of the playlist that PlaylistLoader returns, in a vertical list. onCreateView
 * builds the adapter, starts a load and registers with the PlaybackState observable. onDestroy
 * removes that registration. Each load sets a callback that hands the adapter both the playlist
 * and its songs before redrawing. The load runs again whenever the adapter requests a refresh or
 * the observable reports changed data.
 */
package com.sylator.khmersongpro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.adapter.SongListAdapter;
import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.models.Playlist;
import com.sylator.khmersongpro.models.PlaylistSong;
import com.sylator.khmersongpro.observablelib.LoadingListener;
import com.sylator.khmersongpro.observablelib.ObservableListener;

import java.util.List;

public class LikedSongsFragment extends Fragment implements LoadingListener {
    private static Context context;
    private RecyclerView recyclerView;
    private SongListAdapter adapter;
    /**
     * Keeps the inflated view, but it is assigned only after setupViews has run.
     */
    private View rootView;

    private ObservableListener observable;

    public static LikedSongsFragment newInstance(int position, Context mContext) {
        LikedSongsFragment fragment = new LikedSongsFragment();
        context = mContext;
        return fragment;
    }

    /**
     * The adapter calls this after it changes the playlist so that the songs are fetched again.
     */
    private SongListAdapter.OnRefreshListener adapterListener = new SongListAdapter.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadPlaylistSongs();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragmentchild_likesongs, null);
        setupViews(rootView);
        this.rootView = rootView;

        // load favorites
        loadPlaylistSongs();
        // Registering lets onDataChanged be called when playback state data changes.
        observable = PlaybackState.getInstance().getListener();
        observable.addObserver(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // observable is only assigned in onCreateView, so this relies on that having run first.
        observable.removeObserver(this);
        super.onDestroy();
    }

    private void setupViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_likesongs);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new SongListAdapter(getActivity(), this.rootView, SongListAdapter.AdapterType.AdapterTypePlaylistitem, adapterListener);
        recyclerView.setAdapter(adapter);
    }

    private void loadPlaylistSongs() {
        PlaylistLoader loader = PlaylistLoader.getInstance();
        // A new callback is registered on every load, before the load is started, so the results
        // reach this fragment's adapter.
        PlaylistLoader.setPlaylistSongsCallback(new PlaylistLoader.PlaylistSongsCallback() {
            @Override
            public void onPlaylistSongsLoaded(List<PlaylistSong> results, Playlist currentPlaylist) {
                // The owning playlist is stored alongside its items so the adapter has both when
                // it acts on a row.
                adapter.playlist = currentPlaylist;
                adapter.playlistItems = results;
                adapter.notifyDataSetChanged();
            }
        });

        loader.loadPlaylistSongs();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onDataChanged() {
        // Any playback-state data change triggers a fresh load of the playlist songs.
        loadPlaylistSongs();
    }

}
