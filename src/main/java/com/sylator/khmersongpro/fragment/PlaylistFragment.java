/*
 * Lists the user's playlists and lets the user add one through a text dialog, delete one from a
 * row's popup menu, or open one in PlaylistItemActivity. Playlists come from PlaylistLoader
 * through a callback that replaces the playlists field and notifies the inner PlaylistAdapter,
 * which reads that field directly. loadPlaylists runs on creation, after each add or delete, and
 * whenever the playback state's listener reports a data change. The fragment registers with that
 * listener in onCreateView and removes itself in onDestroy.
 */
package com.sylator.khmersongpro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.activities.PlaylistItemActivity;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.models.Playlist;
import com.sylator.khmersongpro.observablelib.LoadingListener;
import com.sylator.khmersongpro.observablelib.ObservableListener;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment implements LoadingListener {

	private PlaylistAdapter adapter;
	private ListView listView;
	private FloatingActionButton addPlaylistButton;
	/**
	 * Holds the last text accepted by the add dialog; only that dialog's positive button reads it.
	 */
	String newPlaylistName = "";
	private ObservableListener playlistObservable;
	private View rootView;
	/**
	 * Static, so the context from the latest newInstance call is used by every instance. The add
	 * dialog builds on this fragment's own activity instead.
	 */
	private static Context appContext;
	private List<Playlist> playlists = new ArrayList<Playlist>();
	
    public static PlaylistFragment newInstance(int page,Context context) {
    	PlaylistFragment fragment = new PlaylistFragment();
    	appContext = context;
        return fragment;
    }


	public PlaylistFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmentchild_playlist, null);

		addPlaylistButton = (FloatingActionButton) view.findViewById(R.id.fab);
        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showAddPlaylistDialog();
            }
        });

		initListView(view);
		rootView = view;
		loadPlaylists();
		playlistObservable = PlaybackState.getInstance().getListener();
		playlistObservable.addObserver(this);
		
        return view;
    }
	 
    /**
     * The positive button reads the text at click time: an empty string creates nothing, while any
     * other text, even only spaces, goes to createPlaylist and the list is reloaded.
     */
    public void showAddPlaylistDialog()
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

    	alert.setTitle(getString(R.string.add_playlist_title));

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(getActivity());
    	input.setInputType(InputType.TYPE_CLASS_TEXT);
    	alert.setView(input);
    	
    	alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
	    	   newPlaylistName = input.getText().toString();
				if(newPlaylistName.length() > 0){
					RealmRepository.createPlaylist(newPlaylistName);
					loadPlaylists();
				}
	    	  }
	    	});

    	alert.setNegativeButton(getString(R.string.cancel),
	    	  new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    	    dialog.cancel();
	    	  }
	    	});
    	alert.show();
    }


	@Override
	public void onDestroy(){
		// Stops the playback listener from calling onDataChanged on this fragment after it is
		// destroyed.
		playlistObservable.removeObserver(this);
		super.onDestroy();
	}
	private void initListView(View view) {
	    listView = (ListView) view.findViewById(R.id.recycler_playlist);
	    adapter = new PlaylistAdapter(getActivity());
	    listView.setAdapter(adapter);	
	}

	/**
	 * The callback is set before load is called, so it is in place for the result; it swaps in the
	 * new list object rather than copying it, then asks the adapter to redraw.
	 */
	private void loadPlaylists(){
		PlaylistLoader loader = PlaylistLoader.getInstance();
		PlaylistLoader.setCallback(new PlaylistLoader.PlaylistCallback() {
			@Override
			public void onPlaylistsLoaded(List<Playlist> list) {
				playlists = list;
				adapter.notifyDataSetChanged();
			}
		});

		loader.load();

	}
    
    @Override
    public void onDataChanged() {
    	loadPlaylists();
    }

    @Override
	public void onLoadingChanged(boolean on){
	}

	/**
	 * Adapter over the outer fragment's playlists field; it owns no list of its own, so a
	 * reassignment of that field shows up on the next notifyDataSetChanged.
	 */
	public class PlaylistAdapter extends BaseAdapter {
		private Context context = null;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private LayoutInflater inflater;
		private DisplayImageOptions displayOptions;

		public PlaylistAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			// Loading, empty and failed images all fall back to the default album art, and decoded
			// bitmaps use RGB_565 with memory and disk caching.
			this.displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.bg_default_album_art)
					.showImageForEmptyUri(R.drawable.bg_default_album_art)
					.showImageOnFail(R.drawable.bg_default_album_art)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		/**
		 * Caches a row's child views in the view's tag so recycled rows skip findViewById.
		 */
		class PlaylistItemHolder {
			
			LinearLayout rowLayout;
			TextView titleView;
			TextView countView;
			ImageView thumbView,moreButton;
		}

		public int getCount() {
			return (playlists != null) ? playlists.size() : 0;
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			PlaylistItemHolder holder;

			// A new row is inflated and its views looked up only when there is no recycled view;
			// otherwise the holder stored in the tag is reused.
			if (view == null) {
				holder = new PlaylistItemHolder();
				view = inflater.inflate(R.layout.inflate_playlist_item, null);
				holder.rowLayout = (LinearLayout) view.findViewById(R.id.inflate_allsong_row);
				holder.titleView = (TextView) view.findViewById(R.id.inflate_allsong_textsongname);
				holder.thumbView = (ImageView) view.findViewById(R.id.inflate_allsong_imgSongThumb);
				holder.moreButton = (ImageView) view.findViewById(R.id.img_moreicon);
				holder.countView = (TextView) view.findViewById(R.id.txtItemCount);

				view.setTag(holder);
			} else {
				holder = (PlaylistItemHolder) view.getTag();
			}
			
			final Playlist playlist = playlists.get(position);

			holder.titleView.setText(playlist.getName());
			holder.countView.setText("" + playlist.getSongs().size());

			imageLoader.displayImage("", holder.thumbView, displayOptions);

			holder.moreButton.setColorFilter(Color.DKGRAY);
			// setImageAlpha exists from Jelly Bean on, and older versions use ImageView setAlpha;
			// both set the icon fully opaque at 255.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    holder.moreButton.setImageAlpha(255);
			} else {
			    holder.moreButton.setAlpha(255);    
			}
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					try {
						// The playlist used by Delete is captured when this row was last bound,
						// not looked up again when the menu item is picked.
						PopupMenu popup = new PopupMenu(context, v);
						popup.getMenuInflater().inflate(R.menu.playlist_menu, popup.getMenu());
						popup.show();
		
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
		
								// Only the delete item acts, and every item returns true, which
								// marks the click as handled.
								switch (item.getItemId()) {
								case R.id.menuDeletePlaylist:
									deletePlaylist(playlist);
									break;
								default:
									break;
								}
								return true;
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Looks the playlist up again at click time by the position captured at bind,
					// and passes its id to the next screen under the key playlistId.
					Playlist playlist = playlists.get(position);
							
					// The adapter's context must be an Activity because the start below casts it,
					// and initListView passes getActivity(); a transition of 0 and 0 turns off the
					// switch animation.
					Intent intent = new Intent(context, PlaylistItemActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("playlistId", playlist.getId());
					intent.putExtras(bundle);
					
	                ((Activity) context).startActivity(intent);
	                ((Activity) context).overridePendingTransition(0, 0);
				}
			});
			
			return view;
		}

    /**
     * Shows the toast with the playlist name before deleting, then reloads; if the delete throws,
     * the exception is printed and the reload is skipped.
     */
    private void deletePlaylist(Playlist playlist){
    	try{
    	Toast.makeText(context, "បានលុប: " + playlist.getName(), Toast.LENGTH_SHORT).show();
    	RealmRepository.deletePlaylist(playlist);
    	loadPlaylists();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }


}
}
