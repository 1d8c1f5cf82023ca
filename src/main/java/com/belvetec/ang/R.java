package com.belvetec.ang;

public final class R {

    private R() {
    }

    public static final class array {

        public static int browser_dialer_mode = 0x7f030000;

        public static int browser_dialer_mode_value = 0x7f030001;

        public static int core_loglevel = 0x7f030002;

        public static int flows = 0x7f030003;

        public static int fragment_packets = 0x7f030004;

        public static int header_type_kcp_and_quic = 0x7f030005;

        public static int header_type_tcp = 0x7f030006;

        public static int hev_tunnel_loglevel = 0x7f030007;

        public static int language_select = 0x7f030008;

        public static int language_select_value = 0x7f030009;

        public static int mode_entries = 0x7f03000a;

        public static int mode_type_grpc = 0x7f03000b;

        public static int mode_value = 0x7f03000c;

        public static int mux_xudp_quic_entries = 0x7f03000d;

        public static int mux_xudp_quic_value = 0x7f03000e;

        public static int networks = 0x7f03000f;

        public static int observatory_least_load_method = 0x7f030010;

        public static int outbound_domain_resolve_method = 0x7f030011;

        public static int outbound_domain_resolve_method_value = 0x7f030012;

        public static int outbound_tag = 0x7f030013;

        public static int policy_group_type = 0x7f030014;

        public static int routing_domain_strategy = 0x7f030015;

        public static int securitys = 0x7f030016;

        public static int ss_securitys = 0x7f030017;

        public static int streamsecurity_alpn = 0x7f030018;

        public static int streamsecurity_utls = 0x7f030019;

        public static int streamsecuritys = 0x7f03001a;

        public static int streamsecurityxs = 0x7f03001b;

        public static int ui_mode_night = 0x7f03001c;

        public static int ui_mode_night_value = 0x7f03001d;

        public static int vpn_bypass_lan = 0x7f03001e;

        public static int vpn_bypass_lan_value = 0x7f03001f;

        public static int vpn_interface_address = 0x7f030020;

        public static int vpn_interface_address_value = 0x7f030021;

        public static int xhttp_mode = 0x7f030022;

        private array() {
        }

    }

    public static final class bool {

        public static int config_materialPreferenceIconSpaceReserved = 0x7f050002;

        private bool() {
        }

    }

    public static final class color {

        public static int ic_banner_background = 0x7f060035;

        public static int ic_launcher_background = 0x7f060036;

        public static int window_background_dark = 0x7f06005d;

        public static int window_background_light = 0x7f06005e;

        private color() {
        }

    }

    public static final class dimen {

        public static int image_size_dp24 = 0x7f070061;

        public static int padding_spacing_dp16 = 0x7f070071;

        public static int padding_spacing_dp4 = 0x7f070072;

        public static int padding_spacing_dp8 = 0x7f070073;

        public static int preference_category_padding_start = 0x7f070074;

        public static int view_height_dp120 = 0x7f07007d;

        public static int view_height_dp160 = 0x7f07007e;

        public static int view_height_dp36 = 0x7f07007f;

        public static int view_height_dp48 = 0x7f070080;

        public static int view_height_dp64 = 0x7f070081;

        private dimen() {
        }

    }

    public static final class drawable {

        public static int ic_tv_arrow_back_24dp = 0x7f080094;

        public static int ic_menu_close_clear_cancel = 0x7f080093;

        public static int ic_about_24dp = 0x7f080057;

        public static int ic_action_done = 0x7f080058;

        public static int ic_add_24dp = 0x7f080059;

        public static int ic_arrow_back_24dp = 0x7f08005a;

        public static int ic_backup_24dp = 0x7f08005b;

        public static int ic_check_update_24dp = 0x7f080062;

        public static int ic_cloud_download_24dp = 0x7f080063;

        public static int ic_copy = 0x7f080064;

        public static int ic_delete_24dp = 0x7f080065;

        public static int ic_description_24dp = 0x7f080066;

        public static int ic_edit_24dp = 0x7f080067;

        public static int ic_expand_more_24dp = 0x7f080068;

        public static int ic_fab_check = 0x7f080069;

        public static int ic_feedback_24dp = 0x7f08006a;

        public static int ic_file_24dp = 0x7f08006b;

        public static int ic_flash_off_24dp = 0x7f08006c;

        public static int ic_flash_on_24dp = 0x7f08006d;

        public static int ic_github_24dp = 0x7f08006e;

        public static int ic_image_24dp = 0x7f08006f;

        public static int ic_lock_24dp = 0x7f080070;

        public static int ic_logcat_24dp = 0x7f080071;

        public static int ic_menu_24dp = 0x7f080072;

        public static int ic_more_vert_24dp = 0x7f080073;

        public static int ic_outline_filter_alt_24 = 0x7f080074;

        public static int ic_per_apps_24dp = 0x7f080075;

        public static int ic_play_24dp = 0x7f080076;

        public static int ic_privacy_24dp = 0x7f080077;

        public static int ic_promotion_24dp = 0x7f080078;

        public static int ic_qu_scan_24dp = 0x7f080079;

        public static int ic_qu_start_24dp = 0x7f08007a;

        public static int ic_qu_stop_24dp = 0x7f08007b;

        public static int ic_qu_switch_24dp = 0x7f08007c;

        public static int ic_refresh_24dp = 0x7f08007d;

        public static int ic_restore_24dp = 0x7f08007e;

        public static int ic_rounded_corner_active = 0x7f08007f;

        public static int ic_rounded_corner_inactive = 0x7f080080;

        public static int ic_routing_24dp = 0x7f080081;

        public static int ic_save_24dp = 0x7f080082;

        public static int ic_scan_24dp = 0x7f080083;

        public static int ic_search_24dp = 0x7f080084;

        public static int ic_select_all_24dp = 0x7f080085;

        public static int ic_settings_24dp = 0x7f080086;

        public static int ic_share_24dp = 0x7f080087;

        public static int ic_source_code_24dp = 0x7f080088;

        public static int ic_stat_direct = 0x7f080089;

        public static int ic_stat_name = 0x7f08008a;

        public static int ic_stat_name_black = 0x7f08008b;

        public static int ic_stat_proxy = 0x7f08008c;

        public static int ic_stop_24dp = 0x7f08008d;

        public static int ic_subscriptions_24dp = 0x7f08008e;

        public static int ic_telegram_24dp = 0x7f08008f;

        public static int ic_translate_24dp = 0x7f080090;

        public static int license_24px = 0x7f080091;

        public static int nav_header_bg = 0x7f080092;

        private drawable() {
        }

    }

    public static final class font {

        public static int montserrat_thin = 0x7f090000;

        private font() {
        }

    }

    public static final class id {

        public static int webView = 0x7f0a0076;

        public static int image_switch = 0x7f0a006e;

        public static int layout_background = 0x7f0a0074;

        public static int layout_switch = 0x7f0a0075;

        private id() {
        }

    }

    public static final class layout {

        public static int activity_web_view = 0x7f0d002a;

        public static int widget_switch = 0x7f0d0029;

        private layout() {
        }

    }

    public static final class mipmap {

        public static int ic_banner = 0x7f0e0000;

        public static int ic_banner_foreground = 0x7f0e0001;

        public static int ic_launcher = 0x7f0e0002;

        public static int ic_launcher_foreground = 0x7f0e0003;

        public static int ic_launcher_round = 0x7f0e0004;

        private mipmap() {
        }

    }

    public static final class plurals {

        public static int title_update_asset_count = 0x7f0f0000;

        public static int title_update_config_count = 0x7f0f0001;

        private plurals() {
        }

    }

    public static final class string {

        public static int sub_info_expire = 0x7f100262;

        public static int del_config_comfirm = 0x7f100261;

        public static int group_default = 0x7f100260;

        public static int url = 0x7f10025f;

        public static int title_web_front_end = 0x7f10025e;

        public static int title_user_asset_setting_add = 0x7f10025d;

        public static int title_user_asset = 0x7f10025c;

        public static int title_sub_update_more = 0x7f10025b;

        public static int title_pref_hysteria_port_hopping_interval = 0x7f10025a;

        public static int title_pref_dns_validate_region = 0x7f100259;

        public static int title_dns_serve_stale = 0x7f100258;

        public static int title_dns_parallel_query = 0x7f100257;

        public static int summary_pref_dns_validate_region = 0x7f100256;

        public static int summary_dns_serve_stale = 0x7f100255;

        public static int summary_dns_parallel_query = 0x7f100254;

        public static int server_lab_request_host_masque = 0x7f100253;

        public static int server_lab_remote_dns_hint = 0x7f100252;

        public static int server_lab_path_masque = 0x7f100251;

        public static int server_lab_masque_warp_settings = 0x7f100250;

        public static int server_lab_masque_warp_public_key = 0x7f10024f;

        public static int server_lab_masque_warp_private_key = 0x7f10024e;

        public static int server_lab_local_address_hint = 0x7f10024d;

        public static int search_go = 0x7f10024c;

        public static int remarks = 0x7f10024b;

        public static int close = 0x7f10024a;

        public static int action_clear = 0x7f100249;

        public static int action_back = 0x7f100248;

        public static int acc_add = 0x7f10001b;

        public static int acc_add_asset = 0x7f10001c;

        public static int acc_add_member = 0x7f10001d;

        public static int acc_add_rule = 0x7f10001e;

        public static int acc_add_subscription = 0x7f10001f;

        public static int acc_back = 0x7f100020;

        public static int acc_clear_log = 0x7f100021;

        public static int acc_copy_log = 0x7f100022;

        public static int acc_delete = 0x7f100023;

        public static int acc_download_file = 0x7f100024;

        public static int acc_edit = 0x7f100025;

        public static int acc_locked = 0x7f100026;

        public static int acc_more = 0x7f100027;

        public static int acc_open_menu = 0x7f100028;

        public static int acc_per_app_proxy_information = 0x7f100029;

        public static int acc_qr_code = 0x7f10002a;

        public static int acc_refresh = 0x7f10002b;

        public static int acc_remove = 0x7f10002c;

        public static int acc_save = 0x7f10002d;

        public static int acc_search = 0x7f10002e;

        public static int acc_select_image = 0x7f10002f;

        public static int acc_selected_server = 0x7f100030;

        public static int acc_share_log = 0x7f100031;

        public static int acc_share_subscription = 0x7f100032;

        public static int acc_start = 0x7f100033;

        public static int acc_start_scanner = 0x7f100034;

        public static int acc_stop = 0x7f100035;

        public static int acc_stop_scanner = 0x7f100036;

        public static int acc_turn_torch_off = 0x7f100037;

        public static int acc_turn_torch_on = 0x7f100038;

        public static int acc_update_subscriptions = 0x7f100039;

        public static int action_cancel = 0x7f10003a;

        public static int action_close = 0x7f10003b;

        public static int action_delete = 0x7f10003c;

        public static int action_edit = 0x7f10003d;

        public static int action_ok = 0x7f10003e;

        public static int action_stop_service = 0x7f10003f;

        public static int app_name = 0x7f100043;

        public static int app_picker_unknown_app = 0x7f100044;

        public static int app_tile_first_use = 0x7f100045;

        public static int app_tile_name = 0x7f100046;

        public static int app_widget_name = 0x7f100047;

        public static int asset_geo_files_sources = 0x7f100048;

        public static int backup_location_local = 0x7f100049;

        public static int backup_location_webdav = 0x7f10004a;

        public static int confirm_delete_asset_file = 0x7f100054;

        public static int confirm_delete_asset_source = 0x7f100055;

        public static int confirm_delete_duplicate_profiles = 0x7f100056;

        public static int confirm_delete_invalid_profiles = 0x7f100057;

        public static int confirm_delete_policy_group = 0x7f100058;

        public static int confirm_delete_profile = 0x7f100059;

        public static int confirm_delete_proxy_chain_member = 0x7f10005a;

        public static int confirm_delete_routing_rule = 0x7f10005b;

        public static int confirm_delete_subscription_group = 0x7f10005c;

        public static int confirm_delete_visible_profiles = 0x7f10005d;

        public static int connection_connected = 0x7f10005e;

        public static int connection_not_connected = 0x7f10005f;

        public static int connection_running_task_left = 0x7f100060;

        public static int connection_test_available = 0x7f100061;

        public static int connection_test_empty_message = 0x7f100062;

        public static int connection_test_error = 0x7f100063;

        public static int connection_test_error_status_code = 0x7f100064;

        public static int connection_test_fail = 0x7f100065;

        public static int connection_test_pending = 0x7f100066;

        public static int connection_test_testing = 0x7f100067;

        public static int connection_test_testing_count = 0x7f100068;

        public static int filter_config_all = 0x7f10006c;

        public static int import_subscription_failure = 0x7f10006d;

        public static int import_subscription_success = 0x7f10006e;

        public static int logcat_clear = 0x7f100071;

        public static int logcat_copy = 0x7f100072;

        public static int logcat_share = 0x7f100073;

        public static int menu_item_add_asset = 0x7f1000b6;

        public static int menu_item_add_config = 0x7f1000b7;

        public static int menu_item_add_file = 0x7f1000b8;

        public static int menu_item_add_url = 0x7f1000b9;

        public static int menu_item_del_config = 0x7f1000ba;

        public static int menu_item_download_file = 0x7f1000bb;

        public static int menu_item_edit_config = 0x7f1000bc;

        public static int menu_item_export_proxy_app = 0x7f1000bd;

        public static int menu_item_import_config_clipboard = 0x7f1000be;

        public static int menu_item_import_config_local = 0x7f1000bf;

        public static int menu_item_import_config_manually_http = 0x7f1000c0;

        public static int menu_item_import_config_manually_hysteria2 = 0x7f1000c1;

        public static int menu_item_import_config_manually_socks = 0x7f1000c2;

        public static int menu_item_import_config_manually_ss = 0x7f1000c3;

        public static int menu_item_import_config_manually_trojan = 0x7f1000c4;

        public static int menu_item_import_config_manually_vless = 0x7f1000c5;

        public static int menu_item_import_config_manually_vmess = 0x7f1000c6;

        public static int menu_item_import_config_manually_wireguard = 0x7f1000c7;

        public static int menu_item_import_config_policy_group = 0x7f1000c8;

        public static int menu_item_import_config_proxy_chain = 0x7f1000c9;

        public static int menu_item_import_config_qrcode = 0x7f1000ca;

        public static int menu_item_import_proxy_app = 0x7f1000cb;

        public static int menu_item_invert_selection = 0x7f1000cc;

        public static int menu_item_save_config = 0x7f1000cd;

        public static int menu_item_scan_qrcode = 0x7f1000ce;

        public static int menu_item_search = 0x7f1000cf;

        public static int menu_item_select_all = 0x7f1000d0;

        public static int menu_item_select_proxy_app = 0x7f1000d1;

        public static int message_profile_storage_cleanup = 0x7f1000d2;

        public static int migration_fail = 0x7f1000d3;

        public static int migration_success = 0x7f1000d4;

        public static int msg_dialog_progress = 0x7f1000d5;

        public static int msg_downloading_content = 0x7f1000d6;

        public static int msg_enter_keywords = 0x7f1000d7;

        public static int msg_file_not_found = 0x7f1000d8;

        public static int msg_remark_is_duplicate = 0x7f1000d9;

        public static int navigation_drawer_close = 0x7f1000da;

        public static int navigation_drawer_open = 0x7f1000db;

        public static int notification_action_more = 0x7f1000de;

        public static int notification_action_stop_v2ray = 0x7f1000df;

        public static int notification_channel_connection_checks = 0x7f1000e0;

        public static int notification_channel_service = 0x7f1000e1;

        public static int notification_channel_subscription_updates = 0x7f1000e2;

        public static int per_app_proxy_settings = 0x7f1000e3;

        public static int per_app_proxy_settings_enable = 0x7f1000e4;

        public static int permission_camera = 0x7f1000e5;

        public static int permission_local_network = 0x7f1000e6;

        public static int permission_notification = 0x7f1000e7;

        public static int pinned_ca256_action_fetch = 0x7f1000e8;

        public static int pull_down_to_refresh = 0x7f1000e9;

        public static int routing_preset_china_blacklist = 0x7f1000ec;

        public static int routing_preset_china_whitelist = 0x7f1000ed;

        public static int routing_preset_global = 0x7f1000ee;

        public static int routing_preset_iran_whitelist = 0x7f1000ef;

        public static int routing_preset_russia_whitelist = 0x7f1000f0;

        public static int routing_settings_add_rule = 0x7f1000f1;

        public static int routing_settings_comma_tip = 0x7f1000f2;

        public static int routing_settings_delete = 0x7f1000f3;

        public static int routing_settings_domain = 0x7f1000f4;

        public static int routing_settings_domain_strategy = 0x7f1000f5;

        public static int routing_settings_export_rulesets_to_clipboard = 0x7f1000f6;

        public static int routing_settings_import_predefined_rulesets = 0x7f1000f7;

        public static int routing_settings_import_rulesets_from_clipboard = 0x7f1000f8;

        public static int routing_settings_import_rulesets_from_qrcode = 0x7f1000f9;

        public static int routing_settings_import_rulesets_tip = 0x7f1000fa;

        public static int routing_settings_ip = 0x7f1000fb;

        public static int routing_settings_locked = 0x7f1000fc;

        public static int routing_settings_network = 0x7f1000fd;

        public static int routing_settings_outbound_tag = 0x7f1000fe;

        public static int routing_settings_outbound_tag_hint = 0x7f1000ff;

        public static int routing_settings_port = 0x7f100100;

        public static int routing_settings_process = 0x7f100101;

        public static int routing_settings_process_select = 0x7f100102;

        public static int routing_settings_protocol = 0x7f100103;

        public static int routing_settings_protocol_tip = 0x7f100104;

        public static int routing_settings_rule_title = 0x7f100105;

        public static int routing_settings_save = 0x7f100106;

        public static int routing_settings_tips = 0x7f100107;

        public static int routing_settings_title = 0x7f100108;

        public static int server_customize_config = 0x7f10010b;

        public static int server_lab_address = 0x7f10010c;

        public static int server_lab_address3 = 0x7f10010d;

        public static int server_lab_allow_insecure = 0x7f10010e;

        public static int server_lab_alterid = 0x7f10010f;

        public static int server_lab_bandwidth_down = 0x7f100110;

        public static int server_lab_bandwidth_up = 0x7f100111;

        public static int server_lab_browser_dialer = 0x7f100112;

        public static int server_lab_browser_dialer_tip = 0x7f100113;

        public static int server_lab_content = 0x7f100114;

        public static int server_lab_ech_config_list = 0x7f100115;

        public static int server_lab_encryption = 0x7f100116;

        public static int server_lab_final_mask = 0x7f100117;

        public static int server_lab_flow = 0x7f100118;

        public static int server_lab_head_type = 0x7f100119;

        public static int server_lab_id = 0x7f10011a;

        public static int server_lab_id3 = 0x7f10011b;

        public static int server_lab_id4 = 0x7f10011c;

        public static int server_lab_kcp_mtu = 0x7f10011d;

        public static int server_lab_kcp_tti = 0x7f10011e;

        public static int server_lab_local_address = 0x7f10011f;

        public static int server_lab_local_mtu = 0x7f100120;

        public static int server_lab_mldsa65_verify = 0x7f100121;

        public static int server_lab_mode_type = 0x7f100122;

        public static int server_lab_more_function = 0x7f100123;

        public static int server_lab_need_inbound = 0x7f100124;

        public static int server_lab_network = 0x7f100125;

        public static int server_lab_path = 0x7f100126;

        public static int server_lab_path_grpc = 0x7f100127;

        public static int server_lab_path_h2 = 0x7f100128;

        public static int server_lab_path_httpupgrade = 0x7f100129;

        public static int server_lab_path_kcp = 0x7f10012a;

        public static int server_lab_path_quic = 0x7f10012b;

        public static int server_lab_path_ws = 0x7f10012c;

        public static int server_lab_path_xhttp = 0x7f10012d;

        public static int server_lab_pinned_ca256 = 0x7f10012e;

        public static int server_lab_port = 0x7f10012f;

        public static int server_lab_port3 = 0x7f100130;

        public static int server_lab_port_hop = 0x7f100131;

        public static int server_lab_port_hop_interval = 0x7f100132;

        public static int server_lab_preshared_key = 0x7f100133;

        public static int server_lab_public_key = 0x7f100134;

        public static int server_lab_remarks = 0x7f100135;

        public static int server_lab_remote_dns = 0x7f100136;

        public static int server_lab_request_host = 0x7f100137;

        public static int server_lab_request_host6 = 0x7f100138;

        public static int server_lab_request_host_grpc = 0x7f100139;

        public static int server_lab_request_host_h2 = 0x7f10013a;

        public static int server_lab_request_host_http = 0x7f10013b;

        public static int server_lab_request_host_httpupgrade = 0x7f10013c;

        public static int server_lab_request_host_quic = 0x7f10013d;

        public static int server_lab_request_host_ws = 0x7f10013e;

        public static int server_lab_request_host_xhttp = 0x7f10013f;

        public static int server_lab_reserved = 0x7f100140;

        public static int server_lab_secret_key = 0x7f100141;

        public static int server_lab_security = 0x7f100142;

        public static int server_lab_security3 = 0x7f100143;

        public static int server_lab_security4 = 0x7f100144;

        public static int server_lab_short_id = 0x7f100145;

        public static int server_lab_sni = 0x7f100146;

        public static int server_lab_spider_x = 0x7f100147;

        public static int server_lab_stream_alpn = 0x7f100148;

        public static int server_lab_stream_fingerprint = 0x7f100149;

        public static int server_lab_stream_security = 0x7f10014a;

        public static int server_lab_verify_peer_cert_by_name = 0x7f10014b;

        public static int server_lab_xhttp_extra = 0x7f10014c;

        public static int server_lab_xhttp_mode = 0x7f10014d;

        public static int server_obfs_password = 0x7f10014e;

        public static int server_proxy_chain_member_unselected = 0x7f10014f;

        public static int server_proxy_chain_members = 0x7f100150;

        public static int server_proxy_chain_members_insufficient = 0x7f100151;

        public static int server_proxy_chain_members_invalid = 0x7f100152;

        public static int server_proxy_chain_members_unselected = 0x7f100153;

        public static int server_proxy_chain_pick_members = 0x7f100154;

        public static int server_test_delay_value = 0x7f100155;

        public static int share_method_clipboard = 0x7f100156;

        public static int share_method_full_content = 0x7f100157;

        public static int share_method_qrcode = 0x7f100158;

        public static int share_subscription_clipboard = 0x7f100159;

        public static int share_subscription_qrcode = 0x7f10015a;

        public static int sub_allow_insecure_url = 0x7f100160;

        public static int sub_auto_update = 0x7f100161;

        public static int sub_info_open_page = 0x7f100162;

        public static int sub_info_open_support = 0x7f100163;

        public static int sub_info_traffic = 0x7f100164;

        public static int sub_info_unlimited = 0x7f100165;

        public static int sub_setting_enable = 0x7f100166;

        public static int sub_setting_entry_proxy_tip = 0x7f100167;

        public static int sub_setting_exit_proxy_tip = 0x7f100168;

        public static int sub_setting_filter = 0x7f100169;

        public static int sub_setting_next_profile = 0x7f10016a;

        public static int sub_setting_pre_profile = 0x7f10016b;

        public static int sub_setting_pre_profile_tip = 0x7f10016c;

        public static int sub_setting_remarks = 0x7f10016d;

        public static int sub_setting_request_headers = 0x7f10016e;

        public static int sub_setting_url = 0x7f10016f;

        public static int sub_setting_user_agent = 0x7f100170;

        public static int subscription_update_progress = 0x7f100171;

        public static int subscription_update_updating = 0x7f100172;

        public static int subscription_updater_job_tips = 0x7f100173;

        public static int summary_pref_append_http_proxy = 0x7f100174;

        public static int summary_pref_auto_remove_invalid_after_test = 0x7f100175;

        public static int summary_pref_auto_sort_after_test = 0x7f100176;

        public static int summary_pref_auto_test_after_update_subscription = 0x7f100177;

        public static int summary_pref_auto_update_subscription = 0x7f100178;

        public static int summary_pref_confirm_remove = 0x7f100179;

        public static int summary_pref_delay_test_url = 0x7f10017a;

        public static int summary_pref_dns_hosts = 0x7f10017b;

        public static int summary_pref_domestic_dns = 0x7f10017c;

        public static int summary_pref_double_column_display = 0x7f10017d;

        public static int summary_pref_dynamic_color = 0x7f10017e;

        public static int summary_pref_dynamic_socks_port = 0x7f10017f;

        public static int summary_pref_enable_local_proxy = 0x7f100180;

        public static int summary_pref_fake_dns_enabled = 0x7f100181;

        public static int summary_pref_feedback = 0x7f100182;

        public static int summary_pref_group_all_display = 0x7f100183;

        public static int summary_pref_ip_api_url = 0x7f100184;

        public static int summary_pref_ipv6_enabled = 0x7f100185;

        public static int summary_pref_is_booted = 0x7f100186;

        public static int summary_pref_local_dns_enabled = 0x7f100187;

        public static int summary_pref_local_dns_port = 0x7f100188;

        public static int summary_pref_mux_enabled = 0x7f100189;

        public static int summary_pref_per_app_proxy = 0x7f10018a;

        public static int summary_pref_prefer_ipv6 = 0x7f10018b;

        public static int summary_pref_proxy_sharing_enabled = 0x7f10018c;

        public static int summary_pref_remote_dns = 0x7f10018d;

        public static int summary_pref_route_only_enabled = 0x7f10018e;

        public static int summary_pref_sniffing_enabled = 0x7f10018f;

        public static int summary_pref_socks_enable_udp = 0x7f100190;

        public static int summary_pref_socks_password = 0x7f100191;

        public static int summary_pref_socks_port = 0x7f100192;

        public static int summary_pref_socks_username = 0x7f100193;

        public static int summary_pref_speed_enabled = 0x7f100194;

        public static int summary_pref_tg_group = 0x7f100195;

        public static int summary_pref_use_hev_tunnel = 0x7f100196;

        public static int summary_profile_storage_cleanup = 0x7f100197;

        public static int summary_root_lan_sharing = 0x7f100198;

        public static int summary_root_mode_enabled = 0x7f100199;

        public static int summary_scan_qrcode = 0x7f10019a;

        public static int summary_system_vpn_settings = 0x7f10019b;

        public static int switch_bypass_apps_mode = 0x7f10019c;

        public static int tasker_blurb_start = 0x7f10019f;

        public static int tasker_blurb_stop = 0x7f1001a0;

        public static int tasker_setting_confirm = 0x7f1001a1;

        public static int tasker_start_service = 0x7f1001a2;

        public static int title_about = 0x7f1001a4;

        public static int title_advanced = 0x7f1001a5;

        public static int title_configuration_backup = 0x7f1001a6;

        public static int title_configuration_backup_restore = 0x7f1001a7;

        public static int title_configuration_restore = 0x7f1001a8;

        public static int title_configuration_share = 0x7f1001a9;

        public static int title_core_loglevel = 0x7f1001aa;

        public static int title_core_settings = 0x7f1001ab;

        public static int title_del_all_config = 0x7f1001ac;

        public static int title_del_config_count = 0x7f1001ad;

        public static int title_del_duplicate_config = 0x7f1001ae;

        public static int title_del_duplicate_config_count = 0x7f1001af;

        public static int title_del_invalid_config = 0x7f1001b0;

        public static int title_export_all = 0x7f1001b1;

        public static int title_export_config_count = 0x7f1001b2;

        public static int title_file_chooser = 0x7f1001b3;

        public static int title_filter_config = 0x7f1001b4;

        public static int title_fragment_settings = 0x7f1001b5;

        public static int title_import_config_count = 0x7f1001b6;

        public static int title_language = 0x7f1001b7;

        public static int title_locate_selected_config = 0x7f1001b8;

        public static int title_logcat = 0x7f1001b9;

        public static int title_mode = 0x7f1001ba;

        public static int title_mode_help = 0x7f1001bb;

        public static int title_mode_settings = 0x7f1001bc;

        public static int title_mux_settings = 0x7f1001bd;

        public static int title_observatory_settings = 0x7f1001be;

        public static int title_oss_license = 0x7f1001bf;

        public static int title_outbound_domain_resolve_method = 0x7f1001c0;

        public static int title_ping_all_server = 0x7f1001c1;

        public static int title_policy_group_fallback = 0x7f1001c2;

        public static int title_policy_group_subscription_filter = 0x7f1001c3;

        public static int title_policy_group_subscription_id = 0x7f1001c4;

        public static int title_policy_group_test_outbounds = 0x7f1001c5;

        public static int title_policy_group_type = 0x7f1001c6;

        public static int title_pref_append_http_proxy = 0x7f1001c7;

        public static int title_pref_auto_remove_invalid_after_test = 0x7f1001c8;

        public static int title_pref_auto_sort_after_test = 0x7f1001c9;

        public static int title_pref_auto_test_after_update_subscription = 0x7f1001ca;

        public static int title_pref_auto_update_interval = 0x7f1001cb;

        public static int title_pref_auto_update_subscription = 0x7f1001cc;

        public static int title_pref_confirm_remove = 0x7f1001cd;

        public static int title_pref_delay_test_url = 0x7f1001ce;

        public static int title_pref_dns_hosts = 0x7f1001cf;

        public static int title_pref_domestic_dns = 0x7f1001d0;

        public static int title_pref_double_column_display = 0x7f1001d1;

        public static int title_pref_dynamic_color = 0x7f1001d2;

        public static int title_pref_dynamic_socks_port = 0x7f1001d3;

        public static int title_pref_enable_local_proxy = 0x7f1001d4;

        public static int title_pref_fake_dns_enabled = 0x7f1001d5;

        public static int title_pref_feedback = 0x7f1001d6;

        public static int title_pref_fragment_enabled = 0x7f1001d7;

        public static int title_pref_fragment_interval = 0x7f1001d8;

        public static int title_pref_fragment_length = 0x7f1001d9;

        public static int title_pref_fragment_maxsplit = 0x7f1001da;

        public static int title_pref_fragment_packets = 0x7f1001db;

        public static int title_pref_group_all_display = 0x7f1001dc;

        public static int title_pref_hev_tunnel_loglevel = 0x7f1001dd;

        public static int title_pref_hev_tunnel_rw_timeout = 0x7f1001de;

        public static int title_pref_ip_api_url = 0x7f1001df;

        public static int title_pref_ipv6_enabled = 0x7f1001e0;

        public static int title_pref_is_booted = 0x7f1001e1;

        public static int title_pref_local_dns_enabled = 0x7f1001e2;

        public static int title_pref_local_dns_port = 0x7f1001e3;

        public static int title_pref_mux_concurrency = 0x7f1001e4;

        public static int title_pref_mux_enabled = 0x7f1001e5;

        public static int title_pref_mux_xudp_concurrency = 0x7f1001e6;

        public static int title_pref_mux_xudp_quic = 0x7f1001e7;

        public static int title_pref_observatory_least_load_interval = 0x7f1001e8;

        public static int title_pref_observatory_least_load_method = 0x7f1001e9;

        public static int title_pref_observatory_least_load_sampling = 0x7f1001ea;

        public static int title_pref_observatory_least_load_timeout = 0x7f1001eb;

        public static int title_pref_observatory_least_ping_interval = 0x7f1001ec;

        public static int title_pref_per_app_proxy = 0x7f1001ed;

        public static int title_pref_prefer_ipv6 = 0x7f1001ee;

        public static int title_pref_promotion = 0x7f1001ef;

        public static int title_pref_proxy_sharing_enabled = 0x7f1001f0;

        public static int title_pref_real_ping_concurrency = 0x7f1001f1;

        public static int title_pref_remote_dns = 0x7f1001f2;

        public static int title_pref_route_only_enabled = 0x7f1001f3;

        public static int title_pref_sniffing_enabled = 0x7f1001f4;

        public static int title_pref_socks_enable_udp = 0x7f1001f5;

        public static int title_pref_socks_password = 0x7f1001f6;

        public static int title_pref_socks_port = 0x7f1001f7;

        public static int title_pref_socks_username = 0x7f1001f8;

        public static int title_pref_speed_enabled = 0x7f1001f9;

        public static int title_pref_ui_mode_night = 0x7f1001fa;

        public static int title_pref_use_hev_tunnel = 0x7f1001fb;

        public static int title_pref_vpn_bypass_lan = 0x7f1001fc;

        public static int title_pref_vpn_dns = 0x7f1001fd;

        public static int title_pref_vpn_interface_address = 0x7f1001fe;

        public static int title_pref_vpn_mtu = 0x7f1001ff;

        public static int title_privacy_policy = 0x7f100200;

        public static int title_profile_storage_cleanup = 0x7f100201;

        public static int title_qr_code = 0x7f100202;

        public static int title_real_ping_all_server = 0x7f100203;

        public static int title_root_lan_sharing = 0x7f100204;

        public static int title_root_mode_enabled = 0x7f100205;

        public static int title_server = 0x7f100206;

        public static int title_service_restart = 0x7f100207;

        public static int title_settings = 0x7f100208;

        public static int title_sort_by_test_results = 0x7f100209;

        public static int title_source_code = 0x7f10020a;

        public static int title_sub_setting = 0x7f10020b;

        public static int title_sub_update = 0x7f10020c;

        public static int title_system_vpn_settings = 0x7f10020d;

        public static int title_tg_channel = 0x7f10020e;

        public static int title_translators = 0x7f10020f;

        public static int title_ui_settings = 0x7f100210;

        public static int title_update_subscription_no_subscription = 0x7f100211;

        public static int title_update_subscription_result = 0x7f100212;

        public static int title_url = 0x7f100213;

        public static int title_user_asset_add_url = 0x7f100214;

        public static int title_user_asset_setting = 0x7f100215;

        public static int title_vpn_settings = 0x7f100216;

        public static int title_webdav_config_setting = 0x7f100217;

        public static int title_webdav_config_setting_unknown = 0x7f100218;

        public static int title_webdav_pass = 0x7f100219;

        public static int title_webdav_remote_path = 0x7f10021a;

        public static int title_webdav_url = 0x7f10021b;

        public static int title_webdav_user = 0x7f10021c;

        public static int toast_action_not_allowed = 0x7f10021d;

        public static int toast_allow_insecure_deprecated = 0x7f10021e;

        public static int toast_asset_copy_failed = 0x7f10021f;

        public static int toast_config_file_invalid = 0x7f100220;

        public static int toast_decoding_failed = 0x7f100221;

        public static int toast_failure = 0x7f100222;

        public static int toast_fetch_cert_sha256_failed = 0x7f100223;

        public static int toast_fetch_cert_sha256_success = 0x7f100224;

        public static int toast_incorrect_protocol = 0x7f100225;

        public static int toast_insecure_url_protocol = 0x7f100226;

        public static int toast_invalid_observatory_duration = 0x7f100227;

        public static int toast_invalid_observatory_sampling = 0x7f100228;

        public static int toast_invalid_update_interval = 0x7f100229;

        public static int toast_invalid_url = 0x7f10022a;

        public static int toast_malformed_json = 0x7f10022b;

        public static int toast_malformed_json_detail = 0x7f10022c;

        public static int toast_none_data = 0x7f10022d;

        public static int toast_none_data_clipboard = 0x7f10022e;

        public static int toast_permission_denied = 0x7f10022f;

        public static int toast_permission_denied_for = 0x7f100230;

        public static int toast_permission_denied_notification = 0x7f100231;

        public static int toast_profile_storage_cleanup = 0x7f100232;

        public static int toast_profile_storage_cleanup_skipped = 0x7f100233;

        public static int toast_require_file_manager = 0x7f100234;

        public static int toast_root_required = 0x7f100235;

        public static int toast_server_not_found_in_group = 0x7f100236;

        public static int toast_services_failure = 0x7f100237;

        public static int toast_services_start = 0x7f100238;

        public static int toast_services_stop = 0x7f100239;

        public static int toast_services_success = 0x7f10023a;

        public static int toast_success = 0x7f10023b;

        public static int toast_system_vpn_settings_unavailable = 0x7f10023c;

        public static int toast_tg_app_not_found = 0x7f10023d;

        public static int toast_warning_pref_proxysharing_short = 0x7f10023e;

        public static int update_already_latest_version = 0x7f100241;

        public static int update_check_for_update = 0x7f100242;

        public static int update_check_pre_release = 0x7f100243;

        public static int update_checking_for_update = 0x7f100244;

        public static int update_new_version_found = 0x7f100245;

        public static int update_now = 0x7f100246;

        public static int value_unknown = 0x7f100247;

        private string() {
        }

    }

    public static final class style {

        public static int AppThemeBase = 0x7f110005;

        public static int AppThemeBaseCommon = 0x7f110006;

        public static int AppThemeDayNight = 0x7f110007;

        public static int AppThemeDayNight_NoActionBar = 0x7f110008;

        public static int AppThemeDayNight_NoActionBar_Translucent = 0x7f110009;

        private style() {
        }

    }

    public static final class xml {

        public static int _generated_res_locale_config = 0x7f130000;

        public static int app_widget_provider = 0x7f130001;

        public static int cache_paths = 0x7f130002;

        public static int network_security_config = 0x7f130003;

        public static int shortcuts = 0x7f130004;

        private xml() {
        }

    }

}
