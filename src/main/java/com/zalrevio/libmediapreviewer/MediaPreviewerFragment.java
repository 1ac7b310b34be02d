/*
 * Shows a full-screen pager of images and videos over an Activity and tears it down again.
 * newInstance packs the media list and options into arguments, show attaches the fragment in a new
 * full-size container, and onCreate unpacks the arguments. initViews then builds one page fragment
 * per item, wires the bars, listeners and save dialog, and opens the chosen page. Remote items
 * start as placeholder pages, which are replaced by a video or image page when they report their
 * type. The bars, save button and page counter follow the current page, and dismiss removes
 * everything and reports onClose.
 */
package com.zalrevio.libmediapreviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.libmediapreviewer.component.MediaStoreExecutor;
import com.zalrevio.libmediapreviewer.component.MediaUtils;
import com.zalrevio.libmediapreviewer.component.PreviewViewPager;
import com.zalrevio.libmediapreviewer.internal.MediaBaseFragment;
import com.zalrevio.libmediapreviewer.internal.MediaBaseItemFragment;
import com.zalrevio.libmediapreviewer.internal.MediaImageItemFragment;
import com.zalrevio.libmediapreviewer.internal.MediaPreItemFragment;
import com.zalrevio.libmediapreviewer.internal.MediaVideoItemFragment;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.util.QMUIViewHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 图片视频预览界面
 */
public class MediaPreviewerFragment extends MediaBaseFragment {

    // classValue
    private final MediaStoreExecutor mediaStoreExecutor = new MediaStoreExecutor();
    /**
     * One page fragment per entry of mediaPaths, in the same order. The pager adapter reads this
     * list directly, and placeholder pages are replaced in it by index.
     */
    private List<MediaBaseItemFragment> fragmentList;
    private List<MediaBean> mediaPaths;
    private MediaOptions mediaOptions;
    /**
     * Built at the end of setupViewPager. The long-click listener uses it when pressed, so it
     * exists before any long click can arrive.
     */
    private QMUIDialog saveMediaQMUIDialog;
    // layoutView
    private PreviewViewPager viewPager;
    private FrameLayout topBar;
    private LinearLayout bottomBar;
    private ImageView closeBtn;
    private TextView pageNumber;
    private TextView saveBtn;
    private ProgressBar saveProgress;
    private TextView bottomLeft;
    private TextView bottomRight;
    // const
    private static final String EXTRA_PATHS = "extra_paths";
    private static final String EXTRA_OPTIONS = "extra_options";

    /**
     * 创建预览器实例
     */
    public static MediaPreviewerFragment newInstance(List<MediaBean> mediaPaths, MediaOptions mediaOptions) {
        // The list is stored as a Serializable, so the List passed in must be one, such as an
        // ArrayList. onCreate reads both entries back under the same keys.
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PATHS, (Serializable) mediaPaths);
        args.putParcelable(EXTRA_OPTIONS, mediaOptions);
        return (MediaPreviewerFragment) newInstance(MediaPreviewerFragment.class, args);
    }

    /**
     * Refuses with false if the activity already holds a previewer container, so a second show on
     * the same activity adds nothing. The activity must be a FragmentActivity for the cast below.
     */
    public synchronized boolean show(Activity activity) {
        if (activity.findViewById(R.id.mediapreviewer_container) != null) {
            return false;
        }
        FrameLayout parentLayout = new FrameLayout(activity);
        parentLayout.setId(R.id.mediapreviewer_container);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Layers the new container above the existing content at full size.
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state.
        activity.addContentView(parentLayout, layoutParams);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(parentLayout.getId(), this).commitAllowingStateLoss();
        return true;
    }

    /**
     * 隐藏控制器
     * 如果有视频横屏的场合，则还原竖屏
     *
     * @return 关闭了预览器则true；只退出了视频横屏或无法关闭则false
     */
    public synchronized boolean dismiss() {

        // While a video plays in landscape and its callback is set, dismiss only asks the video
        // page to leave full screen and returns false, so the previewer stays open.
        if (MediaVideoItemFragment.videoLandscapePlayMode) {
            if (MediaVideoItemFragment.mediaVideoCallback != null) {
                MediaVideoItemFragment.mediaVideoCallback.onExitScreen();
                return false;
            }
        }

        FragmentActivity activity;
        // A detached fragment has no activity to remove anything from.
        if (getActivity() == null) {
            return false;
        } else {
            activity = getActivity();
        }

        // This is the container id that show created. Without that container, or without a parent
        // to detach it from, dismiss reports false.
        ViewGroup parentLayout = activity.findViewById(R.id.mediapreviewer_container);
        if (parentLayout == null || !(parentLayout.getParent() instanceof ViewGroup)) {
            return false;
        }

        // Landscape mode reaches this point only when no video callback is set, so the activity is
        // put back to portrait directly.
        if (MediaVideoItemFragment.videoLandscapePlayMode) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // runOnUiThread runs at once on the UI thread and posts otherwise, so off the UI thread
        // onClose below can fire before the views are gone. commitNow removes the fragment before
        // its container view is detached.
        activity.runOnUiThread(
                () -> {
                    activity.getSupportFragmentManager().beginTransaction().remove(MediaPreviewerFragment.this).commitNowAllowingStateLoss();
                    ((ViewGroup) parentLayout.getParent()).removeView(parentLayout);
                });

        // Clearing the callback after onClose keeps a repeated dismiss from reporting close twice.
        if (mediaCallback != null) {
            mediaCallback.onClose();
            mediaCallback = null;
        }

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unchecked cast back to the list that newInstance stored.
        this.mediaPaths = (List<MediaBean>) getParameters().getSerializable(EXTRA_PATHS);
        this.mediaOptions = getParameters().getParcelable(EXTRA_OPTIONS);
    }

    @Override
    protected int layoutId() {
        return R.layout.mediapreviewer_fragment_media_previewer;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initViews(View rootView) {
        viewPager = rootView.findViewById(R.id.view_pager);
        topBar = rootView.findViewById(R.id.top_bar);
        closeBtn = rootView.findViewById(R.id.close_btn);
        pageNumber = rootView.findViewById(R.id.page_number);
        saveBtn = rootView.findViewById(R.id.save_btn);
        saveProgress = rootView.findViewById(R.id.save_progress);
        bottomBar = rootView.findViewById(R.id.bottom_bar);
        bottomLeft = rootView.findViewById(R.id.tv_bottom_left);
        bottomRight = rootView.findViewById(R.id.tv_bottom_right);

        // 做一个检测，判断布局是否延伸到状态栏下面
        int visibility = requireActivity().getWindow().getDecorView().getSystemUiVisibility();
        // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN：内容布局到状态栏区域的flag
        boolean fullscreen = (visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // 在内容延伸到状态栏下面的情况下，顶部栏让出状态栏的高度
        if (fullscreen) {
            // 得到一个状态栏高度
            int statusHeight = QMUIStatusBarHelper.getStatusbarHeight(getContext());
            // 为View添加一个padding
            QMUIViewHelper.setPaddingTop(topBar, statusHeight);
        }

        // localizedContext comes from the base class and supplies the save label.
        saveBtn.setText(localizedContext.getString(R.string.media_preview_save));
        setBottomLRTextProperty();

        // setupListener needs only the views. setupViewPager fills fragmentList, which the counter
        // and the clamp below depend on.
        setupListener();

        setupViewPager();

        // Starts at 1/N. If setCurrentItem moves off page 0, onPageSelected rewrites the counter
        // with the real position.
        pageNumber.setText(MessageFormat.format("{0}/{1}", 1, fragmentList.size()));
        // Clamps the requested index into range: with 5 pages, 7 becomes 4 and -2 becomes 0.
        int currentItem = Math.max(0, Math.min(mediaOptions.getSelectedIndex(), fragmentList.size() - 1));
        viewPager.setCurrentItem(currentItem);

        if (mediaCallback != null) {
            mediaCallback.onOpen();
        }

        // Hands the pager to the static video-page state, the same class whose landscape flag and
        // callback dismiss reads.
        MediaVideoItemFragment.setViewPager(viewPager);
    }

    /**
     * Does nothing without options or text properties. Each bottom button is styled only if its
     * Content is present.
     */
    private void setBottomLRTextProperty() {
        if (mediaOptions == null || mediaOptions.getTextProperty() == null) {
            return;
        }

        MediaOptions.TextProperty property = mediaOptions.getTextProperty();

        MediaOptions.TextProperty.Content bottomLeftP = property.getLeftBtn();
        if (bottomLeftP != null) {
            bottomLeft.setText(bottomLeftP.getText());
            try {
                // Rewriting 0x to # makes 0x80FFFFFF parse as #80FFFFFF. A bad string, or a null
                // colour that raises a NullPointerException, lands in the catch and the text turns
                // white.
                bottomLeft.setTextColor(Color.parseColor(bottomLeftP.getColor().replace("0x", "#")));
            } catch (Exception e) {
                e.printStackTrace();
                bottomLeft.setTextColor(Color.WHITE);
            }
            // Passed as-is to setTextSize, which reads the value in scaled pixels.
            bottomLeft.setTextSize(bottomLeftP.getSize());
        }

        MediaOptions.TextProperty.Content bottomRightP = property.getRightBtn();
        if (bottomRightP != null) {
            bottomRight.setText(bottomRightP.getText());
            try {
                // Same colour rule and white fallback as the left button.
                bottomRight.setTextColor(Color.parseColor(bottomRightP.getColor().replace("0x", "#")));
            } catch (Exception e) {
                e.printStackTrace();
                bottomRight.setTextColor(Color.WHITE);
            }
            bottomRight.setTextSize(bottomRightP.getSize());
        }
    }

    private void setupListener() {

        // Closing goes through dismiss, so during landscape video the first tap only leaves full
        // screen.
        closeBtn.setOnClickListener(v -> dismiss());

        saveBtn.setOnClickListener(v -> saveToAlbum());

        // Taps are reported to the host by side name only, "left" or "right".
        bottomLeft.setOnClickListener(v -> {
            if (mediaCallback != null) {
                mediaCallback.onBtnClick("left");
            }
        });

        bottomRight.setOnClickListener(v -> {
            if (mediaCallback != null) {
                mediaCallback.onBtnClick("right");
            }
        });
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    private void setupViewPager() {
        // Pages follow mediaPaths order. URLs starting with http (https too) get a placeholder
        // page. Local paths get a video page when MediaUtils.isVideo says so, and an image page
        // otherwise.
        fragmentList = new ArrayList<>();

        for (MediaBean data : this.mediaPaths) {
            MediaBaseItemFragment fragment = null;
            String url = data.getUrl();
            String description = data.getDescription();
            if (url.startsWith("http")) {
                fragment = MediaBaseItemFragment.newInstance(MediaPreItemFragment.class, url, mediaOptions, description);
            } else {
                if (MediaUtils.isVideo(url)) {
                    fragment = MediaBaseItemFragment.newInstance(MediaVideoItemFragment.class, url, mediaOptions, description);
                } else {
                    fragment = MediaBaseItemFragment.newInstance(MediaImageItemFragment.class, url, mediaOptions, description);
                }
            }
            fragmentList.add(fragment);
        }

        for (int i = 0; i < fragmentList.size(); i++) {
            MediaBaseItemFragment fragment = fragmentList.get(i);
            // The index is captured per page so the callback later replaces the right slot.
            final int index = i;

            // A placeholder calls back once it knows its type. The replacement keeps the
            // placeholder's path and description.
            if (fragment instanceof MediaPreItemFragment) {
                ((MediaPreItemFragment) fragment).setCallback(isVideo -> {
                    MediaBaseItemFragment newFragment;
                    if (isVideo) {
                        newFragment = MediaBaseItemFragment.newInstance(MediaVideoItemFragment.class, fragment.getPath(), mediaOptions, fragment.getDescription());
                    } else {
                        newFragment = MediaBaseItemFragment.newInstance(MediaImageItemFragment.class, fragment.getPath(), mediaOptions, fragment.getDescription());
                    }

                    // Ignored until the adapter is set below. After that, swapping the slot and
                    // notifying lets getItemPosition drop the old fragment, and the bars are shown
                    // again for the current page.
                    if (viewPager.getAdapter() != null) {
                        fragmentList.set(index, newFragment);
                        viewPager.getAdapter().notifyDataSetChanged();
                        setBarVisible(true, viewPager.getCurrentItem());
                    }
                });
            }
        }

        // Built on the child fragment manager, so this fragment owns the page fragments.
        FragmentStatePagerAdapter fragmentPagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragmentList.get(i);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }

            // Any page fragment not at the current position, including a replaced one whose
            // indexOf is -1, reports POSITION_NONE and is rebuilt on notifyDataSetChanged. Every
            // other case reports POSITION_UNCHANGED.
            @Override
            public int getItemPosition(@NonNull Object object) {
                if ((object instanceof MediaBaseItemFragment)) {
                    if (viewPager.getCurrentItem() != fragmentList.indexOf(object)) {
                        return PagerAdapter.POSITION_NONE;
                    }
                }
                return PagerAdapter.POSITION_UNCHANGED;
            }
        };

        viewPager.setAdapter(fragmentPagerAdapter);

        // On each page change this tells the host and keeps the bars' show/hide state while
        // applying it to the new page type. It then updates the counter and shows progress instead
        // of the save button while mediaStoreExecutor.inStore reports this position.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mediaCallback != null) {
                    mediaCallback.onTurnPages(position);
                }

                setBarVisible(topBar.getVisibility() == View.VISIBLE, position);
                pageNumber.setText(MessageFormat.format("{0}/{1}", position + 1, fragmentList.size()));
                updateSaveWidget(!mediaStoreExecutor.inStore(position));
            }
        });

        // A tap flips both bars according to the top bar's current state.
        viewPager.setOnClickListener((view) -> {
            boolean visible = topBar.getVisibility() != View.VISIBLE;
            setBarVisible(visible, viewPager.getCurrentItem());
        });

        // A long press opens the save menu and consumes the event.
        viewPager.setOnLongClickListener(v -> {
            saveMediaQMUIDialog.show();
            return true;
        });

        QMUIDialog.MenuDialogBuilder builder = new QMUIDialog.MenuDialogBuilder(getContext());
        // Whichever item is picked, the handler closes the dialog and saves the current page.
        saveMediaQMUIDialog = builder.addItems(localizedContext.getResources().getStringArray(R.array.dialog_item), (dialog, which) -> {
            dialog.dismiss();
            saveToAlbum();
        }).create();

        // The pager is still on item 0 here, because initViews calls setCurrentItem only after
        // this method returns.
        setBarVisible(true, viewPager.getCurrentItem());
    }

    /**
     * The top bar always follows visible. On image pages the bottom bar follows too, and
     * setInsideLLRotateCanClick gets the opposite value. On video pages the bottom bar stays gone
     * and the flag is true. Placeholder pages change only the top bar. position must index
     * fragmentList.
     */
    private void setBarVisible(boolean visible, int position) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        topBar.setVisibility(visibility);
        MediaBaseItemFragment fragment = fragmentList.get(position);
        if (fragment instanceof MediaImageItemFragment) {
            bottomBar.setVisibility(visibility);
            viewPager.setInsideLLRotateCanClick(!visible);
            ((MediaImageItemFragment) fragment).setControllerVisible(visible);
        }
        if (fragment instanceof MediaVideoItemFragment) {
            bottomBar.setVisibility(View.GONE);
            viewPager.setInsideLLRotateCanClick(true);
            ((MediaVideoItemFragment) fragment).setControllerVisible(visible);
        }
    }

    /**
     * Saves the current page through mediaStoreExecutor, keyed by page index, as a video or an
     * image according to the page type. The flag given to the completion lambda goes straight to
     * updateSaveWidget.
     */
    private void saveToAlbum() {
        if (getContext() == null) {
            return;
        }

        int currentItem = viewPager.getCurrentItem();
        Uri currentUri = fragmentList.get(currentItem).getUri();
        boolean isVideo = fragmentList.get(currentItem) instanceof MediaVideoItemFragment;

        mediaStoreExecutor.execute(localizedContext, currentItem, currentUri, isVideo, (success, u) -> updateSaveWidget(success));
    }

    /**
     * true shows the save button and hides the progress bar, and false does the reverse. INVISIBLE
     * keeps the layout space of whichever view is hidden.
     */
    private void updateSaveWidget(boolean showSaveBtn) {
        if (showSaveBtn) {
            saveBtn.setVisibility(View.VISIBLE);
            saveProgress.setVisibility(View.INVISIBLE);
        } else {
            saveBtn.setVisibility(View.INVISIBLE);
            saveProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 替换指定位置的图片，参数为 [路径, 位置]
     */
    public void setNewImagePath(Object pBody) {
        // pBody must be a JSONArray holding [path, position]. For example, ["/a.jpg", 2] with 5
        // pages replaces page 2 if that page is an image.
        JSONArray jsonArray = (JSONArray) pBody;
        try {
            String path = jsonArray.getString(0);
            int position = jsonArray.getInt(1);
            // An out-of-range position or an empty or null path gives a parameter error and
            // changes nothing.
            if (position < 0
                    || position >= fragmentList.size()
                    || TextUtils.isEmpty(path)) {
                if (mediaCallback != null) {
                    mediaCallback.onReplaceError(ErrCodeConst.PARAMETER_ERROR, getString(R.string.media_preview_parameter_err));
                }
            } else {
                MediaBaseItemFragment itemFragment = fragmentList.get(position);
                // Only image pages can be replaced. Video and placeholder pages get the
                // replace-position error.
                if (itemFragment instanceof MediaImageItemFragment) {
                    MediaImageItemFragment imageItemFragment = (MediaImageItemFragment) fragmentList.get(position);

                    // Records the new path in mediaPaths at the same index and keeps the old
                    // description.
                    MediaBean mediaBean = new MediaBean(path, imageItemFragment.getDescription());
                    mediaPaths.set(position, mediaBean);

                    // The existing fragment is reused: it gets new arguments, its image file is
                    // cleared, and then it displays again.
                    imageItemFragment.setNewArguments(path, mediaOptions);
                    fragmentList.set(position, imageItemFragment);

                    imageItemFragment.setImageFile(null);
                    imageItemFragment.displayImage();

                    if (mediaCallback != null) {
                        mediaCallback.onReplaceSuccess();
                    }
                } else {
                    if (mediaCallback != null) {
                        mediaCallback.onReplaceError(ErrCodeConst.PARAMETER_ERROR, getString(R.string.media_preview_replace_position_err));
                    }
                }
            }
        } catch (JSONException e) {
            // A missing element or a non-integer position raises JSONException, which is reported
            // as a parameter error.
            e.printStackTrace();
            if (mediaCallback != null) {
                mediaCallback.onReplaceError(ErrCodeConst.PARAMETER_ERROR, getString(R.string.media_preview_parameter_err));
            }
        }
    }
}
