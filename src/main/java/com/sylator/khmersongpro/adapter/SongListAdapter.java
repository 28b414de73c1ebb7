/*
 * Lists songs in a RecyclerView in one of three modes fixed at construction: plain songs,
 * downloads, or the items of a playlist, each backed by its own public list that callers fill. The
 * mode decides which list supplies each row's Song, which action buttons a row shows and which
 * popup menu "more" opens. Clicks start a download, open the add-to-playlist dialog, delete a
 * download or playlist item, or toggle playback. The adapter never edits its own lists, so
 * deletions end in refresh, which asks the OnRefreshListener to reload the data.
 */
package com.sylator.khmersongpro.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.dialog.PlaylistDialog;
import com.sylator.khmersongpro.manager.SongDownloadManager;
import com.sylator.khmersongpro.manager.PlaybackManager;
import com.sylator.khmersongpro.models.Download;
import com.sylator.khmersongpro.models.Playlist;
import com.sylator.khmersongpro.models.PlaylistSong;
import com.sylator.khmersongpro.models.Song;
import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.uicomponent.CornerTransform;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private View rootView;
    private OnRefreshListener refreshListener;
    /**
     * Only deletePlaylistItem reads this, so it must be set in playlist mode for removals to
     * happen.
     */
    public Playlist playlist;

    public enum AdapterType{
        AdapterTypeSong,
        AdapterTypeDownload,
        AdapterTypePlaylistitem
    }

    private AdapterType adapterType;

    /**
     * Only the list that matches adapterType is ever read, so the other two may stay empty.
     */
    public List<Song> songs        =   new ArrayList<>();
    public List<Download> downloads       =   new ArrayList<>();
    public List<PlaylistSong> playlistItems       =   new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is safe, because createSongViewHolder always builds a SongViewHolder.
        bindSongView((SongViewHolder) holder, position);
    }

    public SongListAdapter(Context context, View rootView, AdapterType adapterType, OnRefreshListener refreshListener){
        this.context       =   context;
        this.rootView      =   rootView;
        this.adapterType   =   adapterType;
        this.refreshListener= refreshListener;
    }

    /**
     * Non-static inner class, so each holder reads the adapter's mode, lists and context.
     */
    protected class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout         rowLayout, playlistLayout, downloadLayout,moreLayout;
        TextView             titleText, artistText;
        ImageView            thumbImage, moreIcon, playlistIcon, downloadIcon;

        public SongViewHolder(View itemView) {
            super(itemView);
            rowLayout           =   (LinearLayout) itemView.findViewById(R.id.inflate_allsong_row);
            titleText           =   (TextView)itemView.findViewById(R.id.inflate_allsong_textsongname);
            artistText          =   (TextView)itemView.findViewById(R.id.inflate_allsong_textsongArtisName_duration);
            thumbImage          =   (ImageView)itemView.findViewById(R.id.inflate_allsong_imgSongThumb);
            moreIcon            =   (ImageView)itemView.findViewById(R.id.imgMore);
            playlistIcon        =   (ImageView)itemView.findViewById(R.id.imgPlaylist);
            downloadIcon        =   (ImageView)itemView.findViewById(R.id.imgDownload);
            playlistLayout      =   (LinearLayout)itemView.findViewById(R.id.linearPlaylist);
            downloadLayout      =   (LinearLayout)itemView.findViewById(R.id.linearDownload);
            moreLayout          =   (LinearLayout)itemView.findViewById(R.id.linearMore);
            downloadLayout.setOnClickListener(this);
            downloadIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
            moreIcon.setOnClickListener(this);
            moreLayout.setOnClickListener(this);

            // Download rows hide the download button, playlist rows hide the add-to-playlist
            // button, and plain song rows hide the "more" button.
            if(adapterType == AdapterType.AdapterTypeDownload){
                downloadLayout.setVisibility(View.GONE);
            }else if(adapterType == AdapterType.AdapterTypePlaylistitem){
                playlistLayout.setVisibility(View.GONE);
            }
            else{
                moreLayout.setVisibility(View.GONE);
            }

            // In song mode "more" is hidden, so the download button gets a 25-pixel right margin
            // to sit near the row's edge.
            if(moreLayout.getVisibility() == View.GONE) {
                ViewGroup.LayoutParams layParams = downloadLayout.getLayoutParams();
                if (layParams instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) layParams).rightMargin = 25;
                    downloadLayout.setLayoutParams(layParams);
                }
            }

            playlistIcon.setOnClickListener(this);
            playlistLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // While a row is being removed, getAdapterPosition can return -1. The list lookup
                // below then throws, and the outer catch swallows the exception.
                final int position = getAdapterPosition();
                Song song;
                if(adapterType == AdapterType.AdapterTypeDownload){
                    song = downloads.get(position).getSong();
                }
                else if (adapterType == AdapterType.AdapterTypePlaylistitem){
                    song = playlistItems.get(position).getSong();
                }
                else {
                    song = songs.get(position);
                }

                // The button is disabled right after a tap to block repeat downloads. bindSongView
                // sets it again from RealmRepository.hasDownload when the row is rebound.
                if ((v == downloadIcon) || (v == downloadLayout)) {
                    SongDownloadManager.getInstance().download(song, context, rootView);
                    v.setEnabled(false);
                } else if ((v == moreIcon) || (v == (moreLayout))) {
                    try {
                        PopupMenu popup = new PopupMenu(context, v);
                        //Inflating the Popup using xml file
                        if (adapterType == AdapterType.AdapterTypeDownload){
                            popup.getMenuInflater().inflate(R.menu.download_menu, popup.getMenu());
                        }else if(adapterType == AdapterType.AdapterTypePlaylistitem){
                            popup.getMenuInflater().inflate(R.menu.playlistitem_menu, popup.getMenu());
                        }else {
                            popup.getMenuInflater().inflate(R.menu.list_item_option, popup.getMenu());

                        }
                        popup.show();
                        //registering popup with OnMenuItemClickListener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menuDeleteDownload:
                                        deleteDownload(position);
                                        break;
                                    case R.id.menuDeletePlaylistitem:
                                        deletePlaylistItem(position);
                                        break;
                                }

                                return true;
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ((v == playlistIcon) || (v == (playlistLayout))) {
                    ProgressDialog mProgressDlg = new ProgressDialog(context);
                    mProgressDlg.setTitle("Loading");
                    mProgressDlg.show();

                    PlaylistDialog dialog = new PlaylistDialog();
                    dialog.currentSong = song;
                    // The cast requires the adapter to be built with a FragmentActivity context;
                    // any other context throws, and the outer catch swallows it.
                    dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "Add_Playlist");

                    mProgressDlg.dismiss();
                } else if (song != null) {

                    // Tapping a song that is playing and not paused pauses it. Otherwise the queue
                    // is rebuilt from the current list in order, and playback starts at the tapped
                    // song; for example, downloads A, B and C with B tapped give the queue A, B, C
                    // starting at B.
                    if (PlaybackManager.getInstance().hasActivePlayer(song) && !PlaybackManager.getInstance().isPaused()) {
                        PlaybackManager.getInstance().pause(song);
                    } else {
                        List<Song> songs = new ArrayList<>();
                        if(adapterType == AdapterType.AdapterTypeDownload){
                            for (Download download: downloads){
                                songs.add(download.getSong());
                            }
                        }
                        else if(adapterType == AdapterType.AdapterTypePlaylistitem){
                            for (PlaylistSong playlistItem: playlistItems){
                                songs.add(playlistItem.getSong());
                            }
                        }else if(adapterType == AdapterType.AdapterTypeSong){
                            // The qualified name is needed because the local list declared above
                            // shadows the field.
                            songs.addAll(SongListAdapter.this.songs);
                        }
                        PlaybackManager.getInstance().playSongs(songs, song, PlaylistLoader.PlayScope.All.ordinal(), -1);
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Deletes the file first, then removes the Realm record by id in an async transaction. On
         * success the toast and the list reload run on the main thread.
         */
        public void deleteDownload(final int position) {
            try {
                final Download download = downloads.get(position);
                if(download != null) {
                    // The name and id are copied into final locals before the async call, because
                    // a Realm object cannot be read from the background thread that runs the
                    // transaction.
                    final String name = download.getSong().getSubtitle();
                    download.deleteFile();
                    final String id = download.getId();
                    final Realm realm = Realm.getDefaultInstance();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // If no record matches the id, findFirst gives null and
                            // deleteFromRealm throws, which routes to the OnError callback.
                            Download object = realm.where(Download.class).equalTo("id", id).findFirst();
                            object.deleteFromRealm();
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            // Transaction was a success.
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "បានលុប: "+name, Toast.LENGTH_SHORT).show();
                                    refresh();
                                }
                            });
                            // Both callbacks close the instance opened for this deletion, so it is
                            // released whether the transaction succeeds or fails.
                            realm.close();
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable errorType) {
                            realm.close();
                        }
                    });

                }
            }catch (Exception e){
                Realm.getDefaultInstance().close();
                e.printStackTrace();
            }
        }

        private void deletePlaylistItem(int position) {
            try {
                PlaylistSong playlistItem = playlistItems.get(position);
                // The toast is shown before the removal, and both steps are skipped when no
                // playlist has been set.
                if(playlist!= null && playlistItem!= null) {
                    Toast.makeText(context, "បានលុប: "+playlistItem.getSong().getSubtitle(), Toast.LENGTH_SHORT).show();

                    RealmRepository.removeSongFromPlaylist(playlist, playlistItem.getSong());
                    refresh();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Without a listener nothing reloads, and deleted rows stay on screen.
     */
    public void refresh(){
        if(refreshListener != null){
            refreshListener.onRefresh();
        }
    }
    public interface OnRefreshListener{
        public void onRefresh();
    }

    /**
     * Picks the row's Song from the list that matches the mode. Rows whose song is null keep
     * whatever the recycled holder showed before.
     */
    public void bindSongView(SongViewHolder holder, int position) {
        Song song;
        if(adapterType == AdapterType.AdapterTypeDownload){
            song =   downloads.get(position).getSong();
        }
        else if(adapterType== AdapterType.AdapterTypePlaylistitem){
            song =   playlistItems.get(position).getSong();
        }
        else{
            song =   songs.get(position);
        }
        if(song != null) {

            String songTitle = song.getSubtitle();
            holder.titleText.setText(songTitle );
            holder.artistText.setText(song.getDisplayInfo());
            // Download rows skip this check because they hide the download button. Both branches
            // set the state explicitly, because a recycled holder may carry the disabled state of
            // another row.
            if(adapterType == AdapterType.AdapterTypeSong || adapterType== AdapterType.AdapterTypePlaylistitem) {
                boolean hasDl = RealmRepository.hasDownload(song.getSongId());
                if (hasDl) {
                    holder.downloadIcon.setEnabled(false);
                    holder.downloadLayout.setEnabled(false);
                }
                else {
                    holder.downloadIcon.setEnabled(true);
                    holder.downloadLayout.setEnabled(true);
                }
            }
            // Shows the placeholder while loading, then scales the thumbnail to 200 by 200 with a
            // centre crop and passes it through CornerTransform.
            Picasso.with(context)
                    .load(song.getThumbnailUrl())
                    .placeholder(R.drawable.ic_album)
                    .resize(200, 200)
                    .transform(new CornerTransform(10, 4))
                    .centerCrop()
                    .into(holder.thumbImage);
        }
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_allsongsitem, parent, false);
        return new SongViewHolder(v);
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        int count = 0;
        if(adapterType == AdapterType.AdapterTypeDownload){
            if(downloads != null)
                count= downloads.size();
        }
        else if(adapterType== AdapterType.AdapterTypePlaylistitem){
            if(playlistItems != null)
                count= playlistItems.size();
        }else{
            if(songs != null)
                count= songs.size();
        }
        return count;
    }
}
