/*
 * Shows albums as a two-column grid of cards, each with a title, a subtitle and a cover image.
 * onCreateView inflates the layout, and setupRecyclerView attaches a grid manager and an
 * AlbumAdapter. Building the adapter starts the album load through the PlaylistLoader singleton.
 * When the loader's callback delivers a list, the adapter swaps it in and redraws. Each cell is
 * then bound by setting its texts and loading the cover URL with Picasso.
 */
package com.sylator.khmersongpro.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.models.Album;

import java.util.ArrayList;
import java.util.List;

public class AlbumFragment extends Fragment {


    /**
     * Shared by every AlbumFragment, because it is static; each call to newInstance overwrites it
     * with the latest context passed in.
     */
    private static Context context;
    private RecyclerView recyclerView;

    private AlbumAdapter adapter;


    /**
     * Stores the given context in the static field before returning, so the fragment should be
     * created through this method rather than the bare constructor.
     */
    public static AlbumFragment newInstance(int position, Context mContext) {
        AlbumFragment fragment = new AlbumFragment();
        context = mContext;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout's root layout_ attributes are not resolved
        // against any container.
        View rootView = inflater.inflate(R.layout.fragmentchild_album, null);
        setupRecyclerView(rootView, savedInstanceState);
        return rootView;
    }




    private void setupRecyclerView(View rootView, Bundle extras) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_grid);
        int numColumns = 2;

        // A span count of 2 lays items out left to right in rows of two, so item 5 lands in row 3,
        // column 1.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumns);

        recyclerView.setLayoutManager(layoutManager);

        // Building the adapter is what triggers the album load, so the data request starts as soon
        // as the view is created.
        adapter = new AlbumAdapter(getActivity());
        recyclerView.setAdapter(adapter);

    }

    /**
     * Holds the album list and turns each entry into a grid cell; its data comes only from the
     * PlaylistLoader callback set up in loadAlbums.
     */
    public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
        private ImageLoader imageLoader;
        /**
         * Starts as an empty list, so the grid shows zero items until the loader answers; the
         * callback then replaces the reference wholesale.
         */
        private List<Album> albums;
        private DisplayImageOptions displayOptions;
        private Context context;


        public AlbumAdapter(Context context) {
            this.albums = new ArrayList<>();
            this.imageLoader = ImageLoader.getInstance();
            this.context = context;
            // Loading begins inside the constructor, so every new adapter requests albums again
            // and registers a fresh callback.
            loadAlbums();
            // The default album art is shown while an image is loading, when its URI is empty and
            // when it fails. Images are cached in memory and on disk and EXIF orientation is
            // honoured. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.bg_default_album_art)
                    .showImageForEmptyUri(R.drawable.bg_default_album_art)
                    .showImageOnFail(R.drawable.bg_default_album_art)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        public void loadAlbums() {
            PlaylistLoader albumLoader = PlaylistLoader.getInstance();
            // The callback is registered before loadAlbums is called so the result has a receiver;
            // it is set through a static method on PlaylistLoader, not on the instance.
            PlaylistLoader.setAlbumsCallback(new PlaylistLoader.AlbumsCallback() {
                @Override
                public void onAlbumsLoaded(List<Album> result) {
                    // Keeps the loader's list itself rather than a copy; notifyDataSetChanged then
                    // rebinds every visible cell.
                    albums = result;
                    notifyDataSetChanged();
                }
            });
            albumLoader.loadAlbums();
        }

        public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false so the cell takes the grid's layout params while RecyclerView
            // itself decides when to add it.
            View v = layoutInflater.inflate(R.layout.inflate_grid_item, parent, false);
            return new AlbumViewHolder(v);
        }



        public void bindAlbum(AlbumViewHolder holder, int position) {
            Album album = albums.get(position);
            // A null entry leaves the recycled holder's views exactly as the previous bind set
            // them.
            if (album != null) {
                String title = album.getTitle();
                holder.titleView.setText(title);
                String subtitle = "300 Albums";
                holder.subtitleView.setText(subtitle);
                String artworkUri = album.getCoverUrl();
                // Uses the adapter's own context field, which is the activity. Picasso shows
                // ic_album until the cover at the URL arrives.
                Picasso.with(context)
                        .load(artworkUri)
                        .placeholder(R.drawable.ic_album)
                        .into(holder.iconView);
            }
        }


        /**
         * Looks up the two text lines and the icon once per inflated cell, so rebinding does no
         * findViewById calls, and listens for taps on the whole cell.
         */
        protected class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            TextView titleView;
            TextView subtitleView;
            ImageView iconView;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.line1);
                subtitleView = (TextView) itemView.findViewById(R.id.line2);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                // CENTER_CROP scales the cover to fill the icon bounds, cropping the excess
                // instead of letterboxing.
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

            }
        }

        @Override
        public int getItemCount() {
            // Guards against the loader having delivered a null list, which would otherwise throw
            // on size().
            return albums != null ? albums.size() : 0;
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView's create and bind hooks both delegate to the named helpers above.
            return createAlbumViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final AlbumViewHolder holder, final int position) {
            bindAlbum(holder, position);
        }
    }


}
