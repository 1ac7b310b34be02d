/*
 * Holds one previewed item: a path, MediaOptions and a description. newInstance packs the three
 * into an argument bundle. onCreate unpacks them once the base class has picked the saved or
 * original bundle. setNewArguments can later point the same fragment at another item.
 */
package com.zalrevio.libmediapreviewer.internal;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zalrevio.libmediapreviewer.MediaOptions;

import java.io.File;

public abstract class MediaBaseItemFragment extends MediaBaseFragment {

    private static final String EXTRA_PATH = "extra_path";
    private static final String EXTRA_OPTIONS = "extra_options";
    private static final String EXTRA_DESCRIPTION = "extra_description";

    private String path;
    private MediaOptions options;
    private String description;


    /**
     * The cast is unchecked, and the result is null when cls cannot be instantiated, because the
     * base newInstance then returns null.
     */
    public static <T extends MediaBaseItemFragment> T newInstance(Class<T> cls , String url, MediaOptions options, String description) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PATH, url);
        bundle.putParcelable(EXTRA_OPTIONS,options);
        bundle.putString(EXTRA_DESCRIPTION, description);
        return (T) MediaBaseFragment.newInstance(cls,bundle);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must follow super.onCreate, which sets the bundle that getParameters returns.
        path = getParameters().getString(EXTRA_PATH);
        options = getParameters().getParcelable(EXTRA_OPTIONS);
        description = getParameters().getString(EXTRA_DESCRIPTION);
        // A missing or empty path makes onCreate throw, so every item needs a path.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path "+ "must not be null");
        }
    }
    public Uri getUri(){
        // A path starting with "/" is taken as a local file and turned into a file URI. Any other
        // string, such as a content URI, is parsed as it stands.
        return path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path) ;
    }
    public String getPath(){
        return path;
    }
    public String getDescription(){
        return description;
    }
    public final MediaOptions getOptions() {
        return options;
    }
    public void setNewArguments(String path,MediaOptions options){

        // setArguments throws once the state is saved, so the bundle is updated only before that.
        // The fields below change in either case. The description is left unchanged.
        if(!isStateSaved()) {
            Bundle bundle = getParameters();
            bundle.putString(EXTRA_PATH, path);
            bundle.putParcelable(EXTRA_OPTIONS,options);
            setArguments(bundle);
        }
        this.path = path;
        this.options=options;
    }

}
