/*
 * Shows the songs of one album or one artist, chosen by the intent extras "id" and "tagfor", under
 * a collapsing header with that item's title and image. onCreate reads the extras before it builds
 * the list, because building the list immediately calls loadByTag, which depends on both values.
 * The shared PlaylistLoader instance delivers the songs through a callback that replaces the
 * adapter's list. The header title and image come from RealmRepository, looked up by the same id.
 */
package com.sylator.khmersongpro.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.adapter.SongListAdapter;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.models.Album;
import com.sylator.khmersongpro.models.Artist;
import com.sylator.khmersongpro.models.Song;

import java.util.List;

public class AlbumAndArtisDetailsActivity extends PlayerActivity {

    private Context context;
    private AlbumAndArtisDetailsActivity activity;
    private LayoutInflater inflater;
    private RecyclerView albumRecycler;
    private SongListAdapter adapter;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView headerImage;
    private View rootView;


    private int whiteColor = 0x00FFFFFF;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Both default to -1 so that a launch without extras loads nothing: an enum ordinal is never
     * negative, so -1 matches no PlayScope in loadByTag.
     */
    private int itemId = -1;
    private long tagFor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        activity = this;

        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(context);
        final View mainView = inflater.inflate(R.layout.activity_albumandartisdetails, null);
        setContentView(R.layout.activity_albumandartisdetails);
        rootView = mainView;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);
        collapsingToolbar.setTitle("");
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.md_text_white));
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.md_text_white));

        headerImage = (ImageView) findViewById(R.id.image_header);

        readExtras();
        initRecycler(mainView);
        setupActivity();
    }

    private void readExtras(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when the key is absent, so a bundle without "id" asks the
            // loader for item 0.
            itemId = extras.getInt("id");
            // AlbumByProduction stores this value with putLong, so it must be read with getLong
            // for the two to match.
            tagFor = extras.getLong("tagfor");
        }

    }

    private void initRecycler(View view){
        albumRecycler = (RecyclerView) findViewById(R.id.recycler_album_detail);
        albumRecycler.setHasFixedSize(true);
        albumRecycler.setLayoutManager(new LinearLayoutManager(context));
        // The listener field is initialised at construction, before onCreate runs, so it is
        // already set when it is handed to the adapter here.
        adapter = new SongListAdapter(context, rootView, SongListAdapter.AdapterType.AdapterTypeSong, listener);
        albumRecycler.setAdapter(adapter);

        loadByTag();
    }

    public void loadByTag(){
        // The long tagFor is compared with the int ordinal after widening. For example, an album
        // row sends PlayScope.Album.ordinal() and lands in loadAlbum. Any other value leaves the
        // list and header empty.
        if (tagFor== PlaylistLoader.PlayScope.Album.ordinal()){
            loadAlbum();
        }else if(tagFor==PlaylistLoader.PlayScope.Artis.ordinal()){
            loadArtist();
        }
    }

    public void loadAlbum(){
        PlaylistLoader playlistLoader = PlaylistLoader.getInstance();
        // The callback is registered before the load call, so a result delivered at any point
        // after that call reaches this adapter.
        playlistLoader.setSongsCallback(new PlaylistLoader.SongsCallback() {
            @Override
            public void onSongsLoaded(List<Song> songs) {
                // The whole list is swapped and every row is redrawn. No per-item change is
                // computed.
                adapter.songs = songs;
                adapter.notifyDataSetChanged();
            }
        });

        playlistLoader.loadSongsByAlbum(itemId);

        // If no album has this id, the title keeps the empty string set in onCreate and the header
        // image is left unchanged.
        Album album = RealmRepository.getAlbumById(itemId);
        if (album != null){
            collapsingToolbar.setTitle(album.getTitle());

            // Picasso shows the default art until the cover URL finishes loading.
            Picasso.with(context)
                    .load(album.getCoverUrl())
                    .placeholder(R.drawable.bg_default_album_art)
                    .into(headerImage);
        }
    }

    public void loadArtist(){
        PlaylistLoader playlistLoader = PlaylistLoader.getInstance();
        // Mirrors loadAlbum, but loads by artist and uses the artist's name and image for the
        // header.
        playlistLoader.setSongsCallback(new PlaylistLoader.SongsCallback() {
            @Override
            public void onSongsLoaded(List<Song> songs) {
                adapter.songs = songs;
                adapter.notifyDataSetChanged();
            }
        });

        playlistLoader.loadSongsByArtist(itemId);

        Artist artist = RealmRepository.getArtistById(itemId);
        if (artist != null){
            collapsingToolbar.setTitle(artist.getName());

            Picasso.with(context)
                    .load(artist.getImageUrl())
                    .placeholder(R.drawable.bg_default_album_art)
                    .into(headerImage);
        }
    }

    /**
     * The refresh hook passed to the song adapter has an empty body, so refresh requests from the
     * list do nothing on this screen.
     */
    private SongListAdapter.OnRefreshListener listener = new SongListAdapter.OnRefreshListener() {
        @Override
        public void onRefresh() {

        }
    };
}
