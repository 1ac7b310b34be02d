/*
 * Shows one image in a zoomable view, loaded with Glide at a width of three screens, with an
 * optional watermark and rotation in 90-degree steps. displayImage builds the request and its
 * cache signature. When the load yields a bitmap, saveImage can write that already-transformed
 * bitmap to a PNG in the cache dir on an io thread and keep it as imageFile. getUri prefers that
 * file, so rotateImages can then load it with only a Rotate transform. The progress bar shows that
 * a load or save is running. While it is visible, rotation clicks are ignored.
 */
package com.zalrevio.libmediapreviewer.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.Rotate;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.zalrevio.libmediapreviewer.MediaOptions;
import com.zalrevio.libmediapreviewer.R;
import com.zalrevio.libmediapreviewer.component.MediaUtils;
import com.zalrevio.libmediapreviewer.component.WatermarkTransformation;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaImageItemFragment extends MediaBaseItemFragment {

    private ProgressBar progressBar;
    private ImageViewTouch imageView;
    private TextView tvDescription;
    /**
     * Set by rotateImages. While true, displayImage leaves the progress bar hidden and adds a
     * Rotate transform, and buildSignature adds no timestamp. Every visibility change clears it.
     */
    private boolean rotate;
    private LinearLayout llRotate;
    private ImageView ivRotateLeft;
    private ImageView ivRotateRight;
    /**
     * Kept between -270 and 270; a full turn either way wraps back to 0 in rotateImages.
     */
    private int currentRotationDegrees = 0;
    private int imageWidth;
    /**
     * PNG of the watermarked result written by saveImage, or null when none was saved or
     * setImageFile(null) cleared it.
     */
    private File imageFile;
    /**
     * Holds only the latest save, which onDestroy disposes.
     */
    private Disposable disposable;

    public MediaImageItemFragment() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.mediapreviewer_fragment_media_image_item;
    }

    @Override
    protected void initViews(View view) {
        progressBar = view.findViewById(R.id.progress_bar);
        imageView = view.findViewById(R.id.image_view);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        llRotate = view.findViewById(R.id.ll_rotate);
        ivRotateLeft = view.findViewById(R.id.iv_rotate_left);
        ivRotateRight = view.findViewById(R.id.iv_rotate_right);
        tvDescription = view.findViewById(R.id.tv_description);
        tvDescription.setText(getDescription());
        // Request width passed to Glide's override in displayImage and rotateImages, with the
        // height left at SIZE_ORIGINAL.
        imageWidth = QMUIDisplayHelper.getScreenWidth(imageView.getContext()) * 3;
        setTvDescriptionTextProperty();
        displayImage();
        rotateImageListener();
    }


    private void rotateImageListener() {
        Animation animationLeft = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.mediapreviewer_rotate_left);
        Animation animationRight = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.mediapreviewer_rotate_right);
        ivRotateLeft.setOnClickListener(v -> {
            // Clicks are ignored while a load or save is still running.
            if (progressBar.getVisibility() == View.VISIBLE) {
                return;
            }
            // Example: four left clicks give -90, -180, -270 and then -360, which rotateImages
            // resets to 0.
            currentRotationDegrees -= 90;
            rotateImages();
            imageView.startAnimation(animationLeft);

        });
        ivRotateRight.setOnClickListener(v -> {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return;
            }
            currentRotationDegrees += 90;
            rotateImages();
            imageView.startAnimation(animationRight);
        });
    }

    /**
     * With no saved file, the whole request is rebuilt with watermark and rotation. With a file,
     * that file already carries the watermark, so only Rotate is applied.
     */
    private synchronized void rotateImages() {
        rotate = true;
        if (currentRotationDegrees <= -360 || currentRotationDegrees >= 360) {
            currentRotationDegrees = 0;
        }
        if(imageFile == null) {
            displayImage();
        }else {
            // dontAnimate stops Glide adding its own transition on top of the view animation that
            // the click handler starts.
            Glide.with(this)
                    .load(getUri())
                    .fitCenter()
                    .override(imageWidth, Target.SIZE_ORIGINAL)
                    .dontAnimate()
                    .transform(new Rotate(currentRotationDegrees))
                    .into(imageView);
        }
    }

    @Override
    public Uri getUri() {
        // If the saved file has been removed from disk, the item's own path is used again.
        if(imageFile != null && imageFile.exists()){
            return Uri.fromFile(imageFile);
        }
        else{
            return super.getUri();
        }
    }

    public void setImageFile(File file){
        // Clearing the file also clears rotate, so the next displayImage shows the progress bar
        // and applies no rotation.
        if(file == null){
            rotate = false;
        }
        this.imageFile = file;
    }

    public void  displayImage() {
        // Returns when the fragment is detached, because Glide.with(this) and the watermark both
        // need a context.
        if(getContext() == null) {
            return;
        }
        if (!rotate) {
            progressBar.setVisibility(View.VISIBLE);
        }
        RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(this)
                .load(getUri())
                .fitCenter()
                .override(imageWidth, Target.SIZE_ORIGINAL)
                .signature(new ObjectKey(buildSignature()))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide go on and show the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Context context = getContext();
                        // Only a BitmapDrawable can be written to a file. For any other drawable
                        // the bar is hidden here; for a bitmap the subscriber in saveImage hides
                        // it.
                        if(context != null && resource instanceof BitmapDrawable) {
                            saveImage((BitmapDrawable) resource);
                        }else {
                            progressBar.setVisibility(View.GONE);
                        }
                        return false;
                    }
                })
                .error(R.drawable.mediapreviewer_icon_image_error);
        // The watermark is added before Rotate, so the mark turns with the image.
        List<BitmapTransformation> list = new ArrayList<>();
        MediaOptions options = getOptions();
        if(options != null){
            MediaOptions.TextProperty textProperty = options.getTextProperty();
            if(textProperty != null){
                MediaOptions.TextProperty.Content shadow = textProperty.getShadow();
                if(shadow != null ){
                    list.add( new WatermarkTransformation(getContext(),shadow));
                }
            }
        }
        if(rotate){
            list.add(new Rotate(currentRotationDegrees));
        }
        drawableRequestBuilder
                .transform( list.toArray(new BitmapTransformation[0]))
                .into(imageView);
    }

    /**
     * The key changes whenever the path, the file's modification time or the watermark settings
     * change, so Glide does not reuse an old result. Example: path "/a.jpg" changed at 1000 with
     * shadow text "W", size 12, color "0xFF0000", alpha 50 gives "/a.jpg1000W120xFF000050".
     */
    private String buildSignature() {
        StringBuilder builder = new StringBuilder(getPath());
        File file = new File(MediaUtils.realPath(getPath()));
        if(file.exists() && file.isFile()){
            builder.append(file.lastModified());
        }
        MediaOptions options = getOptions();
        if(options != null){
            MediaOptions.TextProperty textProperty = options.getTextProperty();
            if(textProperty != null){
                MediaOptions.TextProperty.Content shadow = textProperty.getShadow();
                if(shadow != null ){
                    builder.append(shadow.getText()).append(shadow.getSize()).append(shadow.getColor()).append(shadow.getAlpha());
                }
            }
            // With noCache the current time is appended, so each load outside rotation gets a new
            // key and misses the cache.
            if(options.isNoCache() && !rotate){
                builder.append(System.currentTimeMillis());
            }
        }
        return builder.toString();
    }

    private void saveImage(BitmapDrawable bitmapDrawable){
        // Emits true only when the PNG was written. It emits false when no watermark save was
        // asked for or the write failed. Success and error both hide the progress bar on the main
        // thread.
        disposable = Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            MediaOptions options = getOptions();
            if(options != null){
                MediaOptions.TextProperty textProperty = options.getTextProperty();
                if(textProperty != null) {
                    MediaOptions.TextProperty.Content shadow = textProperty.getShadow();
                    if (shadow != null && shadow.isSaveWatermark()) {
                        // The file name is a timestamp in the cache dir. Later rotations load this
                        // file through getUri(). The file of an earlier load is deleted first. The
                        // view's context stays valid when the fragment detaches during the save.
                        if (imageFile != null) {
                            imageFile.delete();
                        }
                        imageFile = new File(imageView.getContext().getCacheDir(), String.valueOf(System.currentTimeMillis()));
                        try (FileOutputStream out = new FileOutputStream(imageFile)) {
                            // PNG is lossless, so the quality of 100 has no effect on it.
                            bitmapDrawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                            emitter.onNext(true);
                            emitter.onComplete();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            emitter.onNext(false);
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((aBoolean) -> progressBar.setVisibility(View.GONE), e -> progressBar.setVisibility(View.GONE));
    }

    public void setControllerVisible(boolean visible) {
        // The views are null until initViews runs, so calls made before that are ignored.
        if (null == tvDescription) {
            return;
        }
        tvDescription.setVisibility(visible ? View.VISIBLE : View.GONE);
        llRotate.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page undoes zoom and rotation, so the image shows plain and upright when the
        // user comes back.
        if (null != imageView  && (!isVisibleToUser) && imageView.getScale() > 1) {
            imageView.resetMatrix();
        }
        if (null != imageView && (!isVisibleToUser) && currentRotationDegrees != 0) {
            currentRotationDegrees = 0;
            rotateImages();
        }
        // If a load is still running when the page is hidden, the saved file reference is dropped.
        if (!isVisibleToUser && null != progressBar && progressBar.getVisibility() == View.VISIBLE) {
            setImageFile(null);
        }
        // Cleared after the reset above, so the next displayImage shows the progress bar and adds
        // no Rotate.
        rotate = false;
    }

    private void setTvDescriptionTextProperty(){
        MediaOptions options = getOptions();
        if(null != options && options.getTextProperty() != null){
            MediaOptions.TextProperty.Content description = options.getTextProperty().getDescription();
            if(description != null) {
                try {
                    // A color such as "0xFF0000" becomes "#FF0000" for Color.parseColor. Any
                    // failure, including a missing color, falls back to white.
                    tvDescription.setTextColor(Color.parseColor(description.getColor().replace("0x", "#")));
                } catch (Exception e) {
                    e.printStackTrace();
                    tvDescription.setTextColor(Color.WHITE);
                }
                // TextView.setTextSize takes the value in sp.
                tvDescription.setTextSize(description.getSize());
            }
        }
    }


}
