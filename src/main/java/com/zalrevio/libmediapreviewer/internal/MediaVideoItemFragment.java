/*
 * Plays one video of the media previewer on a pager page. initViews builds a player for each
 * fragment, loads the item's URI with caching unless the options turn it off, and ties the big
 * play button to the playing state. Full screen uses static fields shared with the previewer:
 * videoLandscapePlayMode, the exit callback, and the pager whose paging gets locked. Turning to
 * another page pauses the player, and onDestroyView releases it and clears the shared full-screen
 * state when this page held it.
 */
package com.zalrevio.libmediapreviewer.internal;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zalrevio.libmediapreviewer.ErrCodeConst;
import com.zalrevio.libmediapreviewer.MediaOptions;
import com.zalrevio.libmediapreviewer.R;
import com.zalrevio.libmediapreviewer.component.MediaUtils;
import com.zalrevio.libmediapreviewer.component.PreviewViewPager;

/**
 * One video page: an ExoPlayer PlayerView with play/pause, position and duration, a big play button,
 * and a full-screen toggle that turns the activity to landscape and locks paging until it is left.
 */
public class MediaVideoItemFragment extends MediaBaseItemFragment {

    /**
     * Called from outside to leave full screen; it is set only while a page is full screen.
     */
    public interface MediaVideoCallback {
        void onExitScreen();
    }

    /**
     * True while a video page is full screen; MediaPreviewerFragment.dismiss then only leaves it.
     */
    public static boolean videoLandscapePlayMode;
    public static MediaVideoCallback mediaVideoCallback;
    /**
     * Static because the pager belongs to the previewer, not to a page; if it is not set before a
     * page goes full screen, paging is never locked.
     */
    private static PreviewViewPager viewPager;

    private PlayerView playerView;
    private SimpleExoPlayer player;
    private ImageView playBtn;
    private ImageView ivFullScreen;
    /**
     * This page's own full-screen state, separate from the shared videoLandscapePlayMode.
     */
    private boolean fullScreen;

    public static void setVideoPlayModeCallback(MediaVideoCallback callback) {
        mediaVideoCallback = callback;
    }

    public static void setViewPager(PreviewViewPager pager) {
        viewPager = pager;
    }

    @Override
    protected int layoutId() {
        return R.layout.mediapreviewer_fragment_media_video_item;
    }

    @Override
    protected void initViews(View view) {
        playerView = view.findViewById(R.id.player_view);
        playBtn = view.findViewById(R.id.play_btn);
        // The full-screen button sits inside the player's controller layout, so it is looked up on
        // playerView.
        ivFullScreen = playerView.findViewById(R.id.iv_full_screen);
        player = new SimpleExoPlayer.Builder(requireContext()).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The big button is hidden only while playing; pausing, buffering, ending and
                // errors all bring it back.
                playBtn.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (mediaCallback != null) {
                    mediaCallback.onError(ErrCodeConst.LOADING_ERROR, localizedContext.getString(R.string.media_preview_video_loading_err));
                }
            }
        });
        playerView.setPlayer(player);
        MediaOptions options = getOptions();
        // Caching is on by default and turns off only when options exist and ask for no cache.
        player.setMediaSource(MediaUtils.buildMediaSource(requireContext(), getUri(), options == null || !options.isNoCache()));
        player.prepare();
        playBtn.setOnClickListener(v -> {
            // Once playback has ended, play alone would not restart it, so the position goes back
            // to zero first.
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
            }
            player.play();
        });
        ivFullScreen.setOnClickListener(v -> setFullScreen(!fullScreen));
    }

    /**
     * Sets both the page flag and the shared flag, installs an exit callback that calls this with
     * false (or clears the callback), then turns the activity and locks or unlocks the pager;
     * leaving full screen sets portrait.
     */
    private void setFullScreen(boolean full) {
        fullScreen = full;
        videoLandscapePlayMode = full;
        setVideoPlayModeCallback(full ? () -> setFullScreen(false) : null);
        requireActivity().setRequestedOrientation(full ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ivFullScreen.setImageResource(full ? R.drawable.mediapreviewer_icon_exitfullscreen : R.drawable.mediapreviewer_icon_fullscreen);
        if (viewPager != null) {
            viewPager.setCanScroll(!full);
        }
    }

    /**
     * Shows or hides the player's controls with the previewer's bars; no effect before initViews.
     */
    public void setControllerVisible(boolean visible) {
        if (playerView == null) {
            return;
        }
        if (visible) {
            playerView.showController();
        } else {
            playerView.hideController();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page turned away from stops playing.
        if (!isVisibleToUser && player != null) {
            player.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (player != null) {
            player.release();
            player = null;
        }
        // Only the page that is full screen clears the shared state, so destroying any other page
        // leaves it alone.
        if (fullScreen) {
            videoLandscapePlayMode = false;
            mediaVideoCallback = null;
        }
    }
}
