/*
 * Supplies each media page with its layout, a localized context and a parameter bundle that
 * survives recreation. A subclass names its layout in layoutId and wires its views in initViews;
 * onCreateView and onViewCreated are final and call these two in that order. onCreate fills the
 * bundle from saved state if there is one, otherwise from the arguments. onSaveInstanceState
 * writes the bundle back under one key. One static callback is shared by every instance.
 */
package com.zalrevio.libmediapreviewer.internal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalrevio.libmediapreviewer.MediaCallback;
import com.zalrevio.libmediapreviewer.component.MediaUtils;

public abstract class MediaBaseFragment extends Fragment {

    /**
     * Key under which the parameter bundle is stored in the saved instance state.
     */
    private static final String KEY_PARAMETERS = "key_parameters";
    /**
     * Set in onAttach from MediaUtils.getLocalizedContext, so it is null before the fragment is
     * attached.
     */
    protected Context localizedContext;


    /**
     * Set in onCreate, so read it only after that. It stays null when a saved state holds no
     * bundle under KEY_PARAMETERS.
     */
    @Nullable
    private Bundle parameters;
    /**
     * Static, so it is shared by this class and all subclasses and outlives any single fragment.
     */
    @Nullable
    public static MediaCallback mediaCallback;

    protected abstract void initViews(View view);


    @LayoutRes
    protected abstract int layoutId();

    /**
     * Builds clazz through its no-argument constructor and attaches bundle as its arguments. If
     * the class cannot be instantiated or accessed, the exception is printed and null is returned.
     */
    public static <T extends MediaBaseFragment> MediaBaseFragment newInstance(Class<T> clazz,@Nullable Bundle bundle){
        MediaBaseFragment me = null;
        try {
        me = clazz.newInstance();
        me.setArguments(bundle);
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            e.printStackTrace();
        }
        return me;
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (null != parameters) {
            outState.putBundle(KEY_PARAMETERS, parameters);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        localizedContext = MediaUtils.getLocalizedContext(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment reads the saved bundle, not its arguments, so changes made to the
        // bundle after creation are kept.
        if (null != savedInstanceState) {
            parameters = savedInstanceState.getBundle(KEY_PARAMETERS);
        } else {
            // Without arguments an empty bundle is used, so getParameters is not null on a fresh
            // start.
            parameters = null == getArguments() ? new Bundle() : getArguments();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutId(), container, false);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Returns the live bundle, not a copy, so edits to it are what onSaveInstanceState stores.
     */
    protected Bundle getParameters() {
        return parameters;
    }
    public static void setMediaCallback(@Nullable MediaCallback mediaCallback) {
        MediaBaseFragment.mediaCallback = mediaCallback;
    }
}
