/*
 * Shows one category of songs in a vertical list and reloads it whenever playback progress events
 * or the adapter ask for a refresh. The category passed to the constructor picks which
 * RealmRepository query fills the adapter, both at first setup and on every onDataChanged. The
 * fragment registers with the progress observer in onCreateView and unregisters in onDestroy, so
 * onCreateView must have run before onDestroy.
 */
package com.sylator.khmersongpro.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.adapter.SongListAdapter;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.observablelib.ObservablePlayerListener;
import com.sylator.khmersongpro.observablelib.LoadingListener;

@SuppressLint("ValidFragment")
public class DashboardListFragment extends Fragment implements LoadingListener {
	
    private RecyclerView recyclerView;
    private SongListAdapter adapter;
    private View rootView;
    private Context context;
    
    /**
     * Each value maps to one repository query: LatestSong to getLatestSongs, ModernSong to
     * getTypeOneSongs, ClassicSong to getTypeZeroSongs.
     */
    public enum SongCategory{
    	LatestSong,
    	ModernSong,
    	ClassicSong
    }
    
    public SongCategory category;
    
    private ObservablePlayerListener dashboardObservable;
    private DashboardListFragment thisFragment;
    
	/**
	 * Context and category come in through this constructor rather than through arguments, which
	 * the ValidFragment lint suppression allows.
	 */
	@SuppressLint("ValidFragment")
	public DashboardListFragment(Context ctx, SongCategory category) {
    	this.context = ctx;
    	this.category = category;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmentchild_dashboard_list, null);
		rootView = view;
		
		setupRecyclerView(view);
		dashboardObservable = PlaybackState.getInstance().getProgressObserver();
		dashboardObservable.addListener(this);
		thisFragment = this;
        return view;
    }

	@Override
	public void onDestroy(){
		// Unregisters so the observer no longer calls onDataChanged on this destroyed fragment.
		dashboardObservable.removeListener(this);
		super.onDestroy();
	}

    private void setupRecyclerView(View rootView) {
    	
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_dashboard_list);
        recyclerView.setHasFixedSize(true);
        
      // set layout as linear
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
        
        // The adapter receives adapterListener, which routes its refresh requests into
        // onDataChanged.
        adapter = new SongListAdapter(context, rootView, SongListAdapter.AdapterType.AdapterTypeSong, adapterListener);
        recyclerView.setAdapter(adapter);
        
		// Any category other than the first two, null included, falls through to getTypeZeroSongs.
		if(category == SongCategory.LatestSong){
			adapter.songs.addAll(RealmRepository.getLatestSongs());
		}else if(category == SongCategory.ModernSong){
			adapter.songs.addAll(RealmRepository.getTypeOneSongs());
		}else{
			adapter.songs.addAll(RealmRepository.getTypeZeroSongs());
		}
    }

    private SongListAdapter.OnRefreshListener adapterListener = new SongListAdapter.OnRefreshListener() {
		@Override
		public void onRefresh() {
			onDataChanged();
		}
	};
    
	/**
	 * Called both by the progress observer and through adapterListener; it rebuilds the whole list
	 * instead of updating single rows.
	 */
	@Override
	public void onDataChanged(){
		try{
			// Order matters: clearCache runs first, then the list is emptied and refilled, then
			// the notify. If a step throws, the list can be left empty or partly filled.
			RealmRepository.clearCache();
			adapter.songs.clear();
			
			if(category == SongCategory.LatestSong){
				adapter.songs.addAll(RealmRepository.getLatestSongs());
			}else if(category == SongCategory.ModernSong){
				adapter.songs.addAll(RealmRepository.getTypeOneSongs());
			}else{
				adapter.songs.addAll(RealmRepository.getTypeZeroSongs());
			}
			// One full notify after the refill redraws every row; any exception along the way is
			// only printed.
			adapter.notifyDataSetChanged();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadingChanged(boolean on){
	}

}
