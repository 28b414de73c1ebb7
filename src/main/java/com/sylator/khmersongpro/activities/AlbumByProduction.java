/*
 * Lists the albums that belong to one production, given by the intent extras, and shows that
 * production's title and image in a collapsing header. AlbumAdapter is an inner class that reads
 * the outer activity's productionId, collapsingToolbar and headerImage. Because its constructor
 * starts loading at once, onCreate must find the views and read the extras before creating it. The
 * albums arrive through a PlaylistLoader callback that replaces the adapter's list. Tapping a row
 * opens AlbumAndArtisDetailsActivity for that album, with the Album play scope.
 */
package com.sylator.khmersongpro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.models.Album;
import com.sylator.khmersongpro.models.Genre;
import com.sylator.khmersongpro.uicomponent.CornerTransform;
import com.sylator.khmersongpro.utility.EventLogger;

import java.util.ArrayList;
import java.util.List;

public class AlbumByProduction extends PlayerActivity {

    private AlbumByProduction activity;
    private LayoutInflater inflater;
    private RecyclerView productionRecycler;
    private AlbumAdapter adapter;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView headerImage;
    private View rootView;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Stays -1 when the activity is started without extras, and that value is what is passed to
     * the loader and the repository lookup.
     */
    private int productionId = -1;
    private long tagFor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        super.onCreate(savedInstanceState);
        // The inflated mainView is not the view installed by setContentView. Every findViewById
        // below searches the installed layout.
        inflater = LayoutInflater.from(getAppContext());
        final View mainView = inflater.inflate(R.layout.activity_albumbyproduction, null);
        setContentView(R.layout.activity_albumbyproduction);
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
        // Must run after readExtras and after the header views are found, because creating the
        // adapter here immediately uses productionId, collapsingToolbar and headerImage.
        initRecycler(mainView);
        setupActivity();
    }

    private void readExtras(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            productionId = extras.getInt("id");
            tagFor = extras.getLong("tagfor");
        }
    }

    private void initRecycler(View view){
        productionRecycler = (RecyclerView) findViewById(R.id.recycler_production_detail);
        productionRecycler.setHasFixedSize(true);
        productionRecycler.setLayoutManager(new LinearLayoutManager(getAppContext()));
        adapter = new AlbumAdapter(getAppContext());
        productionRecycler.setAdapter(adapter);
    }

    public class AlbumAdapter extends RecyclerView.Adapter{

        /**
         * Starts empty, so the list draws no rows until the loader callback replaces it.
         */
        private List<Album> albums = new ArrayList<>();
        private ImageLoader imageLoaderRef = ImageLoader.getInstance();
        private Context context;

        /**
         * Constructing the adapter starts the album load and fills the header, so the adapter has
         * no separate start call.
         */
        public AlbumAdapter(Context context) {
            this.context = context;
            loadProductionInfo();
        }

        public void loadProductionInfo(){
            loadAlbums();

            // The production record is returned as a Genre and supplies both the header title and
            // the header image URL.
            Genre production = RealmRepository.getProductionById(productionId);
            if (production != null) {
                // The header title is the production's title. If no production matches, it
                // stays empty.
                collapsingToolbar.setTitle(production.getTitle());

                // Until the production image loads, the header shows the default album art.
                Picasso.with(context)
                        .load(production.getImageUrl())
                        .placeholder(R.drawable.bg_default_album_art)
                        .into(headerImage);
            }
        }

        public void loadAlbums(){
            // The callback is set on the shared loader before loadAlbumsByProduction is called, so
            // the result is delivered to this adapter.
            PlaylistLoader playlistLoader = PlaylistLoader.getInstance();
            playlistLoader.setAlbumsCallback(new PlaylistLoader.AlbumsCallback() {
                @Override
                public void onAlbumsLoaded(List<Album> albumList) {
                    // A null list is tolerated: getItemCount() then reports 0 rows, so bindItem is
                    // never reached.
                    albums = albumList;
                    notifyDataSetChanged();
                }
            });

            // Uses the productionId read in readExtras. With no extras, this is -1.
            playlistLoader.loadAlbumsByProduction(productionId);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return makeViewHolder(parent, viewType);
        }

        public void bindItem(AlbumViewHolder holder, int position) {
            // The RecyclerView only binds positions below getItemCount, so this index stays within
            // the current list.
            Album item = albums.get(position);
            if (item != null) {
                String albumTitle = item.getTitle();
                holder.nameText.setText(albumTitle);

                // Each thumbnail is scaled to 200 by 200 pixels and passed through
                // CornerTransform. The album icon is shown while it loads.
                Picasso.with(context)
                        .load(item.getThumbnailUrl())
                        .placeholder(R.drawable.ic_album)
                        .resize(200, 200)
                        .transform(new CornerTransform(10, 4))
                        .into(holder.thumbImage);

            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AlbumViewHolder)holder, position);
        }

        public AlbumViewHolder makeViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false gives the row its layout params without
            // adding it, because the RecyclerView attaches rows itself.
            return new AlbumViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_allsongsitem2, parent, false));
        }

        @Override
        public int getItemCount() {
            return (albums != null) ? albums.size() : 0;
        }

        protected class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            LinearLayout rowLayout;
            TextView nameText;
            ImageView thumbImage;
            ImageView moreIcon;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                rowLayout = (LinearLayout) itemView.findViewById(R.id.inflate_allsong_row);
                nameText = (TextView) itemView.findViewById(R.id.inflate_allsong_textsongname);
                thumbImage = (ImageView) itemView.findViewById(R.id.inflate_allsong_imgSongThumb);
                moreIcon = (ImageView) itemView.findViewById(R.id.img_moreicon);

                // Album rows have no overflow menu, so the row layout's more icon is hidden.
                moreIcon.setVisibility(View.GONE);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                try{
                    // If the row is no longer bound, getAdapterPosition returns -1. The get call
                    // then throws, the catch below logs it, and no screen opens.
                    int albumId = albums.get(getAdapterPosition()).getId();

                    Intent intent = new Intent(context, AlbumAndArtisDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", albumId);
                    // The scope is stored as a long ordinal, which the details screen reads with
                    // getLong and compares with PlayScope ordinals to choose album loading.
                    bundle.putLong("tagfor", PlaylistLoader.PlayScope.Album.ordinal());
                    intent.putExtras(bundle);
                    ((Activity)context).startActivity(intent);
                    ((Activity)context).overridePendingTransition(0, 0);
                }catch (Exception ex){
                    // Any failure while opening the details screen is printed and sent to
                    // EventLogger under this class's name, so the tap has no other effect.
                    ex.printStackTrace();
                    EventLogger.track("AlbumByProduction", ex.toString());
                }
            }
        }
    }
}
