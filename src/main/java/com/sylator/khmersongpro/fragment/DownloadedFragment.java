/*
 * Lists downloaded songs read from RealmRepository, with a search box that re-queries the
 * repository on every keystroke. onCreateView builds the list and adapter, does a first load, then
 * registers the fragment with the PlaybackState observable; onDestroy unregisters it. Loading and
 * filtering both work by pointing the adapter's public downloads field at a new list and redrawing
 * everything. The list is reloaded when the adapter asks for a refresh and when the observable
 * reports changed data.
 */
package com.sylator.khmersongpro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.adapter.SongListAdapter;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.models.Download;
import com.sylator.khmersongpro.observablelib.LoadingListener;
import com.sylator.khmersongpro.observablelib.ObservableListener;

import java.util.ArrayList;
import java.util.List;

public class DownloadedFragment extends Fragment implements LoadingListener {
    /**
     * Shared by every instance because it is static; newInstance sets it, and it feeds the list's
     * LinearLayoutManager.
     */
    private static Context context;
    private RecyclerView recyclerView;
    private SongListAdapter adapter;

    private List<Download> songs = new ArrayList<>();

    private View emptyView;


    private ObservableListener observable;
    private EditText searchEdit;
    /**
     * Holds whichever list was last handed to the adapter, either all downloads or a search
     * result.
     */
    private List<Download> searchResults = new ArrayList<>();
    private List<Download> cachedSongs = new ArrayList<>();


    public static DownloadedFragment newInstance(int position, Context mContext) {
        DownloadedFragment fragment = new DownloadedFragment();
        context = mContext;
        return fragment;
    }

    /**
     * The adapter calls this to ask the fragment to reload downloads from the database.
     */
    private SongListAdapter.OnRefreshListener adapterListener = new SongListAdapter.OnRefreshListener() {
        @Override
        public void onRefresh() {
           loadSongs();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragmentchild_downloaded, null);
        setupViews(rootView);
        // Must run after setupViews, because loadSongs writes to the adapter that setupViews
        // creates.
        loadSongs();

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
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_allSongs);
        // Declares that the list's own size does not depend on its contents, which lets
        // RecyclerView skip a full relayout when the data changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new SongListAdapter(getActivity(), emptyView, SongListAdapter.AdapterType.AdapterTypeDownload, adapterListener);
        recyclerView.setAdapter(adapter);

        searchEdit = (EditText) rootView.findViewById(R.id.edtSearch);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on each character typed or deleted, so every keystroke runs one repository
                // query.
                filterSongs(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    private void filterSongs(String query) {
        // If the query throws, the trace is printed and the adapter keeps showing its previous
        // list.
        try {
            searchResults = RealmRepository.searchDownloads(query);
            adapter.downloads = searchResults;
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSongs() {
        try {

            // Fetches every download regardless of the text currently in the search box.
            searchResults = RealmRepository.getDownloads();
            adapter.downloads = searchResults;
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike filterSongs, a load failure is also reported to Crashlytics.
            Crashlytics.logException(e);
        }

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {


    }

    @Override
    public void onDataChanged() {
        Log.d("ChildFragmentDownloaded", "update: DownloadFrag");
        // Posting to the main looper makes the reload and notifyDataSetChanged run on the UI
        // thread, whatever thread the observable notifies from.
        Handler mainHandler = new Handler(getContext().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        };
        mainHandler.post(myRunnable);

    }

}
