/*
 * Builds the recent-songs tab. newInstance stores the context in a static field shared by every
 * instance. onCreateView inflates the list, fills a song-type SongListAdapter once with
 * RealmRepository.getLatestSongs(), and attaches the adapter. The list is read only when the view
 * is created, so songs added later appear only after the view is recreated.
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
import com.sylator.khmersongpro.database.RealmRepository;

/**
 * Lists the most recently added songs.
 */
public class RecentFragment extends Fragment {
    private static Context context;

    /**
     * Like its sibling tabs, the context is kept in a static field; position is not used.
     */
    public static RecentFragment newInstance(int position, Context mContext) {
        RecentFragment fragment = new RecentFragment();
        context = mContext;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragmentchild_recent, null);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_recent);
        // The layout manager uses the static context from the most recent newInstance call, not
        // this fragment's own activity.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        SongListAdapter adapter = new SongListAdapter(getActivity(), rootView, SongListAdapter.AdapterType.AdapterTypeSong, null);
        adapter.songs.addAll(RealmRepository.getLatestSongs());
        recyclerView.setAdapter(adapter);
        return rootView;
    }
}
