// Stand-in for Realm (not the real library): the entry point of a small JSON-file object store.
// All Realms of one file share one in-memory Store; commits write the whole file.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.List;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess { void onSuccess(); }

        interface OnError { void onError(Throwable error); }
    }

    private static Context context;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final Store store;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = Store.open(configuration);
    }

    public static synchronized void init(Context context) {
        Realm.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized File filesDir() {
        if (context == null) throw new IllegalStateException("Call Realm.init(Context) first");
        return context.getFilesDir();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("configuration is null");
        defaultConfiguration = configuration;
    }

    /** Uses "default.realm", schema version 0, until a default configuration is set. */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        return new Realm(configuration != null ? configuration : new RealmConfiguration.Builder().build());
    }

    /** Deletes the configuration's file and forgets its in-memory store. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Open Realm instances do not stop this deletion, while Realm throws IllegalStateException
        // for a file still in use.
        return Store.deleteFile(configuration);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>((List<E>) store.all(type));
    }

    /** Does nothing: there is no write lock. */
    public void beginTransaction() { }

    /** Writes the whole store to its file. */
    public void commitTransaction() {
        store.save();
    }

    /** Same as copyToRealmOrUpdate. */
    public <E extends RealmObject> E copyToRealm(E object) {
        // Unlike Realm, an object whose id is already stored is overwritten here rather than
        // rejected with RealmPrimaryKeyConstraintException.
        return copyToRealmOrUpdate(object);
    }

    /** Upserts by id (links and list elements too) and returns the managed instance. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return (E) store.upsert(object);
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        store.upsertAll(objects);
    }

    /** Runs the transaction and saves; if it throws, nothing is saved and the exception goes on. */
    public void executeTransaction(Transaction transaction) {
        // Changes already made to managed objects stay in memory and go out with the next commit,
        // whereas Realm cancels the transaction.
        transaction.execute(this);
        commitTransaction();
    }

    /**
     * Runs the transaction and the save on a new thread, then posts onSuccess, or onError with
     * what was thrown, to this thread's Looper (the main Looper if this thread has none).
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                try {
                    new Realm(configuration).executeTransaction(transaction);
                } catch (Throwable e) {
                    failure = e;
                }
                final Throwable error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            if (onSuccess != null) onSuccess.onSuccess();
                        } else if (onError != null) {
                            onError.onError(error);
                        } else {
                            Log.e("Realm", "Async transaction failed", error);
                        }
                    }
                });
            }
        }, "realm-async-transaction").start();
    }

    /** Does nothing: the shared store stays open. */
    public void close() { }
}
