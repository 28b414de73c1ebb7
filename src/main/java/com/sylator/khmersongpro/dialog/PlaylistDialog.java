/*
 * Shows a dialog that lists the playlists from PlaylistLoader, each row with a check box. Ticking
 * or unticking a row adds the current song to that playlist or removes it through RealmRepository,
 * and the row's song count updates. onCreateDialog builds the adapter before it calls
 * loadPlaylists, because the loader callback refills that adapter. The new-playlist button opens a
 * second dialog that creates a playlist by name and reloads the list. The public currentSong field
 * is shared by every row; while it is null, it is read from PlaybackManager.
 */
package com.sylator.khmersongpro.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.manager.PlaybackManager;
import com.sylator.khmersongpro.models.Playlist;
import com.sylator.khmersongpro.models.PlaylistSong;
import com.sylator.khmersongpro.models.Song;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDialog extends AppCompatDialogFragment {

    private ListView playlistView;
    private Button newPlaylistButton;
    private PlaylistAdapter playlistAdapter;
    /**
     * The adapter keeps the list passed to it as its backing list. Reassigning this field later
     * does not change what the adapter shows.
     */
    private List<Playlist> playlists = new ArrayList<Playlist>();
    public Song currentSong;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_playlist, null);
        // The OK button only closes the dialog. Each tick is already saved when the box changes,
        // so there is nothing left to commit here.
        builder.setView(view).setTitle("").setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
            }
        });
        playlistView = (ListView) view.findViewById(R.id.listviewPlaylist);
        newPlaylistButton = (Button) view.findViewById(R.id.btnNewPlaylist);
        // The adapter must exist before loadPlaylists() runs further down, because the loader
        // callback calls clear and addAll on it.
        playlistAdapter = new PlaylistAdapter(getActivity(), R.layout.dialog_playlist_item, playlists);
        playlistView.setAdapter(playlistAdapter);
        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        newPlaylistButton = (Button) view.findViewById(R.id.btnNewPlaylist);
        newPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });
        loadPlaylists();
        return builder.create();
    }

    public void showCreateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_playlist_title));

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String playlistName = input.getText().toString();
                // An empty name creates nothing, and the dialog still closes. Names with content
                // are passed to the repository unchanged.
                if (playlistName.length() > 0) {
                    RealmRepository.createPlaylist(playlistName);
                    // Reloading through the loader is how the new playlist appears in this
                    // dialog's list.
                    loadPlaylists();
                }

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        builder.show();

    }

    public void loadPlaylists() {
        PlaylistLoader loader = PlaylistLoader.getInstance();
        // The callback is set before load() is called, so it is already in place when the results
        // arrive.
        PlaylistLoader.setCallback(new PlaylistLoader.PlaylistCallback() {
            @Override
            public void onPlaylistsLoaded(final List<Playlist> playlistResults) {
                playlists = playlistResults;
                // The rows change because the adapter is cleared and refilled. getCount reads
                // items, which is the same list the adapter clears and fills.
                playlistAdapter.clear();
                playlistAdapter.addAll(playlists);
                playlistAdapter.notifyDataSetChanged();
            }
        });
        loader.load();
    }

    public class PlaylistAdapter extends ArrayAdapter<Playlist> {
        Context context;
        int itemLayout;
        List<Playlist> items = new ArrayList<>();

        public PlaylistAdapter(Context context, int resource, List<Playlist> objects) {
            super(context, resource, objects);
            this.context = context;
            itemLayout = resource;
            items = objects;
        }

        @Override
        public int getCount() {
            // Counts the list passed in at construction, which the load callback clears and
            // refills in place.
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The cast holds because this adapter is built with getActivity() as its context.
                convertView = ((Activity) context).getLayoutInflater().inflate(itemLayout, parent, false);
            }

            final Playlist playlist = items.get(position);
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chkPlaylist);
            final TextView countView = (TextView) convertView.findViewById(R.id.txtItemCount);
            checkBox.setText(playlist.getName());
            // The count is the playlist's current number of songs, shown as plain text.
            countView.setText(playlist.getSongs().size() + "");
            // currentSong is public and may be set by the caller. It is read from the playback
            // manager only when still null, and with no song at all no row is ticked.
            if (currentSong == null) {
                currentSong = PlaybackManager.getInstance().getCurrentSong();
            }

            // A recycled row still carries the previous playlist's listener and checked state
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);
            // The box is ticked when any song in the playlist has the current song's id. For
            // example, a playlist holding ids 3 and 7 with current id 7 shows ticked; the loop
            // stops at the first match.
            for (PlaylistSong playlistSong : playlist.getSongs()) {
                Song playlistSongSong = playlistSong.getSong();
                if (currentSong != null && playlistSongSong.getSongId() == currentSong.getSongId()) {
                    checkBox.setChecked(true);
                    break;
                }
            }


            // A tap anywhere on the row flips the box, which fires the listener set below.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            // This listener is attached only after the box's state is restored above. Restoring
            // the state therefore writes nothing to the repository.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onPlaylistChecked(playlist, isChecked, countView);
                }
            });
            return convertView;
        }

        public void onPlaylistChecked(Playlist playlist, boolean isChecked, TextView countView) {
            // While there is no current song, nothing is saved, but the box still shows the new
            // state and the log line still runs.
            if (currentSong == null) {
                currentSong = PlaybackManager.getInstance().getCurrentSong();
            }

            if (currentSong != null) {
                if (isChecked) {
                    // A result of -1 from the repository leaves the count text as it was. For
                    // example, a playlist of 4 songs shows 5 after a successful add.
                    if (RealmRepository.addSongToPlaylist(playlist, currentSong) != -1) {
                        countView.setText(playlist.getSongs().size() + "");

                    }
                } else {
                    // Removal always refreshes the count, whatever the repository did.
                    RealmRepository.removeSongFromPlaylist(playlist, currentSong);
                    countView.setText(playlist.getSongs().size() + "");
                }
            }

            Log.d("TAG", "onCheckedChanged: " + isChecked + " " + playlist.getName());
        }
    }
}
