/*
 * Lists songs matching the text typed into a search field. Every edit re-runs
 * RealmRepository.searchSongs and puts the returned list into a SongListAdapter. onCreate reads
 * the "q" extra, wires up the list and the text watcher, then runs a first search with an empty
 * string.
 */
package com.sylator.khmersongpro.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.adapter.SongListAdapter;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.models.Song;

import java.util.ArrayList;
import java.util.List;

public class SearchSongActivity extends PlayerActivity {
    private Context context;
    private SearchSongActivity activity;
    private LayoutInflater inflater;
    private View rootView;

    private RecyclerView recyclerView;
    private SongListAdapter adapter;
    private int defaultColor = 0x00FFFFFF;
    private String query = "";
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private List<Song> results = new ArrayList<>();
    private EditText searchEditText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        activity = this;

        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.activity_searchsong, null);
        setContentView(R.layout.activity_searchsong);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        readQueryFromIntent();
        setupViews(rootView);

        setupActivity();

        search("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The toolbar's search entry is hidden on this screen; if the menu has no such item,
            // nothing changes, and any exception is printed instead of stopping menu creation.
            MenuItem searchMenuItem = menu.findItem(R.id.menuSearch);
            if (searchMenuItem != null)
                searchMenuItem.setVisible(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the adapter's whole song list with the new results and redraws every row; it runs
     * once for each text change.
     */
    private void search(String query) {
        results = RealmRepository.searchSongs(query);
        adapter.songs = results;
        adapter.notifyDataSetChanged();
    }

    private void readQueryFromIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            query = extras.getString("q");
        }
    }

    private void setupViews(View view) {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_searchsong_detail);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // setupViews must run before the first search in onCreate, because search writes into this
        // adapter.
        adapter = new SongListAdapter(context, rootView, SongListAdapter.AdapterType.AdapterTypeSong, adapterListener);
        recyclerView.setAdapter(adapter);

        searchEditText = (EditText) findViewById(R.id.edtSearch);

        // Only onTextChanged acts. Each edit, including a deletion, searches the full current
        // text, so typing "ab" and then deleting one letter searches "a", "ab" and then "a" again.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    /**
     * Refresh requests from the adapter are ignored here; the results only change when the search
     * text changes.
     */
    private SongListAdapter.OnRefreshListener adapterListener = new SongListAdapter.OnRefreshListener() {
        @Override
        public void onRefresh() {
        }
    };
}
