/*
 * Lists the stored downloads and lets the user tap a row to download that song through the system
 * DownloadManager, with progress shown on the row's bar. The adapter fetches the Download records
 * through PlaylistLoader after a delay and wraps each one in a DownloadItem that starts at 0
 * percent. A tap creates a DownloadTask, which enqueues the song URL and starts a thread that
 * polls the download's byte counts and publishes a percentage. The activeTasks map, keyed by song
 * id, links each running task to whichever view holder currently shows that song. Binding attaches
 * the holder as the task's listener and recycling detaches it, so progress only reaches a row that
 * still shows the same song.
 */
package com.sylator.khmersongpro.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.models.Download;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadingActivity extends PlayerActivity {

    private Context context;
    private DownloadingActivity activity;
    private LayoutInflater inflater;
    private RecyclerView downloadRecycler;
    private View rootView;

    private DownloadAdapter adapter;
    private TextView emptyText;

    private ImageView thumbImage;
    private int whiteColor = 0x00FFFFFF;
    private int downloadId = -1;
    private long tagFor = -1;
    /**
     * Keyed by DownloadItem id, which is the song id, so binding and recycling can find the task
     * for the song a holder shows.
     */
    private SparseArray<DownloadTask> activeTasks = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        activity = this;
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(context);
        final View mainView = inflater.inflate(R.layout.activity_downloading, null);
        setContentView(R.layout.activity_downloading);
        rootView = mainView;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.downloading));
        // Context.getColor(int) exists only from API 23. On older devices the toolbar title keeps
        // the theme's default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.md_text_white));
        }

        readExtras();
        thumbImage = (ImageView) findViewById(R.id.inflate_downloading_imgSongThumb);
        initRecycler(mainView);
        setupActivity();
    }

    private void readExtras(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            downloadId = extras.getInt("id");
            tagFor = extras.getLong("tagfor");
        }
    }

    private void initRecycler(View view){
        downloadRecycler = (RecyclerView) findViewById(R.id.recycler_download);
        downloadRecycler.setHasFixedSize(true);
        downloadRecycler.setLayoutManager(new LinearLayoutManager(context));
        adapter = new DownloadAdapter(context);
        downloadRecycler.setAdapter(adapter);
    }

    public class DownloadAdapter extends RecyclerView.Adapter{

        private List<Download> items = new ArrayList<>();
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private HashMap<Long, Long> downloadIds = new HashMap<>();
        private HashMap<Long, Thread> downloadThreads = new HashMap<>();
        private DisplayImageOptions displayOptions;
        private List<DownloadItem> downloadItems = new ArrayList<>();
        private Context context;

        public DownloadAdapter(Context context) {
            this.context = context;

            // Load the download list after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                   refresh();
                }
            }, 3000);

            // Every loading state (in progress, empty URI, failure) falls back to the default
            // album art. RGB_565 uses 2 bytes per pixel instead of the 4 bytes of ARGB_8888.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.bg_default_album_art)
                    .showImageForEmptyUri(R.drawable.bg_default_album_art)
                    .showImageOnFail(R.drawable.bg_default_album_art)
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        /**
         * Swaps in the wrapped list and redraws all rows. getItemCount reads this list, not items.
         */
        void setItems(List<DownloadItem> newItems) {
            downloadItems = newItems;
            notifyDataSetChanged();
        }

        public void refresh(){
            loadDownloads();
        }

        public void loadDownloads(){
            PlaylistLoader playlistLoader = PlaylistLoader.getInstance();
            playlistLoader.setDownloadsCallback(new PlaylistLoader.DownloadsCallback() {
                @Override
                public void onDownloadsLoaded(List<Download> downloads) {
                    // The raw records are kept in items, and the wrapped rows are rebuilt from
                    // them.
                    items = downloads;
                    rebuildItems();

                    emptyText = (TextView) findViewById(R.id.txtNoData);
                    // The empty message is shown for a null or empty result. INVISIBLE keeps its
                    // space in the layout when there are rows.
                    if (items == null || items.size() == 0){
                        emptyText.setVisibility(View.VISIBLE);
                    }else{
                        emptyText.setVisibility(View.INVISIBLE);
                    }
                }
            });

            playlistLoader.fetchDownloads();
        }

        /**
         * Each record becomes a fresh DownloadItem at 0 percent. A running task keeps updating its
         * own earlier DownloadItem, and after rebinding it reaches the new row through activeTasks
         * and the listener.
         */
        private void rebuildItems(){
            List<DownloadItem> newItems = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                Download item = items.get(i);
                newItems.add(new DownloadItem(0, item));
            }
            // The outer adapter field refers to this same instance, created in initRecycler, so
            // this call sets this adapter's own rows.
            adapter.setItems(newItems);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return makeViewHolder(parent, viewType);
        }

        public DownloadViewHolder makeViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_downloadingitem, parent, false);
            return new DownloadViewHolder(v);
        }

        public void bindItem(DownloadViewHolder holder, int position) {
            final DownloadItem item = downloadItems.get(position);
            holder.bind(item);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Recycling detaches the listener, so a task stops writing progress into a view that
            // may next show a different song.
            releaseViewHolder((DownloadViewHolder) holder);
        }

        public void releaseViewHolder(DownloadViewHolder holder){
            // getDownloadId returns the song id of the item last bound to this holder, which is
            // the same key under which tasks are stored.
            DownloadTask task = activeTasks.get(holder.getDownloadId());
            if (task != null) {
                task.setListener(null);
            }
            super.onViewRecycled(holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((DownloadViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return (downloadItems != null) ? downloadItems.size() : 0;
        }
    }

    /**
     * An inner class, so it can reach the activity's activeTasks map. It is both the row view and
     * a task's progress sink.
     */
    private class DownloadViewHolder extends RecyclerView.ViewHolder implements ProgressListener{

        private ProgressBar progressBar;
        private TextView titleText;
        private int itemId;

        DownloadViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.inflate_downloading_progressbar);
            titleText = (TextView) itemView.findViewById(R.id.inflate_downloading_title);
        }

        void bind(final DownloadItem item){
            // The song id is remembered so that recycling and clicks use the same activeTasks key.
            itemId = item.getId();
            titleText.setText(item.getItem().getSong().getSubtitle());
            // The bar shows the progress stored on the item, which is 0 for items that were just
            // rebuilt.
            progressBar.setProgress(item.getProgress());

            // If a task is already running for this song, this holder becomes its listener, so a
            // row scrolled back into view resumes showing updates.
            DownloadTask task = activeTasks.get(itemId);
            if (task != null) {
                task.setListener(this);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap creates a new task and replaces the map entry for this song. An
                    // earlier task for the same song is not cancelled here.
                    DownloadTask task = new DownloadTask(item, DownloadViewHolder.this);
                    activeTasks.put(itemId, task);
                    // AsyncTask.execute runs tasks one after another on a shared background
                    // thread. Because runDownload returns once the polling thread is started,
                    // later taps are not held up for a whole download.
                    task.execute();
                }
            });
        }

        @Override
        public void onProgress(int progress) {
            progressBar.setProgress(progress);
        }

        public int getDownloadId() {
            return itemId;
        }
    }

    /**
     * Wraps one Download record with the progress shown for it. id is the song id and key is the
     * record's own id.
     */
    private class DownloadItem {

        private int id;
        private int progress;
        private Download item;
        private String key;
        private String title;

        DownloadItem(int progress, Download item) {
            // The id comes from the song, not the download record, so two records for the same
            // song share one activeTasks entry.
            this.id = item.getSong().getSongId();
            this.progress = progress;
            this.item = item;
            this.key = item.getId();
            this.title = item.getSong().getSubtitle();
        }

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public Download getItem() { return item; }

        int getProgress() {
            return progress;
        }

        /**
         * Called from the polling thread and read at bind time on the main thread.
         */
        void setProgress(int progress) {
            this.progress = progress;
        }

        public String getTitle() {
            return title;
        }
    }

    private interface ProgressListener {
        void onProgress(int progress);
    }

    private class DownloadTask extends AsyncTask<Void, Integer, Void> {
        private DownloadItem item;
        /**
         * A weak reference lets the task hold the holder without keeping it reachable. Once get()
         * returns null, progress updates are dropped.
         */
        private WeakReference<ProgressListener> listenerRef;

        DownloadTask(DownloadItem item, ProgressListener listener) {
            this.item = item;

            setListener(listener);
        }

        void setListener(ProgressListener listener) {
            // setListener(null) wraps null, so get() returns null and notifyProgress skips the
            // update.
            listenerRef = new WeakReference<>(listener);
        }

        protected Void runDownload(Void... params) {
            try {

                // The record is looked up again by its key inside this background call, because a
                // Realm object fetched on another thread cannot be read on this one.
                Download itemDownload = RealmRepository.getRealm().where(Download.class)
                        .equalTo("id", item.getKey())
                        .findFirst();
                RealmRepository.closeRealm();

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(itemDownload.getSong().getUrl()));
                final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // enqueue returns the download's id, and the polling loop uses it to query only
                // this download.
                final long downloadIdentifier = downloadManager.enqueue(request);

                // Polls the download manager until the download has succeeded
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // This thread runs independently of the AsyncTask, which completes as soon
                        // as start() returns. Only this loop tracks the download.
                        boolean downloading = true;

                        while (downloading) {

                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadIdentifier);

                            Cursor cursor = downloadManager.query(query);
                            // A cursor with no rows means the download was removed: the loop ends.
                            cursor.moveToFirst();

                            if (cursor.getCount() > 0) {

                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                // The loop ends once a successful or failed status is seen. That
                                // pass still reads and publishes the final progress.
                                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                    downloading = false;
                                }

                                int downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                // The multiplication by 100L is done in long to avoid int
                                // overflow. For example, 3,500,000 of 7,000,000 bytes gives
                                // 350,000,000 / 7,000,000 = 50.
                                final int dl_progress = (int) ((downloaded * 100l) / total);

                                final String statusMessage = "Downloading OSM XML from Overpass API:\n\n" +
                                        downloaded / 1000000.0 + " MB";

                                try {
                                    // The 50 ms pause limits polling to about twenty queries per
                                    // second while the download runs.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // The percentage is stored on the item, so a later bind of this
                                // same DownloadItem shows the latest value.
                                item.setProgress(dl_progress);
                                publishProgress(dl_progress);

                                Log.d("Download " + downloadIdentifier + item.getTitle(), "progress " + dl_progress);
                            } else {
                                downloading = false;
                            }
                            // Each pass opens a new cursor and closes it before the next query.
                            cursor.close();
                        }
                    }
                }).start();
            } catch (Exception e) {
                // If no record matches the key, itemDownload is null and the resulting exception
                // is logged here, so nothing is enqueued.
                Log.e("DownloadingActivity", "Interrupted Exception: " + e.getLocalizedMessage());
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runDownload(params);
        }

        /**
         * values[0] is the percentage passed to publishProgress. The call reaches the listener
         * only if one is still attached.
         */
        protected void notifyProgress(Integer... values) {

            super.onProgressUpdate(values);

            if (listenerRef != null) {

                ProgressListener listener = listenerRef.get();

                if (listener != null) {
                    listener.onProgress(values[0]);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // onProgressUpdate runs on the main thread, which is where the listener updates the
            // ProgressBar.
            notifyProgress(values);
        }
    }
}
