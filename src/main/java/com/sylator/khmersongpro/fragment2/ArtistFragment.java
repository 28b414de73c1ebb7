/*
 * Shows artists from RealmRepository in a two-column grid, with a search box that refilters on
 * every text change. Tapping a card opens the detail activity with the artist's id and the artist
 * play scope. The fragment's artists field is shared with the inner adapter: filterArtists and the
 * adapter's loadArtists both replace the field and then notify. The adapter reads that field for
 * its count, its binding and its clicks. The adapter fills the full list in its constructor, so
 * the grid has data as soon as it is attached.
 */
package com.sylator.khmersongpro.fragment2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.activities.AlbumAndArtisDetailsActivity;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.models.Artist;
import com.sylator.khmersongpro.utility.EventLogger;

import java.util.ArrayList;
import java.util.List;

public class ArtistFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    private EditText searchEdit;
    /**
     * Whatever list was assigned last is what the grid shows and what a click indexes into.
     */
    private List<Artist> artists = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist, null);
        setupViews(view, savedInstanceState);
        return view;
    }

    public void setupViews(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_artist);
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new ArtistAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        searchEdit = (EditText) view.findViewById(R.id.edtSearch);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each change to the text, so every keystroke queries the repository.
                filterArtists(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void filterArtists(String text) {
        // Cleared text restores the full list; any other text shows the search results for it.
        if (text.isEmpty()) {
            artists = RealmRepository.getArtists();
        } else {
            artists = RealmRepository.searchArtists(text);
        }
        // The whole list is replaced, so every item is rebound.
        adapter.notifyDataSetChanged();

    }

    public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private ImageLoader imageLoader;
        private DisplayImageOptions displayOptions;

        public ArtistAdapter(Context context) {
            imageLoader = ImageLoader.getInstance();
            this.context = context;
            // Loads the full list before the adapter is attached, so the first layout already has
            // items.
            loadArtists();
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

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because inflateViewHolder is the only source of holders, and it
            // always returns an ArtistViewHolder.
            bindArtist((ArtistViewHolder) holder, position);
        }

        public void loadArtists() {
            artists = RealmRepository.getArtists();
            notifyDataSetChanged();
        }

        public void bindArtist(ArtistViewHolder vh, int position) {
            final Artist artist = artists.get(position);
            // A null entry is skipped, so a recycled card keeps the text and image it showed
            // before.
            if (artist != null) {
                String artistName = artist.getName();
                vh.titleView.setText(artistName);
                // The subtitle is the song count followed by a fixed Khmer label.
                vh.subtitleView.setText(artist.getSongCount() + " បទ");
                // The placeholder shows until the image loads.
                Picasso
                        .with(context)
                        .load(artist.getImageUrl())
                        .placeholder(R.drawable.ic_album)
                        .into(vh.iconView);
            }
        }


        public ArtistViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_grid_item, parent, false);
            ArtistViewHolder vh = new ArtistViewHolder(v);
            return vh;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return artists != null ? artists.size() : 0;
        }


        protected class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView titleView, subtitleView;
            ImageView iconView;

            public ArtistViewHolder(final View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.line1);
                subtitleView = (TextView) itemView.findViewById(R.id.line2);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                // Crops the artwork to fill the square rather than letterboxing it.
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                itemView.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                try {
                    // Uses the holder's current adapter position. Any failure here or in starting
                    // the activity is caught below.
                    int artistId = artists.get(getAdapterPosition()).getId();
                    Intent intent = new Intent(context, AlbumAndArtisDetailsActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("id", artistId);
                    // The scope is passed as the enum's ordinal, stored as a long under "tagfor".
                    b.putLong("tagfor", PlaylistLoader.PlayScope.Artis.ordinal());
                    intent.putExtras(b);
                    ((Activity) context).startActivity(intent);
                    ((Activity) context).overridePendingTransition(0, 0);
                } catch (Exception e) {
                    // A failed click only logs and tracks the error; nothing opens.
                    e.printStackTrace();
                    EventLogger.track("FragmentArtist", e.toString());
                }

            }
        }
    }
}
