package com.zalrevio.libmediapreviewer;

public final class R {
  private R() {}

  public static final class anim {
    public static final int mediapreviewer_rotate_left = 2130837545;

    public static final int mediapreviewer_rotate_right = 2130837546;

    private anim() {}
  }

  public static final class array {
    public static final int dialog_item = 2130903040;

    private array() {}
  }

  public static final class drawable {
    public static final int mediapreviewer_bg_bottom = 2131230948;

    public static final int mediapreviewer_bg_play = 2131230949;

    public static final int mediapreviewer_bg_top = 2131230950;

    public static final int mediapreviewer_icon_close = 2131230951;

    public static final int mediapreviewer_icon_exitfullscreen = 2131230952;

    public static final int mediapreviewer_icon_fullscreen = 2131230953;

    public static final int mediapreviewer_icon_image_error = 2131230954;

    public static final int mediapreviewer_icon_rotate_letf = 2131230955;

    public static final int mediapreviewer_icon_rotate_right = 2131230956;

    public static final int mediapreviewer_icon_video_pause = 2131230957;

    public static final int mediapreviewer_icon_video_play = 2131230958;

    public static final int mediapreviewer_icon_video_play_big = 2131230959;

    public static final int mediapreviewer_shadow_bg = 2131230960;

    private drawable() {}
  }

  public static final class id {
    public static final int bottom_bar = 2131296367;

    public static final int close_btn = 2131296443;

    public static final int exo_duration = 2131296533;

    public static final int exo_pause = 2131296538;

    public static final int exo_play = 2131296539;

    public static final int exo_position = 2131296540;

    public static final int image_view = 2131296622;

    public static final int iv_full_screen = 2131296642;

    public static final int iv_rotate_left = 2131296643;

    public static final int iv_rotate_right = 2131296644;

    public static final int ll_rotate = 2131296662;

    public static final int mediapreviewer_container = 2131296692;

    public static final int page_number = 2131296764;

    public static final int play_btn = 2131296778;

    public static final int player_view = 2131296779;

    public static final int progress_bar = 2131296784;

    public static final int save_btn = 2131296834;

    public static final int save_progress = 2131296837;

    public static final int shadow_shape = 2131296861;

    public static final int top_bar = 2131296970;

    public static final int tv_bottom_left = 2131296987;

    public static final int tv_bottom_right = 2131296988;

    public static final int tv_description = 2131296992;

    public static final int view_pager = 2131297019;

    private id() {}
  }

  public static final class layout {
    public static final int mediapreviewer_fragment_media_image_item = 2131492972;

    public static final int mediapreviewer_fragment_media_pre_item = 2131492973;

    public static final int mediapreviewer_fragment_media_previewer = 2131492974;

    public static final int mediapreviewer_fragment_media_video_item = 2131492975;

    public static final int mediapreviewer_layout_video_control_view = 2131492976;

    private layout() {}
  }

  public static final class string {
    public static final int media_preview_parameter_err = 2131755293;

    public static final int media_preview_replace_position_err = 2131755294;

    public static final int media_preview_save = 2131755295;

    public static final int media_preview_save_success = 2131755296;

    public static final int media_preview_video_loading_err = 2131755297;

    private string() {}
  }
}
