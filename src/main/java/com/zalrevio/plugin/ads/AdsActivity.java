/*
 * Shows a full-screen launch ad from a local image file, with an optional skip label and
 * countdown, and closes itself when the countdown runs out or a click is handled. The static start
 * methods read the ad config from preferences as JSON and hand the config, image path and onlyOpen
 * flag to the activity as intent extras, which onCreate and launchGuide read back. An RxJava
 * interval ticks once a second on the main thread to update the countdown and calls launchGuide
 * when it completes. onClick disposes that timer before calling launchGuide itself. launchGuide
 * either just finishes or first tries to open a guide activity by class name.
 */
package com.zalrevio.plugin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * 启动广告
 */
public class AdsActivity extends Activity {

    /**
     * Intent extra keys written by start and read back in onCreate and launchGuide.
     */
    private static final String ADS_CONFIG = "ads_config";
    private static final String ADS_IMAGE = "ads_image";
    private static final String ONLY_OPEN = "only_open";

    /**
     * 启动广告页
     */
    public static boolean start(Context context, boolean onlyOpen) {
        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
        AdsConfig config = GsonInit.fromJson(prefs.getAdsConfig(), AdsConfig.class);
        // Launches only when the stored JSON parses to a non-null config and its asInterval check
        // passes; otherwise no activity starts and the caller gets false.
        if (config != null && config.asInterval()) {
            start(context, config, prefs.getAdsPath(), onlyOpen);
            return true;
        }
        return false;
    }

    public static void start(Context context, AdsConfig config, String adsPath, boolean onlyOpen) {
        Intent intent = new Intent(context, AdsActivity.class);
        // onCreate reads this back with getParcelableExtra, so AdsConfig has to travel as a
        // Parcelable.
        intent.putExtra(ADS_CONFIG, config);
        intent.putExtra(ADS_IMAGE, adsPath);
        intent.putExtra(ONLY_OPEN, onlyOpen);
        context.startActivity(intent);
    }

    ImageView mImageView;
    TextView mSkipNum;
    TextView mSkipText;
    LinearLayout mLayoutSkip;

    private AdsConfig config;
    private Disposable subscribe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero animation resources turn off the transition into this screen.
        overridePendingTransition(0, 0);
        // The four view fields are assigned nowhere else in this class, so this must run before
        // any of them is used below.
        ViewInjector.inject(this);
        String adsPath = getIntent().getStringExtra(ADS_IMAGE);
        config = getIntent().getParcelableExtra(ADS_CONFIG);
        // decodeFile yields null if the path is missing or undecodable, which leaves the image
        // view empty.
        mImageView.setImageBitmap(BitmapFactory.decodeFile(adsPath));
        if (config.isSkippable()) {
            mSkipText.setVisibility(View.VISIBLE);
            // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse,
            // which would fail onCreate.
            mSkipText.setTextColor(Color.parseColor(config.getSkipTextColor()));
        }
        if (config.isShowDuration()) {
            mSkipNum.setVisibility(View.VISIBLE);
            mSkipNum.setTextColor(Color.parseColor(config.getCountDownTextColor()));
        }
        // The shared container is shown if either the skip text or the countdown is visible.
        if (config.isSkippable() || config.isShowDuration()) {
            mLayoutSkip.setVisibility(View.VISIBLE);
            mLayoutSkip.setBackgroundColor(Color.parseColor(config.getSkipBtnBgColor()));
        }
        // The interval emits 0 at once and then every second, and take cuts it off after duration
        // milliseconds. With 2500 ms, ticks at 0, 1000 and 2000 ms show 2, 1, 0, then onComplete
        // runs.
        Observable.interval(0, 1000, TimeUnit.MILLISECONDS)
                .take(config.getDuration(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The handle is kept so onDestroy and onClick can cancel the timer.
                        subscribe = d;
                    }

                    @Override
                    public void onNext(Long value) {
                        // Integer division gives whole seconds left. With duration 3000, tick 0
                        // shows 3 and tick 2 shows 1.
                        mSkipNum.setText(String.valueOf(config.getDuration() / 1000 - value));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error is only logged and launchGuide is not called, so the screen
                        // stays open.
                        Timber.e(e);
                    }

                    @Override
                    public void onComplete() {
                        launchGuide();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onComplete from calling launchGuide after the activity is gone.
        if (subscribe != null) subscribe.dispose();
    }

    /**
     * A skip click is ignored unless the ad is skippable, and an image click is ignored when
     * params is empty; otherwise an event with params is posted. Any other id goes straight on to
     * close the screen.
     */
    public void onClick(String id) {
        switch (id) {
            case "skip":
                if (!config.isSkippable()) return;
                CoreEvent.post(103, config.getParams());
                break;
            case "image":
                if (TextUtils.isEmpty(config.getParams())) return;
                CoreEvent.post(102, config.getParams());
                break;
        }
        // The timer is cancelled first so its onComplete cannot call launchGuide a second time.
        if (subscribe != null) subscribe.dispose();
        launchGuide();
    }

    /**
     * Left empty so the back button cannot dismiss the ad.
     */
    @Override
    public void onBackPressed() {
    }

    public void launchGuide() {
        // When onlyOpen is set, the screen just closes without trying the guide.
        boolean onlyOpen = getIntent().getBooleanExtra(ONLY_OPEN, false);
        if (onlyOpen) {
            finish();
            return;
        }
        if (SystemHelper.canLaunchGuide(this)) {
            // The guide is addressed by class name. If no such activity is present, startActivity
            // throws, and the error is logged instead of crashing.
            try {
                Intent intent = new Intent();
                intent.setClassName(this, "com.zalrevio.plugin.guide.GuideActivity");
                startActivity(intent);
            } catch (Exception e) {
                Timber.e("未添加引导页插件");
            }
        }
        // Finishes whether or not the guide was started.
        finish();
    }
}
