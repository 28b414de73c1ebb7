/*
 * Shows production entries from RealmRepository in a two-column grid, with a search box that
 * re-filters them on every keystroke, and opens an album screen for a tapped cell. The fragment
 * owns the productions list, and the inner adapter reads that same field for its item count, its
 * cell bindings and its click lookups. Because of that, search() only has to reassign the field
 * and notify the adapter. The adapter fills the list in its constructor, so initViews must create
 * it before the text listener can call search.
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
import com.sylator.khmersongpro.activities.AlbumByProduction;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.models.Genre;
import com.sylator.khmersongpro.utility.EventLogger;

import java.util.ArrayList;
import java.util.List;

public class ProductionFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProductionAdapter adapter;
    private EditText searchBox;
    /**
     * Shared by the fragment and its adapter. It starts empty and is always replaced as a whole by
     * the repository result, never changed in place.
     */
    private List<Genre> productions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not resolved
        // against container.
        View v=inflater.inflate(R.layout.fragment_production,null);
        initViews(v,savedInstanceState);
        return v;
    }

    public void initViews(View rootView, Bundle savedInstance) {

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_production);

        // A span count of 2 puts two production cells on each row.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(mGridLayoutManager);

        // The constructor already calls loadProductions, so the list is filled before the adapter
        // is attached.
        adapter = new ProductionAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        //searchBox
        searchBox=(EditText)rootView.findViewById(R.id.edtSearch);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every character change, so each keystroke starts a fresh repository
                // query with the full current text, spaces included.
                search(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }
    public void search(String key){
        // Clearing the box to "" restores the full list through getProductions, while typing "a"
        // replaces it with searchProductions("a").
        if(key.isEmpty()){
            productions = RealmRepository.getProductions();
        }
        else {
            productions = RealmRepository.searchProductions(key);
        }
        // The adapter reads the fragment's field directly, so reassigning it and notifying is all
        // the grid needs to redraw.
        adapter.notifyDataSetChanged();
    }
    /**
     * Inner class, so it shares the fragment's productions field instead of holding its own copy.
     */
    public class ProductionAdapter extends RecyclerView.Adapter {
        private Context context;
        private DisplayImageOptions imageOptions;
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public ProductionAdapter(Context context) {
            this.context = context;
            loadProductions();
            // Shows the default album art while loading, for an empty URI and on failure, caches
            // in memory and on disk, and decodes as RGB_565, which uses 2 bytes per pixel instead
            // of 4.
            this.imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.bg_default_album_art)
                    .showImageForEmptyUri(R.drawable.bg_default_album_art)
                    .showImageOnFail(R.drawable.bg_default_album_art)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

        }

        public void loadProductions() {
            // Assigns the outer fragment's field, not a field of the adapter.
            productions = RealmRepository.getProductions();
            this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProductionViewHolder itemHolder = (ProductionViewHolder) holder;
            bindItem(itemHolder,position);
        }

        public void bindItem(ProductionViewHolder holder, int position) {
            // Position indexes whatever list productions refers to at bind time, so it has to stay
            // in step with the count from getItemCount().
            Genre production = productions.get(position);
            // A null entry leaves a recycled cell showing whatever it last bound.
            if (production != null) {
                String title = production.getTitle();
                holder.titleView.setText(title);
                // Runs one album query per bind. A production with 3 albums shows "3 Album(s)".
                String subtitle = RealmRepository.getAlbumsByProduction(production.getGenreId()).size() + " Album(s)";
                holder.subtitleView.setText(subtitle);

                // Picasso shows ic_album until the remote artwork arrives.
                Picasso.with(context).load(production.getImageUrl()).placeholder(R.drawable.ic_album).into(holder.iconView);
            }
        }

        @Override
        public ProductionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ProductionViewHolder createHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_grid_item, parent, false);
            ProductionViewHolder holder = new ProductionViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            // A null result from the repository yields zero cells instead of an exception.
            return (productions != null) ? productions.size() : 0;
        }

        protected class ProductionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView titleView;
            TextView subtitleView;
            ImageView iconView;

            public ProductionViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.line1);
                subtitleView = (TextView) itemView.findViewById(R.id.line2);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                // Center crop fills the cell's image area without distortion.
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                try {
                    // getAdapterPosition returns -1 while the item is being removed, and the get
                    // then throws into the catch below.
                    int productionId=productions.get(getAdapterPosition()).getGenreId();
                    Intent intent = new Intent(context, AlbumByProduction.class);

                    Bundle bundle = new Bundle();
                    bundle.putInt("id", productionId);
                    // Stores the ordinal of PlayScope.Album as a long under "tagfor".
                    bundle.putLong("tagfor", PlaylistLoader.PlayScope.Album.ordinal());
                    intent.putExtras(bundle);

                    ((Activity) context).startActivity(intent);
                    ((Activity) context).overridePendingTransition(0, 0);
                }
                catch (Exception e){
                    // A failed tap is only logged, to the stack trace and to EventLogger, so
                    // nothing changes on screen.
                    e.printStackTrace();
                    EventLogger.track("FragmentProduction",e.toString());
                }
            }
        }
    }

}
