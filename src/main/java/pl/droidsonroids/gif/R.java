package pl.droidsonroids.gif;

public final class R {
  private R() {
  }

  public static final class attr {
    private attr() {
    }

    public static final int alpha = 2130968638;

    public static final int font = 2130968858;

    public static final int fontProviderAuthority = 2130968860;

    public static final int fontProviderCerts = 2130968861;

    public static final int fontProviderFetchStrategy = 2130968862;

    public static final int fontProviderFetchTimeout = 2130968863;

    public static final int fontProviderPackage = 2130968864;

    public static final int fontProviderQuery = 2130968865;

    public static final int fontStyle = 2130968867;

    public static final int fontVariationSettings = 2130968868;

    public static final int fontWeight = 2130968869;

    public static final int freezesAnimation = 2130968879;

    public static final int gifSource = 2130968881;

    public static final int isOpaque = 2130968907;

    public static final int loopCount = 2130968997;

    public static final int ttcIndex = 2130969316;
  }

  public static final class color {
    private color() {
    }

    public static final int notification_action_color_filter = 2131100391;

    public static final int notification_icon_bg_color = 2131100392;

    public static final int primary_text_default_material_dark = 2131100399;

    public static final int ripple_material_light = 2131100410;

    public static final int secondary_text_default_material_dark = 2131100413;

    public static final int secondary_text_default_material_light = 2131100414;
  }

  public static final class dimen {
    private dimen() {
    }

    public static final int compat_button_inset_horizontal_material = 2131165277;

    public static final int compat_button_inset_vertical_material = 2131165278;

    public static final int compat_button_padding_horizontal_material = 2131165279;

    public static final int compat_button_padding_vertical_material = 2131165280;

    public static final int compat_control_corner_material = 2131165281;

    public static final int compat_notification_large_icon_max_height = 2131165282;

    public static final int compat_notification_large_icon_max_width = 2131165283;

    public static final int notification_action_icon_size = 2131165749;

    public static final int notification_action_text_size = 2131165750;

    public static final int notification_big_circle_margin = 2131165751;

    public static final int notification_content_margin_start = 2131165752;

    public static final int notification_large_icon_height = 2131165753;

    public static final int notification_large_icon_width = 2131165754;

    public static final int notification_main_column_padding_top = 2131165755;

    public static final int notification_media_narrow_margin = 2131165756;

    public static final int notification_right_icon_size = 2131165757;

    public static final int notification_right_side_padding_top = 2131165758;

    public static final int notification_small_icon_background_padding = 2131165759;

    public static final int notification_small_icon_size_as_large = 2131165760;

    public static final int notification_subtext_size = 2131165761;

    public static final int notification_top_pad = 2131165762;

    public static final int notification_top_pad_large_text = 2131165763;
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int notification_action_background = 2131231227;

    public static final int notification_bg = 2131231228;

    public static final int notification_bg_low = 2131231229;

    public static final int notification_bg_low_normal = 2131231230;

    public static final int notification_bg_low_pressed = 2131231231;

    public static final int notification_bg_normal = 2131231232;

    public static final int notification_bg_normal_pressed = 2131231233;

    public static final int notification_icon_background = 2131231234;

    public static final int notification_template_icon_bg = 2131231235;

    public static final int notification_template_icon_low_bg = 2131231236;

    public static final int notification_tile_bg = 2131231237;

    public static final int notify_panel_notification_icon_bg = 2131231238;
  }

  public static final class id {
    private id() {
    }

    public static final int action_container = 2131361852;

    public static final int action_divider = 2131361854;

    public static final int action_image = 2131361855;

    public static final int action_text = 2131361861;

    public static final int actions = 2131361863;

    public static final int async = 2131361888;

    public static final int blocking = 2131361909;

    public static final int bottom = 2131361910;

    public static final int chronometer = 2131361954;

    public static final int end = 2131362086;

    public static final int forever = 2131362169;

    public static final int icon = 2131362327;

    public static final int icon_group = 2131362328;

    public static final int info = 2131362354;

    public static final int italic = 2131362357;

    public static final int left = 2131362389;

    public static final int line1 = 2131362402;

    public static final int line3 = 2131362403;

    public static final int none = 2131362642;

    public static final int normal = 2131362643;

    public static final int notification_background = 2131362644;

    public static final int notification_main_column = 2131362645;

    public static final int notification_main_column_container = 2131362646;

    public static final int right = 2131362704;

    public static final int right_icon = 2131362706;

    public static final int right_side = 2131362707;

    public static final int start = 2131362785;

    public static final int tag_transition_group = 2131362830;

    public static final int tag_unhandled_key_event_manager = 2131362831;

    public static final int tag_unhandled_key_listeners = 2131362832;

    public static final int text = 2131362835;

    public static final int text2 = 2131362836;

    public static final int time = 2131362850;

    public static final int title = 2131362854;

    public static final int top = 2131362866;
  }

  public static final class integer {
    private integer() {
    }

    public static final int cancel_button_image_alpha = 2131427330;

    public static final int status_bar_notification_info_maxnum = 2131427336;
  }

  public static final class layout {
    private layout() {
    }

    public static final int notification_action = 2131558600;

    public static final int notification_action_tombstone = 2131558601;

    public static final int notification_template_custom_big = 2131558602;

    public static final int notification_template_icon_group = 2131558603;

    public static final int notification_template_part_chronometer = 2131558604;

    public static final int notification_template_part_time = 2131558605;
  }

  public static final class string {
    private string() {
    }

    public static final int status_bar_notification_info_overflow = 2131886823;
  }

  public static final class style {
    private style() {
    }

    public static final int TextAppearance_Compat_Notification = 2131951922;

    public static final int TextAppearance_Compat_Notification_Info = 2131951923;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131951924;

    public static final int TextAppearance_Compat_Notification_Time = 2131951925;

    public static final int TextAppearance_Compat_Notification_Title = 2131951926;

    public static final int Widget_Compat_NotificationActionContainer = 2131952041;

    public static final int Widget_Compat_NotificationActionText = 2131952042;
  }

  public static final class styleable {
    private styleable() {
    }

    public static final int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130968638, 2130968911
        };

    public static final int ColorStateListItem_alpha = 3;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_lStar = 2;

    public static final int ColorStateListItem_lStar = 4;

    public static final int[] FontFamily = { 2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866
        };

    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968858, 2130968867, 2130968868, 2130968869, 2130969316
        };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int FontFamily_fontProviderSystemFontFamily = 6;

    public static final int[] GifTextureView = { 2130968881, 2130968907
        };

    public static final int GifTextureView_gifSource = 0;

    public static final int GifTextureView_isOpaque = 1;

    public static final int[] GifView = { 2130968879, 2130968997
        };

    public static final int GifView_freezesAnimation = 0;

    public static final int GifView_loopCount = 1;

    public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    public static final int[] GradientColorItem = { 16843173, 16844052
        };

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;
  }
}
