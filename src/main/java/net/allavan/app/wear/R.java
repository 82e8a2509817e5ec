package net.allavan.app.wear;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_wface_nav_list = 2131034162;

    public static int ic_wface_nav_settings = 2131034163;

    private drawable() {}
  }

  public static final class font {
    public static int d_din_condensed = 2131099648;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    private mipmap() {}
  }

  public static final class plurals {
    public static int w_recordings_segments_count = 2131427328;

    private plurals() {}
  }

  public static final class string {
    public static int app_name = 2131492865;

    public static int dead_man_switch_body_just_now = 2131492876;

    public static int dead_man_switch_body_minutes = 2131492877;

    public static int dead_man_switch_channel_description = 2131492878;

    public static int dead_man_switch_channel_name = 2131492879;

    public static int dead_man_switch_title = 2131492880;

    public static int interruption_terminal_body = 2131492886;

    public static int interruption_terminal_title = 2131492887;

    public static int interruption_unresolved_body = 2131492888;

    public static int interruption_unresolved_title = 2131492889;

    public static int pairing_already_paired = 2131492892;

    public static int pairing_failed = 2131492893;

    public static int pairing_needed_hint = 2131492894;

    public static int pairing_needed_title = 2131492895;

    public static int pairing_repair = 2131492896;

    public static int pairing_retry = 2131492897;

    public static int pairing_sas_prompt = 2131492898;

    public static int pairing_start = 2131492899;

    public static int pairing_success = 2131492900;

    public static int pairing_title = 2131492901;

    public static int pairing_waiting = 2131492902;

    public static int recording_notification_action_stop = 2131492905;

    public static int recording_notification_body_active = 2131492906;

    public static int recording_notification_body_recovering = 2131492907;

    public static int recording_notification_channel_name = 2131492908;

    public static int recording_notification_title_active = 2131492909;

    public static int recording_notification_title_recovering = 2131492910;

    public static int w_confirm_cancel = 2131492922;

    public static int w_confirm_ok = 2131492923;

    public static int w_detail_blocked_listening = 2131492924;

    public static int w_detail_file_missing = 2131492925;

    public static int w_detail_pause = 2131492926;

    public static int w_detail_play = 2131492927;

    public static int w_detail_playback_error = 2131492928;

    public static int w_dialog_confirm_action = 2131492929;

    public static int w_face_live_label = 2131492930;

    public static int w_hold_text = 2131492931;

    public static int w_idle_cta_text = 2131492932;

    public static int w_starting_text = 2131492982;

    public static int w_mic_dismiss = 2131492933;

    public static int w_mic_path = 2131492934;

    public static int w_mic_steps = 2131492935;

    public static int w_mic_title = 2131492936;

    public static int w_reauth_confirm_desc = 2131492937;

    public static int w_reauth_confirm_title = 2131492938;

    public static int w_reauth_purged = 2131492939;

    public static int w_recorder_start_failed = 2131492940;

    public static int w_recorder_start_failed_disk_full = 2131492941;

    public static int w_recorder_stop_failed = 2131492942;

    public static int w_recordings_all_title = 2131492943;

    public static int w_recordings_clear_all_button = 2131492944;

    public static int w_recordings_clear_all_consequence = 2131492945;

    public static int w_recordings_clear_all_succeeded = 2131492946;

    public static int w_recordings_clear_all_title = 2131492947;

    public static int w_recordings_date_pattern = 2131492948;

    public static int w_recordings_delete_partial_failed = 2131492949;

    public static int w_recordings_delete_skipped_active = 2131492950;

    public static int w_recordings_duration_hours_minutes_seconds = 2131492951;

    public static int w_recordings_duration_minutes_seconds = 2131492952;

    public static int w_recordings_duration_seconds = 2131492953;

    public static int w_recordings_empty_subtitle = 2131492954;

    public static int w_recordings_empty_title = 2131492955;

    public static int w_recordings_next_day = 2131492956;

    public static int w_recordings_recent_title = 2131492957;

    public static int w_recordings_segment_delete_confirm_title = 2131492958;

    public static int w_recordings_session_delete_count_consequence = 2131492959;

    public static int w_recordings_session_row_summary = 2131492960;

    public static int w_recordings_size_kilobytes = 2131492961;

    public static int w_recordings_size_megabytes = 2131492962;

    public static int w_recordings_storage_summary = 2131492963;

    public static int w_recordings_view_all = 2131492964;

    public static int w_recovering_hint = 2131492965;

    public static int w_seg_group_delete = 2131492966;

    public static int w_seg_group_delete_confirm_desc = 2131492967;

    public static int w_seg_group_delete_confirm_title = 2131492968;

    public static int w_seg_group_meta = 2131492969;

    public static int w_settings_locked_permission = 2131492970;

    public static int w_settings_locked_reauth = 2131492971;

    public static int w_settings_low_data_subtitle = 2131492972;

    public static int w_settings_low_data_title = 2131492973;

    public static int w_settings_open_failed = 2131492974;

    public static int w_settings_perm_denied = 2131492975;

    public static int w_settings_perm_granted = 2131492976;

    public static int w_settings_perm_mic = 2131492977;

    public static int w_settings_perm_not_determined = 2131492978;

    public static int w_settings_perm_notification = 2131492979;

    public static int w_settings_reauth = 2131492980;

    public static int w_settings_title = 2131492981;

    private string() {}
  }

  public static final class style {
    public static int Theme_Allavan_Wear = 2131558407;

    private style() {}
  }
}
