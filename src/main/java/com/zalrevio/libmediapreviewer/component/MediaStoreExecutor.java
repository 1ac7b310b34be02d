/*
 * Copies a local file or an HTTP download into the shared MediaStore image or video collection,
 * working on an IO thread and reporting on the main thread. execute builds an RxJava chain in
 * which storeToMedia inserts a new row and fills it with the stream from readInputStream. The
 * observer then records the page index in storeStates, tells the Listener, and notifies the static
 * MediaBaseFragment.mediaCallback. Each subscription is held in the CompositeDisposable until it
 * completes or fails.
 */
package com.zalrevio.libmediapreviewer.component;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.zalrevio.libmediapreviewer.ErrCodeConst;
import com.zalrevio.libmediapreviewer.R;
import com.zalrevio.libmediapreviewer.internal.MediaBaseFragment;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;

public class MediaStoreExecutor {
    private static final String TAG = "MediaStoreExecutor";
    /**
     * Per page index: no entry means no save is running or the last one failed, false means a save
     * is running, and true means it completed.
     */
    private final Map<Integer, Boolean> storeStates = new ConcurrentHashMap<>();
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * True only while a save is running: after onSubscribe puts (3, false), inStore(3) is true;
     * after onComplete puts (3, true), or onError removes 3, it is false.
     */
    public boolean inStore(int position) {
        Boolean state = storeStates.get(position);
        return state != null && !state;
    }

    public interface Listener {
        /**
         * Called on the main thread with (false, null) when a save starts, (true, uri) with the
         * new row on success, and (true, null) from onError.
         */
        void onStore(boolean success, Uri result);
    }

    public void execute(final Context context,
                        final int index,
                        final Uri fileUri,
                        final boolean isVideo,
                        final Listener listener) {
        Observable
                .just(fileUri)
                .subscribeOn(Schedulers.io())
                .map(uri -> {
                    // storeToMedia returns null on soft failures; throwing turns that into
                    // onError, and RxJava 2 does not let a map function emit null anyway.
                    Uri ret = storeToMedia(context, uri, isVideo);
                    if(ret != null){
                        return ret;
                    }
                    throw new NullPointerException("ret is null store media failed");
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Uri>() {
                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        disposables.add(d);
                        // Marks the index as in progress before the copy starts, so inStore
                        // reports it at once.
                        storeStates.put(index, false);

                        if (listener != null) {
                            listener.onStore(false, null);
                        }
                    }

                    @Override
                    public void onNext(Uri uri) {
                        if (listener != null) {
                            listener.onStore(true, uri);
                        }

                        /**
                         * 保存成功响应
                         */
                            if(MediaBaseFragment.mediaCallback != null) {
                                // The callback gets a filesystem path looked up from the new
                                // content URI; the toast is shown only when a callback is
                                // registered.
                                MediaBaseFragment.mediaCallback.onSave(MediaUtils.getRealPathFromUri(context.getApplicationContext(), uri));
                                Toast.makeText(context, R.string.media_preview_save_success, Toast.LENGTH_SHORT).show();
                            }
                    }

                    @Override
                    public void onError(Throwable e) {
                        /**
                         * 保存失败响应
                         */
                        Log.e(TAG, "onError: ", e);
                        // delete only drops the finished subscription from the composite without
                        // disposing it, so the composite does not grow with each save.
                        disposables.delete(disposable);
                            // Removing the entry makes inStore false again, so the same index can
                            // be saved again.
                            storeStates.remove(index);
                            if (listener != null) {
                                listener.onStore(true, null);
                            }
                           if(MediaBaseFragment.mediaCallback != null) {
                              MediaBaseFragment.mediaCallback.onError(ErrCodeConst.SAVE_ERROR,"");
                         }
                    }

                    @Override
                    public void onComplete() {
                        // Observable.just emits one item, so this runs right after onNext and
                        // marks the index as done.
                        storeStates.put(index, true);
                        disposables.delete(disposable);
                    }
                });
    }


    /**
     * Inserts an empty row, then streams the source bytes into it. Returns null when any step
     * yields nothing; an IOException goes to onError. A row whose copy did not finish is deleted.
     */
    private Uri storeToMedia(final Context context, final Uri sourceUri, boolean isVideo) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Log.e(TAG, "storeToMedia: contentResolver is null");
            return null;
        }

        ContentValues cv = new ContentValues();
        // The row is inserted with no column values, into the external video or image collection
        // chosen by isVideo.
        Uri result = resolver.insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        if (result == null) {
            Log.e(TAG, "storeToMedia: insert result is null");
            return null;
        }

        // Set only after the whole copy loop, so the early returns for a null output or input
        // stream, as well as any IOException, all leave it false and remove the row in finally.
        boolean copied = false;
        try (OutputStream os = resolver.openOutputStream(result)) {
            if (os == null) {
                Log.e(TAG, "storeToMedia: openOutputStream failed");
                return null;
            }

            try (InputStream is = readInputStream(sourceUri)) {
                if (is == null) {
                    Log.e(TAG, "storeToMedia: can't read uri: " + sourceUri);
                    return null;
                }

                // Copies in 8 KiB chunks until read returns -1; both streams are closed by
                // try-with-resources, input first.
                byte[] buffer = new byte[8192];
                int readLen;
                while ((readLen = is.read(buffer)) != -1) {
                    os.write(buffer, 0, readLen);
                }
                copied = true;
                MediaScannerConnection.scanFile(context, new String[]{}, null, (path, scannedUri) -> {
                    Log.e(TAG, "storeToMedia: " +"path:"+path+"Uri\uff1a"+ scannedUri);
                });
            }
        } finally {
            if (!copied) {
                resolver.delete(result, null, null);
            }
        }

        return result;
    }


    /**
     * Opens the source for storeToMedia. A "file" scheme opens the path directly, and any "http…"
     * scheme, https included, does a blocking GET that must stay off the main thread. Any other
     * scheme, such as content, or a missing scheme, returns null so the save is aborted.
     */
    private InputStream readInputStream(Uri uri) throws IOException {
        if (uri.getScheme() == null) {
            return null;
        }
        if (uri.getScheme().startsWith("file")) {
            return new FileInputStream(uri.getPath());
        }
        if (uri.getScheme().startsWith("http")) {
            // execute runs the request synchronously on the calling IO thread; the request is
            // tagged with this executor.
            Response response = OkGo.get(uri.toString())
                    .tag(this)
                    .execute();
            if (response != null
                    && response.isSuccessful()
                    && response.body() != null) {
                // The caller owns the returned body stream, and closing it in storeToMedia
                // releases the response.
                return response.body().byteStream();
            }
            if (response != null) {
                // A response that is not used is closed here so its connection is released.
                response.close();
            }
        }
        return null;
    }

}
