/*
 * Holds fixed integer identifiers so that other code can refer to the app's attributes, colors,
 * dimensions, drawables, view ids, layouts, strings, styles and XML entries by constant instead of
 * by name. Each nested class groups one kind of identifier. Within a group the values share their
 * upper two bytes and count up by one from zero in the low bytes, so identifiers in different
 * groups never collide. Styleable ties two groups together: its array lists the Attr values in
 * order, and its index constants give each attribute's position in that array. Nothing here holds
 * state or runs logic; callers only read the constants.
 */
package com.garvoto.dmrcot;

/**
 * Final, with a private constructor, so it serves only as a namespace: it can't be instantiated or
 * subclassed. Every nested class below follows the same pattern.
 */
public final class AppResources {
  private AppResources() {
  }

  /**
   * Second byte 01 marks this group. Fields are in name order, and that order matches
   * Styleable.CodeScannerView entry for entry, so adding, removing or reordering an attribute
   * means updating that array and its index constants together.
   */
  public final static class Attr {
    private Attr() {
    }

    /**
     * Like every constant in this class, this is a compile-time constant, so Java copies its value
     * into each class that reads it. Changing a value has no effect on already built callers until
     * they are recompiled.
     */
    public final static int autoFocusButtonColor = 0x7f010000;

    public final static int autoFocusButtonOffIcon = 0x7f010001;

    public final static int autoFocusButtonOnIcon = 0x7f010002;

    public final static int autoFocusButtonPaddingHorizontal = 0x7f010003;

    public final static int autoFocusButtonPaddingVertical = 0x7f010004;

    public final static int autoFocusButtonPosition = 0x7f010005;

    public final static int autoFocusButtonVisible = 0x7f010006;

    public final static int flashButtonColor = 0x7f010007;

    public final static int flashButtonOffIcon = 0x7f010008;

    public final static int flashButtonOnIcon = 0x7f010009;

    public final static int flashButtonPaddingHorizontal = 0x7f01000a;

    public final static int flashButtonPaddingVertical = 0x7f01000b;

    public final static int flashButtonPosition = 0x7f01000c;

    public final static int flashButtonVisible = 0x7f01000d;

    public final static int frameAspectRatioHeight = 0x7f01000e;

    public final static int frameAspectRatioWidth = 0x7f01000f;

    public final static int frameColor = 0x7f010010;

    public final static int frameCornersRadius = 0x7f010011;

    public final static int frameCornersSize = 0x7f010012;

    public final static int frameSize = 0x7f010013;

    public final static int frameThickness = 0x7f010014;

    public final static int frameVerticalBias = 0x7f010015;

    public final static int maskColor = 0x7f010016;
  }

  /**
   * Second byte 02 marks this group. These ints are keys used to look up color entries; they are
   * not color values themselves and must not be drawn with directly.
   */
  public final static class Color {
    private Color() {
    }

    public final static int darker_gray = 0x7f020000;

    public final static int divider_color = 0x7f020001;

    public final static int heading_yellow = 0x7f020002;

    public final static int input_field_background_dark = 0x7f020003;

    public final static int light_gray = 0x7f020004;

    public final static int ptt_button_background = 0x7f020005;

    public final static int ptt_button_pressed = 0x7f020006;

    public final static int radio_active_green = 0x7f020007;

    public final static int radio_inactive_red = 0x7f020008;

    public final static int radio_no_gps_yellow = 0x7f020009;

    public final static int red_ptt_button_background = 0x7f02000a;

    public final static int red_ptt_button_pressed = 0x7f02000b;

    public final static int send_button_background = 0x7f02000c;

    public final static int send_button_pressed = 0x7f02000d;

    public final static int text_secondary = 0x7f02000e;

    public final static int text_tertiary = 0x7f02000f;

    public final static int white = 0x7f020010;
  }

  /**
   * Second byte 03 marks this group, which has just two entries. Like the other keys, they are
   * looked up to obtain the actual size.
   */
  public final static class Dimen {
    private Dimen() {
    }

    public final static int auto_margin = 0x7f030000;

    public final static int fontSize = 0x7f030001;
  }

  /**
   * Second byte 04 marks this group. Entries are in name order, so each value follows from its
   * name's position: btn_gray takes 0x7f040000 and walkie, the last name, takes 0x7f04001b.
   */
  public final static class Drawable {
    private Drawable() {
    }

    public final static int btn_gray = 0x7f040000;

    public final static int channel_current_highlight = 0x7f040001;

    public final static int gotak = 0x7f040002;

    public final static int ic_book = 0x7f040003;

    public final static int ic_channel_library = 0x7f040004;

    public final static int ic_close = 0x7f040005;

    public final static int ic_code_scanner_auto_focus_off = 0x7f040006;

    public final static int ic_code_scanner_auto_focus_on = 0x7f040007;

    public final static int ic_code_scanner_flash_off = 0x7f040008;

    public final static int ic_code_scanner_flash_on = 0x7f040009;

    public final static int ic_debug = 0x7f04000a;

    public final static int ic_delete_trash = 0x7f04000b;

    public final static int ic_dmr_disconnected = 0x7f04000c;

    public final static int ic_download = 0x7f04000d;

    public final static int ic_edit_pencil = 0x7f04000e;

    public final static int ic_eye = 0x7f04000f;

    public final static int ic_generate = 0x7f040010;

    public final static int ic_launcher = 0x7f040011;

    public final static int ic_qr_code = 0x7f040012;

    public final static int ic_settings_gear = 0x7f040013;

    public final static int new_dark_button_bg = 0x7f040014;

    public final static int new_dark_button_disabled = 0x7f040015;

    public final static int new_dark_button_selected = 0x7f040016;

    public final static int ptt_button_selector = 0x7f040017;

    public final static int radio_color_indicator_circle = 0x7f040018;

    public final static int red_ptt_button_selector = 0x7f040019;

    public final static int send_button_selector = 0x7f04001a;

    public final static int walkie = 0x7f04001b;
  }

  /**
   * Second byte 05 marks this group. The ids share one space across all layouts, so a name such as
   * title maps to the same number wherever it is used. The entries are in name order, with
   * mixed-case names like bottomEnd and topStart sorted among the lower-case ones.
   */
  public final static class Id {
    private Id() {
    }

    /**
     * Every constant here is a plain int, so the compiler can't catch a key from the wrong group.
     * Passing Layout.camera_layout where a view id is expected compiles but looks up the wrong
     * thing.
     */
    public final static int apply_frequency_button = 0x7f050000;

    public final static int bottomEnd = 0x7f050001;

    public final static int bottomStart = 0x7f050002;

    public final static int cancel_frequency_button = 0x7f050003;

    public final static int channel_aes_encryption_switch = 0x7f050004;

    public final static int channel_aes_passphrase_input = 0x7f050005;

    public final static int channel_apply_button = 0x7f050006;

    public final static int channel_cancel_edit_button = 0x7f050007;

    public final static int channel_color_code_input = 0x7f050008;

    public final static int channel_editor_section = 0x7f050009;

    public final static int channel_editor_title = 0x7f05000a;

    public final static int channel_freq_text = 0x7f05000b;

    public final static int channel_generate_passphrase_button = 0x7f05000c;

    public final static int channel_info_section = 0x7f05000d;

    public final static int channel_list_view = 0x7f05000e;

    public final static int channel_local_id_input = 0x7f05000f;

    public final static int channel_manager_button = 0x7f050010;

    public final static int channel_name_display = 0x7f050011;

    public final static int channel_name_input = 0x7f050012;

    public final static int channel_name_text = 0x7f050013;

    public final static int channel_power_save_switch = 0x7f050014;

    public final static int channel_rx_freq_input = 0x7f050015;

    public final static int channel_save_button = 0x7f050016;

    public final static int channel_show_passphrase_button = 0x7f050017;

    public final static int channel_tx_freq_input = 0x7f050018;

    public final static int channel_tx_power_switch = 0x7f050019;

    public final static int clear_debug_button = 0x7f05001a;

    public final static int close_channel_editor_button = 0x7f05001b;

    public final static int close_channel_manager_button = 0x7f05001c;

    public final static int close_debug_button = 0x7f05001d;

    public final static int close_dmr_settings_button = 0x7f05001e;

    public final static int close_frequency_popup_button = 0x7f05001f;

    public final static int color_code_text = 0x7f050020;

    public final static int debug_close_button = 0x7f050021;

    public final static int debug_error_count_text = 0x7f050022;

    public final static int debug_log_container = 0x7f050023;

    public final static int debug_restart_dmr_button = 0x7f050024;

    public final static int debug_rx_count_text = 0x7f050025;

    public final static int debug_status_text = 0x7f050026;

    public final static int debug_test_tx_button = 0x7f050027;

    public final static int debug_tx_count_text = 0x7f050028;

    public final static int delete_channel_button = 0x7f050029;

    public final static int dmr_log_monitor_switch = 0x7f05002a;

    public final static int dmr_relay_switch = 0x7f05002b;

    public final static int dmr_settings_actions_row = 0x7f05002c;

    public final static int dmr_settings_apply_button = 0x7f05002d;

    public final static int dmr_settings_cancel_button = 0x7f05002e;

    public final static int dmr_settings_debug_button = 0x7f05002f;

    public final static int dmr_settings_enable_tx_switch = 0x7f050030;

    public final static int dmr_settings_server_relay_switch = 0x7f050031;

    public final static int dmr_settings_tx_interval_input = 0x7f050032;

    public final static int edit_channel_button = 0x7f050033;

    public final static int encryption_status_text = 0x7f050034;

    public final static int footer_section = 0x7f050035;

    public final static int footer_status_text = 0x7f050036;

    public final static int footer_version_text = 0x7f050037;

    public final static int frequency_display_section = 0x7f050038;

    public final static int header_section = 0x7f050039;

    public final static int high_power_text = 0x7f05003a;

    public final static int local_id_text = 0x7f05003b;

    public final static int new_channel_button = 0x7f05003c;

    public final static int power_save_text = 0x7f05003d;

    public final static int prefs = 0x7f05003e;

    public final static int ptt_button_section = 0x7f05003f;

    public final static int qr_button = 0x7f050040;

    public final static int qr_channel_button = 0x7f050041;

    public final static int qr_close_button = 0x7f050042;

    public final static int qr_code_image = 0x7f050043;

    public final static int qr_scan_button = 0x7f050044;

    public final static int radio_callsign = 0x7f050045;

    public final static int radio_chunk_downloading_icon = 0x7f050046;

    public final static int radio_color_indicator = 0x7f050047;

    public final static int radio_distance_text = 0x7f050048;

    public final static int radio_dmr_info_text = 0x7f050049;

    public final static int radio_frequency_text = 0x7f05004a;

    public final static int radio_last_seen_text = 0x7f05004b;

    public final static int radio_list = 0x7f05004c;

    public final static int radio_list_section = 0x7f05004d;

    public final static int radio_status = 0x7f05004e;

    public final static int rx_channel_text = 0x7f05004f;

    public final static int rx_freq_input = 0x7f050050;

    public final static int scan_qr_channel_button = 0x7f050051;

    public final static int scanner_view = 0x7f050052;

    public final static int settings_button = 0x7f050053;

    public final static int title = 0x7f050054;

    public final static int topEnd = 0x7f050055;

    public final static int topStart = 0x7f050056;

    public final static int tx_channel_text = 0x7f050057;

    public final static int tx_freq_input = 0x7f050058;

    public final static int voice_ptt_button = 0x7f050059;
  }

  /**
   * Second byte 06 marks this group, with one key per layout. Several names end in _popup, and the
   * view ids in Id are looked up within whichever of these layouts has been loaded.
   */
  public final static class Layout {
    private Layout() {
    }

    public final static int camera_layout = 0x7f060000;

    public final static int channel_editor_popup = 0x7f060001;

    public final static int channel_list_item = 0x7f060002;

    public final static int channel_manager_popup = 0x7f060003;

    public final static int dmr_debug_popup = 0x7f060004;

    public final static int dmr_radio_list_item = 0x7f060005;

    public final static int dmr_settings_popup = 0x7f060006;

    public final static int frequency_editor_popup = 0x7f060007;

    public final static int main_layout = 0x7f060008;

    public final static int qr_popup = 0x7f060009;
  }

  /**
   * Second byte 07 marks this group. The text itself is fetched through these keys, so an entry's
   * wording isn't recorded here.
   */
  public final static class StringRes {
    private StringRes() {
    }

    public final static int app_desc = 0x7f070000;

    public final static int app_name = 0x7f070001;

    public final static int color_code = 0x7f070002;

    public final static int dmr_preferences = 0x7f070003;

    public final static int local_id = 0x7f070004;

    public final static int ok = 0x7f070005;

    public final static int power_save_mode = 0x7f070006;

    public final static int preferences_summary = 0x7f070007;

    public final static int preferences_title = 0x7f070008;

    public final static int rx_frequency = 0x7f070009;

    public final static int scan_qr = 0x7f07000a;

    public final static int server_relay = 0x7f07000b;

    public final static int settings_applied_successfully = 0x7f07000c;

    public final static int tx_enabled = 0x7f07000d;

    public final static int tx_frequency = 0x7f07000e;

    public final static int tx_high_power = 0x7f07000f;

    public final static int tx_interval = 0x7f070010;

    public final static int tx_interval_summary = 0x7f070011;

    public final static int versionName = 0x7f070012;
  }

  /**
   * Second byte 08 marks this group. Unlike Attr, Drawable and Id, these entries are not in name
   * order: TalvaTorTheme sits between ATAKEditText and ATAKSpinner. So a value can't be inferred
   * from where a name would sort.
   */
  public final static class Style {
    private Style() {
    }

    public final static int ATAKEditText = 0x7f080000;

    public final static int TalvaTorTheme = 0x7f080001;

    public final static int ATAKSpinner = 0x7f080002;

    public final static int ATAKSpinnerDropDownItem = 0x7f080003;

    public final static int ATAKSpinnerItem = 0x7f080004;

    public final static int ATAKTheme = 0x7f080005;

    public final static int AppBaseTheme = 0x7f080006;

    public final static int AppTheme = 0x7f080007;

    public final static int FullDropdownStyle = 0x7f080008;

    public final static int PopupMenuTextAppearance = 0x7f080009;

    public final static int darkButton = 0x7f08000a;

    public final static int unpaddedButton = 0x7f08000b;
  }

  /**
   * Unlike the other groups, it holds one int array and plain small indexes, not keys with a 0x7f
   * prefix. The indexes are positions in that array, not identifiers.
   */
  public final static class Styleable {
    private Styleable() {
    }

    /**
     * Lists all 23 Attr identifiers, autoFocusButtonColor (0x7f010000) through maskColor
     * (0x7f010016), in the same order as Attr. Position n therefore holds 0x7f010000 + n; for
     * example, position 10 holds 0x7f01000a, which is Attr.flashButtonPaddingHorizontal.
     */
    public final static int[] CodeScannerView = {
      0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
      0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
      0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
      0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013,
      0x7f010014, 0x7f010015, 0x7f010016
    };

    /**
     * Each index constant points into CodeScannerView and is named after the attribute at that
     * position. For example, CodeScannerView_frameColor is 16, and CodeScannerView[16] is
     * 0x7f010010, which equals Attr.frameColor. If the array and an index drift apart, a lookup
     * reads the wrong attribute without any error.
     */
    public final static int CodeScannerView_autoFocusButtonColor = 0;

    public final static int CodeScannerView_autoFocusButtonOffIcon = 1;

    public final static int CodeScannerView_autoFocusButtonOnIcon = 2;

    public final static int CodeScannerView_autoFocusButtonPaddingHorizontal = 3;

    public final static int CodeScannerView_autoFocusButtonPaddingVertical = 4;

    public final static int CodeScannerView_autoFocusButtonPosition = 5;

    public final static int CodeScannerView_autoFocusButtonVisible = 6;

    /**
     * Indexes 7 to 13 cover the flash-button attributes, mirroring the auto-focus block at 0 to 6.
     * For example, CodeScannerView[7] is 0x7f010007, Attr.flashButtonColor.
     */
    public final static int CodeScannerView_flashButtonColor = 7;

    public final static int CodeScannerView_flashButtonOffIcon = 8;

    public final static int CodeScannerView_flashButtonOnIcon = 9;

    public final static int CodeScannerView_flashButtonPaddingHorizontal = 10;

    public final static int CodeScannerView_flashButtonPaddingVertical = 11;

    public final static int CodeScannerView_flashButtonPosition = 12;

    public final static int CodeScannerView_flashButtonVisible = 13;

    /**
     * Height comes before width here because the entries follow name order, not the usual
     * width-then-height order. Don't swap the two when reading an aspect ratio.
     */
    public final static int CodeScannerView_frameAspectRatioHeight = 14;

    public final static int CodeScannerView_frameAspectRatioWidth = 15;

    public final static int CodeScannerView_frameColor = 16;

    public final static int CodeScannerView_frameCornersRadius = 17;

    public final static int CodeScannerView_frameCornersSize = 18;

    public final static int CodeScannerView_frameSize = 19;

    public final static int CodeScannerView_frameThickness = 20;

    public final static int CodeScannerView_frameVerticalBias = 21;

    /**
     * 22 is the last valid index. CodeScannerView has 23 entries, so any index of 23 or more is
     * out of bounds for that array.
     */
    public final static int CodeScannerView_maskColor = 22;
  }

  /**
   * Second byte 0a marks this group. Xml.preferences (0x7f0a0001) and Id.prefs (0x7f05003e) are
   * distinct keys in different groups, and using one in place of the other compiles but looks up a
   * different resource.
   */
  public final static class Xml {
    private Xml() {
    }

    public final static int com_android_vending_archive_opt_out = 0x7f0a0000;

    /**
     * This is the last value of the last group. A new XML entry added in name order after it would
     * take 0x7f0a0002.
     */
    public final static int preferences = 0x7f0a0001;
  }
}
