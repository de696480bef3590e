/*
 * Gives each of 702 names a fixed int, so other code can refer to an item by name instead of by
 * number. Every value shares the top half 0x7F09, and the values count up by one from ALT at
 * 0x7F090000 to zoom at 0x7F0902BD. The names are ordered by character code, so uppercase names
 * come first, then lowercase ones, and an underscore falls between capitals and small letters. No
 * method reads or changes these values, and every field is a compile-time constant. Any code that
 * uses one therefore gets the number copied into it when that code is built.
 */
package screen.recorder;

/**
 * Declared final and holding only static constants, so there is nothing to override or
 * instantiate; the dollar sign is an ordinary Java identifier character, so callers write
 * R$id.zoom exactly as named.
 */
public final class R$id {
  /**
   * Starts the sequence at low half 0x0000, index 0. Each later constant is exactly one higher, so
   * the low 16 bits give a constant's position; for example, SYM at 0x7F090007 is the eighth
   * entry.
   */
  public static final int ALT = 0x7F090000;

  /**
   * Each field is static final with a literal value, which makes it a constant variable in Java.
   * Classes that read CTRL get 0x7F090001 copied into them at compile time, so after a value
   * changes here, a caller sees the new number only once that caller is recompiled.
   */
  public static final int CTRL = 0x7F090001;

  /**
   * Sorts after CTRL because names are compared by character code: at the second letter, 'T' is
   * 0x54 and 'r' is 0x72. So CTRL takes 0x7F090001 and CropOverlayView takes 0x7F090002.
   */
  public static final int CropOverlayView = 0x7F090002;

  public static final int FUNCTION = 0x7F090003;

  /**
   * Only the first letter places this name: 'I' (0x49) lies between 'F' (0x46) of FUNCTION and 'M'
   * (0x4D) of META. That gives it 0x7F090004, and the underscore and lowercase part never come
   * into play.
   */
  public static final int ImageView_image = 0x7F090004;

  public static final int META = 0x7F090005;

  public static final int SHIFT = 0x7F090006;

  /**
   * Last of the names that begin with a capital. Uppercase codes 0x41 to 0x5A all precede
   * lowercase 0x61 to 0x7A, so the lowercase run starts right after, with about at 0x7F090008.
   */
  public static final int SYM = 0x7F090007;

  public static final int about = 0x7F090008;

  /**
   * Precedes action_bar because the digit '0' (0x30) sorts below '_' (0x5F), so action0 is
   * 0x7F090009 and action_bar is 0x7F09000A. A name that is a whole prefix of another, such as
   * action_bar before action_bar_activity_content, also comes first.
   */
  public static final int action0 = 0x7F090009;

  public static final int action_bar = 0x7F09000A;

  public static final int action_bar_activity_content = 0x7F09000B;

  public static final int action_bar_container = 0x7F09000C;

  public static final int action_bar_root = 0x7F09000D;

  public static final int action_bar_spinner = 0x7F09000E;

  public static final int action_bar_subtitle = 0x7F09000F;

  public static final int action_bar_title = 0x7F090010;

  public static final int action_container = 0x7F090011;

  public static final int action_context_bar = 0x7F090012;

  public static final int action_divider = 0x7F090013;

  public static final int action_image = 0x7F090014;

  public static final int action_menu_divider = 0x7F090015;

  public static final int action_menu_presenter = 0x7F090016;

  public static final int action_mode_bar = 0x7F090017;

  public static final int action_mode_bar_stub = 0x7F090018;

  public static final int action_mode_close_button = 0x7F090019;

  public static final int action_text = 0x7F09001A;

  public static final int action_view = 0x7F09001B;

  public static final int actions = 0x7F09001C;

  public static final int activity_chooser_view_content = 0x7F09001D;

  /**
   * The ad_ names follow activity_chooser_view_content because their second letter 'd' (0x64) is
   * above 'c' (0x63). The whole ad_ group is then ordered by the letters after the shared prefix.
   */
  public static final int ad_action = 0x7F09001E;

  public static final int ad_choice = 0x7F09001F;

  public static final int ad_click_action = 0x7F090020;

  public static final int ad_desc = 0x7F090021;

  public static final int ad_fragment_content = 0x7F090022;

  public static final int ad_icon = 0x7F090023;

  public static final int ad_image = 0x7F090024;

  public static final int ad_main_image = 0x7F090025;

  /**
   * After the shared ad_splash_ prefix, the next letters 'a', 'b', 'c' and 't' set the order. That
   * puts ad_splash_ad_container at 0x7F090026, ad_splash_btm_container at 0x27,
   * ad_splash_container at 0x28 and ad_splash_title at 0x29.
   */
  public static final int ad_splash_ad_container = 0x7F090026;

  public static final int ad_splash_btm_container = 0x7F090027;

  public static final int ad_splash_container = 0x7F090028;

  public static final int ad_splash_title = 0x7F090029;

  public static final int ad_title = 0x7F09002A;

  public static final int add = 0x7F09002B;

  public static final int adjust_height = 0x7F09002C;

  public static final int adjust_width = 0x7F09002D;

  public static final int agreement = 0x7F09002E;

  public static final int agreement_policy = 0x7F09002F;

  /**
   * Because values follow name order, adding or removing a name before any point changes the
   * number of every constant after it. Code that stores or compares raw numbers instead of these
   * field names would then see different values.
   */
  public static final int alertTitle = 0x7F090030;

  public static final int all = 0x7F090031;

  public static final int always = 0x7F090032;

  public static final int app_version = 0x7F090033;

  public static final int async = 0x7F090034;

  public static final int audio = 0x7F090035;

  public static final int audio_file_path = 0x7F090036;

  public static final int auto = 0x7F090037;

  public static final int automatic = 0x7F090038;

  /**
   * The back_ names take 0x7F090039 to 0x7F09003D, and background follows at 0x7F09003E. At the
   * fifth character, '_' (0x5F) is below 'g' (0x67), so every back_ name sorts ahead of
   * background.
   */
  public static final int back = 0x7F090039;

  public static final int back_nav = 0x7F09003A;

  public static final int back_tiny = 0x7F09003B;

  public static final int back_title = 0x7F09003C;

  public static final int back_up = 0x7F09003D;

  public static final int background = 0x7F09003E;

  public static final int ball_view = 0x7F09003F;

  public static final int beginning = 0x7F090040;

  public static final int blocking = 0x7F090041;

  public static final int bottom = 0x7F090042;

  public static final int bottom_progress = 0x7F090043;

  public static final int bottom_seek_progress = 0x7F090044;

  public static final int box_count = 0x7F090045;

  public static final int brightness_progressbar = 0x7F090046;

  public static final int browser_actions_header_text = 0x7F090047;

  public static final int browser_actions_menu_item_icon = 0x7F090048;

  public static final int browser_actions_menu_item_text = 0x7F090049;

  public static final int browser_actions_menu_items = 0x7F09004A;

  public static final int browser_actions_menu_view = 0x7F09004B;

  public static final int btn_backpress = 0x7F09004C;

  public static final int btn_cancel = 0x7F09004D;

  /**
   * Because these are constant variables, any of them can be a case label in a switch over an int,
   * such as case R$id.btn_confirm. A field that was not final, or was computed at run time, could
   * not be used there.
   */
  public static final int btn_confirm = 0x7F09004E;

  public static final int btn_dir = 0x7F09004F;

  public static final int btn_group = 0x7F090050;

  public static final int btn_logout = 0x7F090051;

  public static final int btn_report = 0x7F090052;

  public static final int btn_send = 0x7F090053;

  public static final int button = 0x7F090054;

  public static final int buttonPanel = 0x7F090055;

  public static final int call_to_action = 0x7F090056;

  public static final int caller_img = 0x7F090057;

  public static final int camera = 0x7F090058;

  public static final int cancel = 0x7F090059;

  public static final int cancel_action = 0x7F09005A;

  public static final int cancel_button = 0x7F09005B;

  public static final int cartoon = 0x7F09005C;

  public static final int cb_agree = 0x7F09005D;

  public static final int cb_not_tip = 0x7F09005E;

  public static final int center = 0x7F09005F;

  public static final int center_horizontal = 0x7F090060;

  public static final int center_vertical = 0x7F090061;

  public static final int chb_show_dialog = 0x7F090062;

  public static final int check_new_version = 0x7F090063;

  public static final int checkbox = 0x7F090064;

  public static final int chronometer = 0x7F090065;

  public static final int clamp = 0x7F090066;

  public static final int clip_horizontal = 0x7F090067;

  public static final int clip_vertical = 0x7F090068;

  public static final int close = 0x7F090069;

  public static final int close_handle = 0x7F09006A;

  /**
   * close_handle (0x7F09006A) precedes collapseActionView (0x7F09006B) because the second letters
   * decide it: 'l' (0x6C) is below 'o' (0x6F), so the capital A never takes part.
   */
  public static final int collapseActionView = 0x7F09006B;

  public static final int color = 0x7F09006C;

  public static final int color_picker = 0x7F09006D;

  public static final int com_facebook_body_frame = 0x7F09006E;

  public static final int com_facebook_button_xout = 0x7F09006F;

  public static final int com_facebook_device_auth_instructions = 0x7F090070;

  public static final int com_facebook_fragment_container = 0x7F090071;

  public static final int com_facebook_login_fragment_progress_bar = 0x7F090072;

  public static final int com_facebook_smart_instructions_0 = 0x7F090073;

  public static final int com_facebook_smart_instructions_or = 0x7F090074;

  public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 0x7F090075;

  public static final int com_facebook_tooltip_bubble_view_text_body = 0x7F090076;

  public static final int com_facebook_tooltip_bubble_view_top_pointer = 0x7F090077;

  public static final int confirm = 0x7F090078;

  public static final int confirm_file = 0x7F090079;

  public static final int confirmation_code = 0x7F09007A;

  /**
   * content (0x7F09007C) comes before contentPanel (0x7F09007D), since a name that ends where
   * another continues sorts first. The capital P then puts contentPanel ahead of any content_
   * name.
   */
  public static final int container = 0x7F09007B;

  public static final int content = 0x7F09007C;

  public static final int contentPanel = 0x7F09007D;

  public static final int coordinator = 0x7F09007E;

  public static final int count_down = 0x7F09007F;

  public static final int cover = 0x7F090080;

  public static final int crash_reporting_present = 0x7F090081;

  public static final int current = 0x7F090082;

  public static final int custom = 0x7F090083;

  public static final int customPanel = 0x7F090084;

  public static final int cv = 0x7F090085;

  public static final int dark = 0x7F090086;

  public static final int decor_content_parent = 0x7F090087;

  public static final int default_activity_button = 0x7F090088;

  public static final int delicacy = 0x7F090089;

  public static final int desc = 0x7F09008A;

  public static final int design_bottom_sheet = 0x7F09008B;

  public static final int design_menu_item_action_area = 0x7F09008C;

  public static final int design_menu_item_action_area_stub = 0x7F09008D;

  public static final int design_menu_item_text = 0x7F09008E;

  public static final int design_navigation_view = 0x7F09008F;

  public static final int device_info_tv = 0x7F090090;

  public static final int disableHome = 0x7F090091;

  public static final int display_always = 0x7F090092;

  public static final int drop = 0x7F090093;

  public static final int duration_image_tip = 0x7F090094;

  public static final int duration_progressbar = 0x7F090095;

  public static final int edit_operation = 0x7F090096;

  public static final int edit_query = 0x7F090097;

  public static final int email_us = 0x7F090098;

  public static final int emboss = 0x7F090099;

  public static final int end = 0x7F09009A;

  public static final int end_padder = 0x7F09009B;

  public static final int enterAlways = 0x7F09009C;

  public static final int enterAlwaysCollapsed = 0x7F09009D;

  public static final int et_edit = 0x7F09009E;

  public static final int et_issue = 0x7F09009F;

  public static final int et_live_desc = 0x7F0900A0;

  public static final int et_live_permission = 0x7F0900A1;

  public static final int et_live_title = 0x7F0900A2;

  public static final int et_msg = 0x7F0900A3;

  public static final int exit = 0x7F0900A4;

  /**
   * exitUntilCollapsed follows exit because exit is its prefix. The capital U only matters against
   * other names sharing exit, and here there are none between 0x7F0900A4 and 0x7F0900A5.
   */
  public static final int exitUntilCollapsed = 0x7F0900A5;

  public static final int exo_artwork = 0x7F0900A6;

  public static final int exo_buffering = 0x7F0900A7;

  public static final int exo_content_frame = 0x7F0900A8;

  public static final int exo_controller = 0x7F0900A9;

  public static final int exo_controller_placeholder = 0x7F0900AA;

  public static final int exo_duration = 0x7F0900AB;

  public static final int exo_error_message = 0x7F0900AC;

  public static final int exo_ffwd = 0x7F0900AD;

  public static final int exo_next = 0x7F0900AE;

  public static final int exo_overlay = 0x7F0900AF;

  public static final int exo_pause = 0x7F0900B0;

  public static final int exo_play = 0x7F0900B1;

  public static final int exo_position = 0x7F0900B2;

  public static final int exo_prev = 0x7F0900B3;

  public static final int exo_progress = 0x7F0900B4;

  public static final int exo_repeat_toggle = 0x7F0900B5;

  public static final int exo_rew = 0x7F0900B6;

  public static final int exo_shuffle = 0x7F0900B7;

  public static final int exo_shutter = 0x7F0900B8;

  public static final int exo_subtitles = 0x7F0900B9;

  public static final int exo_track_selection_view = 0x7F0900BA;

  public static final int expand_activities_button = 0x7F0900BB;

  public static final int expanded_menu = 0x7F0900BC;

  public static final int fade = 0x7F0900BD;

  public static final int faq = 0x7F0900BE;

  public static final int faq_back = 0x7F0900BF;

  public static final int faq_list = 0x7F0900C0;

  public static final int feedback = 0x7F0900C1;

  public static final int file_name = 0x7F0900C2;

  public static final int fill = 0x7F0900C3;

  public static final int fill_horizontal = 0x7F0900C4;

  public static final int fill_vertical = 0x7F0900C5;

  /**
   * filled (0x7F0900C6) precedes filter_original (0x7F0900C7) because at the fourth letter 'l'
   * (0x6C) is below 't' (0x74); the rest of each name does not matter.
   */
  public static final int filled = 0x7F0900C6;

  public static final int filter_original = 0x7F0900C7;

  public static final int fit = 0x7F0900C8;

  public static final int fixed = 0x7F0900C9;

  public static final int fixed_height = 0x7F0900CA;

  public static final int fixed_width = 0x7F0900CB;

  public static final int fl_content = 0x7F0900CC;

  public static final int fl_mask = 0x7F0900CD;

  public static final int float_ball = 0x7F0900CE;

  public static final int float_window = 0x7F0900CF;

  public static final int focus_view = 0x7F0900D0;

  public static final int font_type_picker = 0x7F0900D1;

  public static final int forever = 0x7F0900D2;

  public static final int fragment_container = 0x7F0900D3;

  public static final int frame_rate = 0x7F0900D4;

  public static final int fullscreen = 0x7F0900D5;

  public static final int ghost_view = 0x7F0900D6;

  public static final int global_screenshot = 0x7F0900D7;

  public static final int global_screenshot_background = 0x7F0900D8;

  public static final int global_screenshot_flash = 0x7F0900D9;

  public static final int gridview = 0x7F0900DA;

  public static final int group_divider = 0x7F0900DB;

  public static final int guide_view = 0x7F0900DC;

  public static final int gv_list = 0x7F0900DD;

  public static final int head = 0x7F0900DE;

  public static final int hide_suspension = 0x7F0900DF;

  public static final int home = 0x7F0900E0;

  public static final int homeAsUp = 0x7F0900E1;

  public static final int horizontal = 0x7F0900E2;

  public static final int icon = 0x7F0900E3;

  public static final int icon_group = 0x7F0900E4;

  public static final int icon_image = 0x7F0900E5;

  public static final int icon_only = 0x7F0900E6;

  /**
   * ifRoom (0x7F0900E7) comes just before image (0x7F0900E8) because 'f' (0x66) is below 'm'
   * (0x6D). Its capital R plays no part in where it lands.
   */
  public static final int ifRoom = 0x7F0900E7;

  public static final int image = 0x7F0900E8;

  public static final int indicator_tab = 0x7F0900E9;

  public static final int info = 0x7F0900EA;

  public static final int inline = 0x7F0900EB;

  public static final int invisible = 0x7F0900EC;

  public static final int italic = 0x7F0900ED;

  public static final int item_layout = 0x7F0900EE;

  public static final int item_touch_helper_previous_elevation = 0x7F0900EF;

  public static final int iv = 0x7F0900F0;

  public static final int iv_account_photo = 0x7F0900F1;

  public static final int iv_back = 0x7F0900F2;

  public static final int iv_bg = 0x7F0900F3;

  public static final int iv_camera = 0x7F0900F4;

  public static final int iv_cancel = 0x7F0900F5;

  public static final int iv_choice = 0x7F0900F6;

  public static final int iv_close = 0x7F0900F7;

  public static final int iv_close_pushpage = 0x7F0900F8;

  public static final int iv_conversation = 0x7F0900F9;

  public static final int iv_delete = 0x7F0900FA;

  public static final int iv_edit = 0x7F0900FB;

  /**
   * Names with spelled-out numbers are ordered by their letters: iv_five is 0x7F0900FC and iv_four
   * is 0x7F0900FD, but iv_one is 0x7F09010B, iv_three 0x7F09011E and iv_two 0x7F090123. Code must
   * not step from one to the next by adding one.
   */
  public static final int iv_five = 0x7F0900FC;

  public static final int iv_four = 0x7F0900FD;

  public static final int iv_graffiti = 0x7F0900FE;

  /**
   * The count carries from 0x7F0900FF at iv_guide to 0x7F090100 at iv_icon with no gap. A hex
   * digit rolling over is just the next number, not the start of a new range.
   */
  public static final int iv_guide = 0x7F0900FF;

  public static final int iv_icon = 0x7F090100;

  public static final int iv_image_back = 0x7F090101;

  public static final int iv_image_icon = 0x7F090102;

  public static final int iv_left_right_revolve = 0x7F090103;

  public static final int iv_live_stop = 0x7F090104;

  public static final int iv_logo = 0x7F090105;

  public static final int iv_main = 0x7F090106;

  /**
   * iv_more1 is one above iv_more, moving from 0x7F090107 to 0x7F090108. A name that is a prefix
   * of another sorts first, and no other iv_more name lies between them.
   */
  public static final int iv_more = 0x7F090107;

  public static final int iv_more1 = 0x7F090108;

  public static final int iv_mosaic = 0x7F090109;

  public static final int iv_ok = 0x7F09010A;

  public static final int iv_one = 0x7F09010B;

  public static final int iv_picture = 0x7F09010C;

  public static final int iv_play = 0x7F09010D;

  public static final int iv_preview = 0x7F09010E;

  public static final int iv_recording_start = 0x7F09010F;

  public static final int iv_screenshot = 0x7F090110;

  public static final int iv_selected = 0x7F090111;

  public static final int iv_selected_all = 0x7F090112;

  public static final int iv_send = 0x7F090113;

  public static final int iv_send_loading = 0x7F090114;

  public static final int iv_setting = 0x7F090115;

  public static final int iv_share = 0x7F090116;

  public static final int iv_shot = 0x7F090117;

  public static final int iv_show = 0x7F090118;

  public static final int iv_start_live = 0x7F090119;

  public static final int iv_sticker_switch = 0x7F09011A;

  public static final int iv_sub_month_marks = 0x7F09011B;

  public static final int iv_sub_year_marks = 0x7F09011C;

  public static final int iv_tab = 0x7F09011D;

  public static final int iv_three = 0x7F09011E;

  public static final int iv_thumb = 0x7F09011F;

  public static final int iv_tool = 0x7F090120;

  public static final int iv_top_bg = 0x7F090121;

  public static final int iv_try = 0x7F090122;

  public static final int iv_two = 0x7F090123;

  public static final int iv_undo = 0x7F090124;

  public static final int iv_up_down_revolve = 0x7F090125;

  public static final int iv_vertical_revolve = 0x7F090126;

  public static final int iv_video_thumb = 0x7F090127;

  public static final int jc_video = 0x7F090128;

  public static final int labeled = 0x7F090129;

  public static final int large = 0x7F09012A;

  public static final int largeLabel = 0x7F09012B;

  public static final int layout_bottom = 0x7F09012C;

  public static final int layout_top = 0x7F09012D;

  public static final int left = 0x7F09012E;

  public static final int light = 0x7F09012F;

  public static final int like_us_on_facebook = 0x7F090130;

  /**
   * line1 and line3 are adjacent at 0x7F090131 and 0x7F090132. The numbers leave no gap for a name
   * that is absent, so the difference between two values counts only the names actually declared
   * between them.
   */
  public static final int line1 = 0x7F090131;

  public static final int line3 = 0x7F090132;

  /**
   * listMode precedes list_item because 'M' (0x4D) is below '_' (0x5F), giving 0x7F090133 and
   * 0x7F090134. A capital right after a shared prefix moves a name ahead of the underscore forms.
   */
  public static final int listMode = 0x7F090133;

  public static final int list_item = 0x7F090134;

  public static final int list_video_view = 0x7F090135;

  public static final int ll_action = 0x7F090136;

  public static final int ll_blank_tip = 0x7F090137;

  public static final int ll_check = 0x7F090138;

  public static final int ll_delete = 0x7F090139;

  public static final int ll_dismiss = 0x7F09013A;

  public static final int ll_main = 0x7F09013B;

  public static final int ll_operation = 0x7F09013C;

  public static final int ll_original = 0x7F09013D;

  public static final int ll_share = 0x7F09013E;

  public static final int ll_size = 0x7F09013F;

  public static final int ll_star = 0x7F090140;

  public static final int ll_title = 0x7F090141;

  public static final int loading = 0x7F090142;

  public static final int location = 0x7F090143;

  public static final int logo = 0x7F090144;

  /**
   * lottie_animation1 (0x7F090145) and lottie_animation2 (0x7F090146) come before
   * lottie_animation_view (0x7F090147), since the digits '1' and '2' (0x31, 0x32) are below '_'
   * (0x5F).
   */
  public static final int lottie_animation1 = 0x7F090145;

  public static final int lottie_animation2 = 0x7F090146;

  public static final int lottie_animation_view = 0x7F090147;

  public static final int lottie_layer_name = 0x7F090148;

  public static final int mask_view = 0x7F090149;

  public static final int masked = 0x7F09014A;

  public static final int media_actions = 0x7F09014B;

  public static final int message = 0x7F09014C;

  public static final int messenger_send_button = 0x7F09014D;

  public static final int middle = 0x7F09014E;

  public static final int mini = 0x7F09014F;

  public static final int mirror = 0x7F090150;

  public static final int more = 0x7F090151;

  public static final int mtrl_child_content_container = 0x7F090152;

  public static final int mtrl_internal_children_alpha_tag = 0x7F090153;

  public static final int multiply = 0x7F090154;

  public static final int name = 0x7F090155;

  public static final int native_ad_container = 0x7F090156;

  public static final int native_view = 0x7F090157;

  public static final int natural = 0x7F090158;

  public static final int navigation_header_container = 0x7F090159;

  public static final int never = 0x7F09015A;

  public static final int never_display = 0x7F09015B;

  public static final int new_version = 0x7F09015C;

  public static final int new_version_tips = 0x7F09015D;

  public static final int newfile = 0x7F09015E;

  public static final int none = 0x7F09015F;

  public static final int normal = 0x7F090160;

  public static final int notification_background = 0x7F090161;

  public static final int notification_main_column = 0x7F090162;

  public static final int notification_main_column_container = 0x7F090163;

  public static final int off = 0x7F090164;

  public static final int ok = 0x7F090165;

  public static final int on = 0x7F090166;

  public static final int onTouch = 0x7F090167;

  public static final int one = 0x7F090168;

  public static final int open_graph = 0x7F090169;

  public static final int outline = 0x7F09016A;

  public static final int page = 0x7F09016B;

  public static final int pageIndicatorView = 0x7F09016C;

  public static final int parallax = 0x7F09016D;

  public static final int parentPanel = 0x7F09016E;

  public static final int parent_matrix = 0x7F09016F;

  /**
   * photoResList (0x7F090170) comes before photoRes_eight (0x7F090171) because 'L' (0x4C) is below
   * '_' (0x5F). The photoRes_ names then run eight, five, four, one, seven, six, three, two, up to
   * 0x7F090178, in letter order rather than by the number each word names.
   */
  public static final int photoResList = 0x7F090170;

  public static final int photoRes_eight = 0x7F090171;

  public static final int photoRes_five = 0x7F090172;

  public static final int photoRes_four = 0x7F090173;

  public static final int photoRes_one = 0x7F090174;

  public static final int photoRes_seven = 0x7F090175;

  public static final int photoRes_six = 0x7F090176;

  public static final int photoRes_three = 0x7F090177;

  public static final int photoRes_two = 0x7F090178;

  public static final int pic_delete = 0x7F090179;

  public static final int pic_edit = 0x7F09017A;

  public static final int pic_iv_back = 0x7F09017B;

  public static final int pic_menu = 0x7F09017C;

  public static final int pic_rename = 0x7F09017D;

  public static final int pic_share = 0x7F09017E;

  public static final int pic_title = 0x7F09017F;

  public static final int picture_item_container = 0x7F090180;

  public static final int pin = 0x7F090181;

  public static final int platform_youtube = 0x7F090182;

  public static final int play = 0x7F090183;

  public static final int pro_iv = 0x7F090184;

  public static final int pro_tip = 0x7F090185;

  public static final int progress_bar = 0x7F090186;

  public static final int progress_circular = 0x7F090187;

  public static final int progress_horizontal = 0x7F090188;

  public static final int push_content = 0x7F090189;

  public static final int push_down_bg = 0x7F09018A;

  public static final int push_image = 0x7F09018B;

  public static final int push_title = 0x7F09018C;

  public static final int push_version = 0x7F09018D;

  public static final int quality = 0x7F09018E;

  public static final int radio = 0x7F09018F;

  public static final int rate = 0x7F090190;

  public static final int rate_us = 0x7F090191;

  /**
   * rb_10, rb_3 and rb_5 are ordered as text, not as numbers. Because '1' (0x31) is below '3'
   * (0x33), rb_10 gets 0x7F090192 ahead of rb_3 at 0x7F090193, even though 10 is greater than 3.
   */
  public static final int rb_10 = 0x7F090192;

  public static final int rb_3 = 0x7F090193;

  public static final int rb_5 = 0x7F090194;

  public static final int rb_frame_10 = 0x7F090195;

  public static final int rb_frame_15 = 0x7F090196;

  public static final int rb_frame_20 = 0x7F090197;

  public static final int rb_frame_25 = 0x7F090198;

  public static final int rb_frame_30 = 0x7F090199;

  public static final int rb_frame_40 = 0x7F09019A;

  /**
   * rb_frame_5 (0x7F09019B) sits between rb_frame_40 (0x7F09019A) and rb_frame_50 (0x7F09019C).
   * Its '5' follows '4', and against rb_frame_50 it is the shorter name with the same start, so it
   * sorts first.
   */
  public static final int rb_frame_5 = 0x7F09019B;

  public static final int rb_frame_50 = 0x7F09019C;

  public static final int rb_frame_60 = 0x7F09019D;

  public static final int rb_latency_low = 0x7F09019E;

  public static final int rb_latency_normal = 0x7F09019F;

  public static final int rb_mode_basics = 0x7F0901A0;

  public static final int rb_mode_standard = 0x7F0901A1;

  public static final int rb_none = 0x7F0901A2;

  public static final int rb_quality_1 = 0x7F0901A3;

  /**
   * rb_quality_1 at 0x7F0901A3 leads as the shared prefix. rb_quality_12 (0x7F0901A4) then comes
   * before rb_quality_1_5 (0x7F0901A5) because '2' (0x32) is below '_' (0x5F).
   */
  public static final int rb_quality_12 = 0x7F0901A4;

  public static final int rb_quality_1_5 = 0x7F0901A5;

  public static final int rb_quality_2 = 0x7F0901A6;

  public static final int rb_quality_3 = 0x7F0901A7;

  public static final int rb_quality_4 = 0x7F0901A8;

  public static final int rb_quality_5 = 0x7F0901A9;

  public static final int rb_quality_8 = 0x7F0901AA;

  /**
   * The rb_rate_ names run 1000, 2500, 400, 4500, 750 from 0x7F0901AB to 0x7F0901AF. Their first
   * digits '1', '2', '4', '4', '7' decide the order, and for 400 and 4500 the second digits '0'
   * and '5' do.
   */
  public static final int rb_rate_1000 = 0x7F0901AB;

  public static final int rb_rate_2500 = 0x7F0901AC;

  public static final int rb_rate_400 = 0x7F0901AD;

  public static final int rb_rate_4500 = 0x7F0901AE;

  public static final int rb_rate_750 = 0x7F0901AF;

  /**
   * rb_resolution_1080 takes the lowest slot of its group, 0x7F0901B0, ahead of rb_resolution_240
   * at 0x7F0901B1, because its first digit '1' is smallest. Its size as a number has nothing to do
   * with its place.
   */
  public static final int rb_resolution_1080 = 0x7F0901B0;

  public static final int rb_resolution_240 = 0x7F0901B1;

  public static final int rb_resolution_360 = 0x7F0901B2;

  public static final int rb_resolution_480 = 0x7F0901B3;

  public static final int rb_resolution_540 = 0x7F0901B4;

  public static final int rb_resolution_720 = 0x7F0901B5;

  public static final int rb_status = 0x7F0901B6;

  public static final int recommend_app = 0x7F0901B7;

  public static final int recommend_free_music = 0x7F0901B8;

  public static final int recommend_list = 0x7F0901B9;

  public static final int record_mode = 0x7F0901BA;

  public static final int render_surface_view = 0x7F0901BB;

  public static final int repeat = 0x7F0901BC;

  public static final int replay_text = 0x7F0901BD;

  public static final int resolution = 0x7F0901BE;

  public static final int restart = 0x7F0901BF;

  public static final int retro = 0x7F0901C0;

  public static final int retry_btn = 0x7F0901C1;

  public static final int retry_layout = 0x7F0901C2;

  public static final int reverse = 0x7F0901C3;

  public static final int rg_count = 0x7F0901C4;

  public static final int rg_mode = 0x7F0901C5;

  public static final int right = 0x7F0901C6;

  public static final int right_icon = 0x7F0901C7;

  public static final int right_side = 0x7F0901C8;

  public static final int rl_account = 0x7F0901C9;

  public static final int rl_action_menu = 0x7F0901CA;

  public static final int rl_ads = 0x7F0901CB;

  public static final int rl_app_tip = 0x7F0901CC;

  public static final int rl_audio = 0x7F0901CD;

  public static final int rl_banner = 0x7F0901CE;

  public static final int rl_btn = 0x7F0901CF;

  public static final int rl_comments = 0x7F0901D0;

  public static final int rl_confirm = 0x7F0901D1;

  public static final int rl_content = 0x7F0901D2;

  public static final int rl_image_edit = 0x7F0901D3;

  public static final int rl_info = 0x7F0901D4;

  public static final int rl_info_permission = 0x7F0901D5;

  public static final int rl_month = 0x7F0901D6;

  public static final int rl_preview_image = 0x7F0901D7;

  public static final int rl_pro_top = 0x7F0901D8;

  public static final int rl_remove_ads = 0x7F0901D9;

  public static final int rl_send = 0x7F0901DA;

  public static final int rl_share = 0x7F0901DB;

  public static final int rl_show_image = 0x7F0901DC;

  public static final int rl_start_background = 0x7F0901DD;

  public static final int rl_sub_success = 0x7F0901DE;

  public static final int rl_sub_view = 0x7F0901DF;

  public static final int rl_view = 0x7F0901E0;

  public static final int rl_year = 0x7F0901E1;

  public static final int rl_year_sub = 0x7F0901E2;

  public static final int rootView = 0x7F0901E3;

  public static final int rv_list = 0x7F0901E4;

  public static final int save = 0x7F0901E5;

  public static final int save_image_matrix = 0x7F0901E6;

  public static final int save_non_transition_alpha = 0x7F0901E7;

  public static final int save_scale_type = 0x7F0901E8;

  public static final int sc_bkg = 0x7F0901E9;

  public static final int sc_flt = 0x7F0901EA;

  public static final int scale = 0x7F0901EB;

  public static final int scale_down = 0x7F0901EC;

  public static final int scale_handle = 0x7F0901ED;

  public static final int scenery = 0x7F0901EE;

  public static final int screen = 0x7F0901EF;

  public static final int screenshot_layout = 0x7F0901F0;

  public static final int scroll = 0x7F0901F1;

  /**
   * scrollIndicatorDown, scrollIndicatorUp, scrollView and scrollable run from 0x7F0901F2 to
   * 0x7F0901F5. The capitals 'I' and 'V' sort ahead of lowercase 'a', so scrollable comes last of
   * the four.
   */
  public static final int scrollIndicatorDown = 0x7F0901F2;

  public static final int scrollIndicatorUp = 0x7F0901F3;

  public static final int scrollView = 0x7F0901F4;

  public static final int scrollable = 0x7F0901F5;

  public static final int search_badge = 0x7F0901F6;

  public static final int search_bar = 0x7F0901F7;

  public static final int search_button = 0x7F0901F8;

  public static final int search_close_btn = 0x7F0901F9;

  public static final int search_edit_frame = 0x7F0901FA;

  public static final int search_go_btn = 0x7F0901FB;

  public static final int search_mag_icon = 0x7F0901FC;

  public static final int search_plate = 0x7F0901FD;

  public static final int search_src_text = 0x7F0901FE;

  public static final int search_voice_btn = 0x7F0901FF;

  /**
   * The count passes from 0x7F0901FF at search_voice_btn to 0x7F090200 here with no gap. Every
   * value so far stays within the shared 0x7F09 top half, and the low half has room for 65536
   * entries.
   */
  public static final int select_dialog_listview = 0x7F090200;

  public static final int selected = 0x7F090201;

  public static final int setting_app = 0x7F090202;

  public static final int setting_switch = 0x7F090203;

  public static final int shake = 0x7F090204;

  public static final int share_about = 0x7F090205;

  public static final int shortcut = 0x7F090206;

  /**
   * showCustom (0x7F090207), showHome, showTitle and then show_file_list (0x7F09020A) follow this
   * order because the capitals C, H and T (0x43, 0x48, 0x54) are all below '_' (0x5F).
   */
  public static final int showCustom = 0x7F090207;

  public static final int showHome = 0x7F090208;

  public static final int showTitle = 0x7F090209;

  public static final int show_file_list = 0x7F09020A;

  public static final int size = 0x7F09020B;

  public static final int sl_tip = 0x7F09020C;

  public static final int slide = 0x7F09020D;

  public static final int small = 0x7F09020E;

  public static final int smallLabel = 0x7F09020F;

  public static final int snackbar_action = 0x7F090210;

  public static final int snackbar_text = 0x7F090211;

  public static final int snap = 0x7F090212;

  public static final int snapMargins = 0x7F090213;

  public static final int spacer = 0x7F090214;

  public static final int spherical_view = 0x7F090215;

  public static final int splash_skip = 0x7F090216;

  public static final int split_action_bar = 0x7F090217;

  public static final int src_atop = 0x7F090218;

  public static final int src_in = 0x7F090219;

  public static final int src_over = 0x7F09021A;

  public static final int standard = 0x7F09021B;

  /**
   * The star_ names take 0x7F09021C to 0x7F090220 in the order five, four, one, three, two.
   * Mapping a rating n to an id needs an explicit lookup, not star_one plus n minus one.
   */
  public static final int star_five = 0x7F09021C;

  public static final int star_four = 0x7F09021D;

  public static final int star_one = 0x7F09021E;

  public static final int star_three = 0x7F09021F;

  public static final int star_two = 0x7F090220;

  public static final int start = 0x7F090221;

  public static final int start_layout = 0x7F090222;

  public static final int status_bar_latest_event_content = 0x7F090223;

  public static final int status_public = 0x7F090224;

  public static final int status_unlisted = 0x7F090225;

  public static final int sticker_picker = 0x7F090226;

  public static final int stretch = 0x7F090227;

  public static final int submenuarrow = 0x7F090228;

  public static final int submit_area = 0x7F090229;

  public static final int surface_container = 0x7F09022A;

  public static final int surface_view = 0x7F09022B;

  public static final int sw_audio = 0x7F09022C;

  public static final int swap = 0x7F09022D;

  public static final int sweet = 0x7F09022E;

  public static final int switch_handle = 0x7F09022F;

  public static final int tabMode = 0x7F090230;

  public static final int tag_transition_group = 0x7F090231;

  public static final int tag_unhandled_key_event_manager = 0x7F090232;

  public static final int tag_unhandled_key_listeners = 0x7F090233;

  public static final int text = 0x7F090234;

  public static final int text2 = 0x7F090235;

  public static final int textSpacerNoButtons = 0x7F090236;

  public static final int textSpacerNoTitle = 0x7F090237;

  public static final int textStart = 0x7F090238;

  /**
   * textView (0x7F090239), text_input_password_toggle (0x7F09023A) and textinput_counter
   * (0x7F09023B) differ at the character after text. That character is 'V' (0x56), '_' (0x5F) or
   * 'i' (0x69), and this sets their order.
   */
  public static final int textView = 0x7F090239;

  public static final int text_input_password_toggle = 0x7F09023A;

  public static final int textinput_counter = 0x7F09023B;

  public static final int textinput_error = 0x7F09023C;

  public static final int textinput_helper_text = 0x7F09023D;

  /**
   * texture_view (0x7F09023E) comes after the three textinput_ names because 'u' (0x75) is above
   * 'i' (0x69) at the fifth letter.
   */
  public static final int texture_view = 0x7F09023E;

  public static final int thinWorm = 0x7F09023F;

  public static final int thumb = 0x7F090240;

  public static final int time = 0x7F090241;

  public static final int title = 0x7F090242;

  public static final int titleDividerNoCustom = 0x7F090243;

  public static final int title_template = 0x7F090244;

  public static final int tool = 0x7F090245;

  public static final int toolbar = 0x7F090246;

  public static final int top = 0x7F090247;

  public static final int topPanel = 0x7F090248;

  public static final int top_bar = 0x7F090249;

  public static final int total = 0x7F09024A;

  public static final int touch_outside = 0x7F09024B;

  public static final int transition_current_scene = 0x7F09024C;

  public static final int transition_layout_save = 0x7F09024D;

  public static final int transition_position = 0x7F09024E;

  public static final int transition_scene_layoutid_cache = 0x7F09024F;

  public static final int transition_transform = 0x7F090250;

  /**
   * tv_1 is the first tv_ name, at 0x7F090251, because its digit '1' (0x31) is below every letter.
   * tv_add follows at 0x7F090252.
   */
  public static final int tv_1 = 0x7F090251;

  public static final int tv_add = 0x7F090252;

  public static final int tv_all_num = 0x7F090253;

  public static final int tv_answer = 0x7F090254;

  public static final int tv_app_title = 0x7F090255;

  public static final int tv_brightness = 0x7F090256;

  public static final int tv_btn = 0x7F090257;

  public static final int tv_chat = 0x7F090258;

  public static final int tv_check = 0x7F090259;

  public static final int tv_close = 0x7F09025A;

  public static final int tv_comment_count = 0x7F09025B;

  public static final int tv_continue_limited_version = 0x7F09025C;

  public static final int tv_count = 0x7F09025D;

  public static final int tv_current = 0x7F09025E;

  public static final int tv_delete = 0x7F09025F;

  public static final int tv_des = 0x7F090260;

  public static final int tv_desc = 0x7F090261;

  public static final int tv_desc_se = 0x7F090262;

  public static final int tv_detail = 0x7F090263;

  public static final int tv_draw = 0x7F090264;

  public static final int tv_draw_over = 0x7F090265;

  public static final int tv_duration = 0x7F090266;

  public static final int tv_edit_name = 0x7F090267;

  public static final int tv_eraser = 0x7F090268;

  public static final int tv_grant = 0x7F090269;

  public static final int tv_guide_des = 0x7F09026A;

  public static final int tv_guide_tip = 0x7F09026B;

  public static final int tv_image = 0x7F09026C;

  public static final int tv_image_size = 0x7F09026D;

  public static final int tv_issue = 0x7F09026E;

  public static final int tv_link_ytb = 0x7F09026F;

  public static final int tv_location = 0x7F090270;

  public static final int tv_mode_basics = 0x7F090271;

  public static final int tv_mode_standard = 0x7F090272;

  public static final int tv_msg = 0x7F090273;

  public static final int tv_name = 0x7F090274;

  public static final int tv_next1 = 0x7F090275;

  public static final int tv_next2 = 0x7F090276;

  public static final int tv_off = 0x7F090277;

  public static final int tv_on = 0x7F090278;

  public static final int tv_permission_explain = 0x7F090279;

  public static final int tv_question = 0x7F09027A;

  public static final int tv_resolution = 0x7F09027B;

  public static final int tv_save = 0x7F09027C;

  public static final int tv_selected_desc = 0x7F09027D;

  public static final int tv_selected_num = 0x7F09027E;

  public static final int tv_share = 0x7F09027F;

  public static final int tv_size = 0x7F090280;

  public static final int tv_space_tip = 0x7F090281;

  public static final int tv_start = 0x7F090282;

  public static final int tv_start_title = 0x7F090283;

  /**
   * Within the tv_sub_ names, tv_sub_1080p (0x7F090284) comes first for the same reason a leading
   * digit always does. tv_sub_month follows at 0x7F090285, then the remaining tv_sub_ names in
   * letter order.
   */
  public static final int tv_sub_1080p = 0x7F090284;

  public static final int tv_sub_month = 0x7F090285;

  public static final int tv_sub_success = 0x7F090286;

  public static final int tv_sub_year = 0x7F090287;

  public static final int tv_sub_year_des = 0x7F090288;

  public static final int tv_submit = 0x7F090289;

  public static final int tv_summary = 0x7F09028A;

  public static final int tv_tab = 0x7F09028B;

  public static final int tv_time = 0x7F09028C;

  public static final int tv_tip = 0x7F09028D;

  public static final int tv_title = 0x7F09028E;

  public static final int tv_title_count = 0x7F09028F;

  public static final int tv_turn_on = 0x7F090290;

  public static final int tv_type = 0x7F090291;

  public static final int tv_volume = 0x7F090292;

  public static final int uniform = 0x7F090293;

  public static final int unknown = 0x7F090294;

  public static final int unlabeled = 0x7F090295;

  public static final int up = 0x7F090296;

  public static final int update_version_close = 0x7F090297;

  public static final int update_version_content = 0x7F090298;

  public static final int update_version_ok = 0x7F090299;

  public static final int update_version_title = 0x7F09029A;

  public static final int useLogo = 0x7F09029B;

  public static final int vertical = 0x7F09029C;

  public static final int video_item_ad_container = 0x7F09029D;

  public static final int video_item_container = 0x7F09029E;

  public static final int view = 0x7F09029F;

  /**
   * viewPager and viewpager are separate fields because Java names are case-sensitive; they hold
   * 0x7F0902A0 and 0x7F0902A4. view_lin, view_offset_helper and view_space fall between them,
   * since '_' (0x5F) lies between 'P' (0x50) and 'p' (0x70). Using the wrong spelling still
   * compiles but yields a different id.
   */
  public static final int viewPager = 0x7F0902A0;

  public static final int view_lin = 0x7F0902A1;

  public static final int view_offset_helper = 0x7F0902A2;

  public static final int view_space = 0x7F0902A3;

  public static final int viewpager = 0x7F0902A4;

  public static final int visible = 0x7F0902A5;

  public static final int visit_our_web = 0x7F0902A6;

  public static final int volume_image_tip = 0x7F0902A7;

  public static final int volume_progressbar = 0x7F0902A8;

  public static final int vp_gallery_vp = 0x7F0902A9;

  public static final int vp_list = 0x7F0902AA;

  public static final int vp_video_delete = 0x7F0902AB;

  public static final int vp_video_duration = 0x7F0902AC;

  public static final int vp_video_name = 0x7F0902AD;

  public static final int vp_video_share = 0x7F0902AE;

  public static final int vp_video_size = 0x7F0902AF;

  public static final int vs_sub_suc = 0x7F0902B0;

  public static final int vv = 0x7F0902B1;

  public static final int web = 0x7F0902B2;

  public static final int when_playing = 0x7F0902B3;

  public static final int wide = 0x7F0902B4;

  public static final int withText = 0x7F0902B5;

  public static final int worm = 0x7F0902B6;

  public static final int wrap_content = 0x7F0902B7;

  /**
   * The ytb_ names close the list before zoom, running from 0x7F0902B8 to 0x7F0902BC. Their 'y'
   * (0x79) is above the 'w' (0x77) of wrap_content and below the 'z' (0x7A) of zoom.
   */
  public static final int ytb_account = 0x7F0902B8;

  public static final int ytb_bit_rates = 0x7F0902B9;

  public static final int ytb_cover = 0x7F0902BA;

  public static final int ytb_latency = 0x7F0902BB;

  public static final int ytb_resolution = 0x7F0902BC;

  /**
   * Last and highest constant. Its low half is 0x02BD, which is 2*256 + 11*16 + 13 = 701, so with
   * ALT at index 0 the class holds 702 values, and no two are equal because each step adds one.
   */
  public static final int zoom = 0x7F0902BD;

  /**
   * Private and empty, so no code outside the class can create an instance. The class only holds
   * the static constants, which callers read through the class name.
   */
  private R$id() {
  }
}
