package com.selvero.xyxpos.setting;

/**
 * Setting module 1:1 mirror of Android setting resources.
 */
public final class R {

    private R() {}

    public static final class drawable {

        public static int background_check = 0x7f070078;

        public static int background_image = 0x7f070079;

        public static int background_import = 0x7f07007a;

        public static int ic_setting_chevron_down = 0x7f0700f9;

        public static int ic_setting_chevron_right = 0x7f0700fa;

        public static int ic_setting_printer_detail_back = 0x7f0700fb;

        public static int setting_about = 0x7f070165;

        public static int setting_business = 0x7f070166;

        public static int setting_card_reader = 0x7f070167;

        public static int setting_cash_drawer = 0x7f070168;

        public static int setting_customer_display = 0x7f070169;

        public static int setting_customer_display_info = 0x7f07016a;

        public static int setting_general = 0x7f07016b;

        public static int setting_payment_terminal = 0x7f07016c;

        public static int setting_printer = 0x7f07016d;

        public static int setting_scale = 0x7f07016e;

        private drawable() {}

    }

    public static final class string {

        public static int setting_about_to_time_out = 0x7f0f0ab5;

        public static int setting_add_printer = 0x7f0f0ab6;

        public static int setting_ads_only = 0x7f0f0ab7;

        public static int setting_after_selecting_the_table_page_will_only_display_tables_in = 0x7f0f0ab8;

        public static int setting_alert_volume_format = 0x7f0f0ab9;

        public static int setting_all_order_retries_started = 0x7f0f0aba;

        public static int setting_all_pending_tasks_cleared = 0x7f0f0abb;

        public static int setting_all_sources = 0x7f0f0abc;

        public static int setting_allow_local_sold_out = 0x7f0f0abd;

        public static int setting_already_set_as_host = 0x7f0f0abe;

        public static int setting_application_management_is_currently_unavailable = 0x7f0f0abf;

        public static int setting_application_management_is_not_installed_and_cannot_check_for_updates = 0x7f0f0ac0;

        public static int setting_attempts_format = 0x7f0f0ac1;

        public static int setting_auto_clear_table_after_checkout = 0x7f0f0ac2;

        public static int setting_background_all = 0x7f0f0ac3;

        public static int setting_background_applied = 0x7f0f0ac4;

        public static int setting_background_apply = 0x7f0f0ac5;

        public static int setting_background_browse = 0x7f0f0ac6;

        public static int setting_background_category_bakery = 0x7f0f0ac7;

        public static int setting_background_category_bar = 0x7f0f0ac8;

        public static int setting_background_category_cafe = 0x7f0f0ac9;

        public static int setting_background_category_food = 0x7f0f0aca;

        public static int setting_background_category_general = 0x7f0f0acb;

        public static int setting_background_custom = 0x7f0f0acc;

        public static int setting_background_default = 0x7f0f0acd;

        public static int setting_background_empty = 0x7f0f0ace;

        public static int setting_background_external_storage = 0x7f0f0acf;

        public static int setting_background_failed = 0x7f0f0ad0;

        public static int setting_background_formats = 0x7f0f0ad1;

        public static int setting_background_internal_storage = 0x7f0f0ad2;

        public static int setting_background_invalid = 0x7f0f0ad3;

        public static int setting_background_permission = 0x7f0f0ad4;

        public static int setting_background_preset_amber_bar = 0x7f0f0ad5;

        public static int setting_background_preset_bakery = 0x7f0f0ad6;

        public static int setting_background_preset_blue_gradient = 0x7f0f0ad7;

        public static int setting_background_preset_brand_light = 0x7f0f0ad8;

        public static int setting_background_preset_brand_navy = 0x7f0f0ad9;

        public static int setting_background_preset_bread = 0x7f0f0ada;

        public static int setting_background_preset_coast = 0x7f0f0adb;

        public static int setting_background_preset_coffee = 0x7f0f0adc;

        public static int setting_background_preset_craft_pub = 0x7f0f0add;

        public static int setting_background_preset_fabric = 0x7f0f0ade;

        public static int setting_background_preset_fast_food = 0x7f0f0adf;

        public static int setting_background_preset_food_truck = 0x7f0f0ae0;

        public static int setting_background_preset_forest = 0x7f0f0ae1;

        public static int setting_background_preset_fruit_drink = 0x7f0f0ae2;

        public static int setting_background_preset_geometry = 0x7f0f0ae3;

        public static int setting_background_preset_mountain = 0x7f0f0ae4;

        public static int setting_background_preset_original_pos = 0x7f0f0ae5;

        public static int setting_background_preset_patisserie = 0x7f0f0ae6;

        public static int setting_background_preset_pizza = 0x7f0f0ae7;

        public static int setting_background_preset_restaurant_night = 0x7f0f0ae8;

        public static int setting_background_preset_rooftop_bar = 0x7f0f0ae9;

        public static int setting_background_preset_sand = 0x7f0f0aea;

        public static int setting_background_preset_soft = 0x7f0f0aeb;

        public static int setting_background_preset_stone = 0x7f0f0aec;

        public static int setting_background_preset_tea = 0x7f0f0aed;

        public static int setting_background_preview = 0x7f0f0aee;

        public static int setting_background_read_failed = 0x7f0f0aef;

        public static int setting_background_refresh = 0x7f0f0af0;

        public static int setting_background_saving = 0x7f0f0af1;

        public static int setting_background_scope = 0x7f0f0af2;

        public static int setting_background_select = 0x7f0f0af3;

        public static int setting_background_selected = 0x7f0f0af4;

        public static int setting_background_storage = 0x7f0f0af5;

        public static int setting_background_title = 0x7f0f0af6;

        public static int setting_background_too_large = 0x7f0f0af7;

        public static int setting_background_up = 0x7f0f0af8;

        public static int setting_basic_info = 0x7f0f0af9;

        public static int setting_big = 0x7f0f0afa;

        public static int setting_brightness = 0x7f0f0afb;

        public static int setting_brightness_automatic = 0x7f0f0afc;

        public static int setting_brightness_format = 0x7f0f0afd;

        public static int setting_business = 0x7f0f0afe;

        public static int setting_business_data_reset_action = 0x7f0f0aff;

        public static int setting_business_data_reset_confirm = 0x7f0f0b00;

        public static int setting_business_data_reset_description = 0x7f0f0b01;

        public static int setting_business_data_reset_failed = 0x7f0f0b02;

        public static int setting_business_data_reset_group = 0x7f0f0b03;

        public static int setting_business_data_reset_in_progress = 0x7f0f0b04;

        public static int setting_business_data_reset_master_only = 0x7f0f0b05;

        public static int setting_business_data_reset_password_wrong = 0x7f0f0b06;

        public static int setting_business_data_reset_row_description = 0x7f0f0b07;

        public static int setting_business_data_reset_success = 0x7f0f0b08;

        public static int setting_business_data_reset_unlock_description = 0x7f0f0b09;

        public static int setting_business_data_reset_unlock_title = 0x7f0f0b0a;

        public static int setting_card_background = 0x7f0f0b0b;

        public static int setting_card_background_description = 0x7f0f0b0c;

        public static int setting_cash_drawer_connected = 0x7f0f0b0d;

        public static int setting_cash_drawer_connection_unconfirmed = 0x7f0f0b0e;

        public static int setting_cash_drawer_disconnected = 0x7f0f0b0f;

        public static int setting_cash_initial_amount_save_failed = 0x7f0f0b10;

        public static int setting_cash_initial_amount_saved = 0x7f0f0b11;

        public static int setting_cashier_pos = 0x7f0f0b12;

        public static int setting_clear = 0x7f0f0b13;

        public static int setting_clear_delay_minutes_0_clears_immediately = 0x7f0f0b14;

        public static int setting_close = 0x7f0f0b15;

        public static int setting_collection_cancellation_and_refund_result_callback_sdk = 0x7f0f0b16;

        public static int setting_collection_revocation_refund_callback_sdk = 0x7f0f0b17;

        public static int setting_configure_a_supported_printer_first = 0x7f0f0b18;

        public static int setting_connected = 0x7f0f0b19;

        public static int setting_connection_built_in = 0x7f0f0b1a;

        public static int setting_connection_unknown = 0x7f0f0b1b;

        public static int setting_content_cannot_be_empty = 0x7f0f0b1c;

        public static int setting_critical_timeout = 0x7f0f0b1d;

        public static int setting_current_language = 0x7f0f0b1e;

        public static int setting_current_language_format = 0x7f0f0b1f;

        public static int setting_current_shift_cash_initial_amount = 0x7f0f0b20;

        public static int setting_customer_display = 0x7f0f0b21;

        public static int setting_dark = 0x7f0f0b22;

        public static int setting_darkest = 0x7f0f0b23;

        public static int setting_default = 0x7f0f0b24;

        public static int setting_default_timeout_for_all_orders = 0x7f0f0b25;

        public static int setting_delete = 0x7f0f0b26;

        public static int setting_delivery = 0x7f0f0b27;

        public static int setting_design_unavailable = 0x7f0f0b28;

        public static int setting_device_delete_failed = 0x7f0f0b29;

        public static int setting_device_deleted = 0x7f0f0b2a;

        public static int setting_device_format = 0x7f0f0b2b;

        public static int setting_device_identity_unavailable = 0x7f0f0b2c;

        public static int setting_device_list_loading_failed = 0x7f0f0b2d;

        public static int setting_device_name = 0x7f0f0b2e;

        public static int setting_device_name_save_failed = 0x7f0f0b2f;

        public static int setting_device_name_saved = 0x7f0f0b30;

        public static int setting_device_operation_failed = 0x7f0f0b31;

        public static int setting_device_store_binding_required = 0x7f0f0b32;

        public static int setting_device_type_ad = 0x7f0f0b33;

        public static int setting_device_type_cashier = 0x7f0f0b34;

        public static int setting_device_type_confirm = 0x7f0f0b35;

        public static int setting_device_type_current = 0x7f0f0b36;

        public static int setting_device_type_kds = 0x7f0f0b37;

        public static int setting_device_type_local_missing = 0x7f0f0b38;

        public static int setting_device_type_master_switch_blocked = 0x7f0f0b39;

        public static int setting_device_type_password_label = 0x7f0f0b3a;

        public static int setting_device_type_password_missing = 0x7f0f0b3b;

        public static int setting_device_type_password_required = 0x7f0f0b3c;

        public static int setting_device_type_password_title = 0x7f0f0b3d;

        public static int setting_device_type_password_wrong = 0x7f0f0b3e;

        public static int setting_device_type_reinitialize_failed = 0x7f0f0b3f;

        public static int setting_device_type_route = 0x7f0f0b40;

        public static int setting_device_type_same_error = 0x7f0f0b41;

        public static int setting_device_type_self_service = 0x7f0f0b42;

        public static int setting_device_type_switch_failed = 0x7f0f0b43;

        public static int setting_device_type_switch_title = 0x7f0f0b44;

        public static int setting_device_type_switched = 0x7f0f0b45;

        public static int setting_device_type_waiter = 0x7f0f0b46;

        public static int setting_device_unbind = 0x7f0f0b47;

        public static int setting_device_unbind_pending = 0x7f0f0b48;

        public static int setting_device_unbind_risk = 0x7f0f0b49;

        public static int setting_display_content = 0x7f0f0b4a;

        public static int setting_electronic_scale = 0x7f0f0b4b;

        public static int setting_end_device_discovery_or_binding_protocol = 0x7f0f0b4c;

        public static int setting_enter_kitchen_station_name = 0x7f0f0b4d;

        public static int setting_environment_country = 0x7f0f0b4e;

        public static int setting_equipment = 0x7f0f0b4f;

        public static int setting_ethernet_is_connected = 0x7f0f0b50;

        public static int setting_extra_large = 0x7f0f0b51;

        public static int setting_failed_to_clear_pending_tasks = 0x7f0f0b52;

        public static int setting_failed_to_delete_pending_task = 0x7f0f0b53;

        public static int setting_font_size = 0x7f0f0b54;

        public static int setting_for_example_last_3_h = 0x7f0f0b55;

        public static int setting_general_settings = 0x7f0f0b56;

        public static int setting_guest_display_mode_saved = 0x7f0f0b57;

        public static int setting_host_client = 0x7f0f0b58;

        public static int setting_invalid_timeout_setting = 0x7f0f0b59;

        public static int setting_items_order = 0x7f0f0b5a;

        public static int setting_kds_auto_print_order = 0x7f0f0b5b;

        public static int setting_kds_device_name = 0x7f0f0b5c;

        public static int setting_kds_local_working_status = 0x7f0f0b5d;

        public static int setting_kds_local_working_status_has_been_saved = 0x7f0f0b5e;

        public static int setting_kds_settings = 0x7f0f0b5f;

        public static int setting_kds_settings_saved = 0x7f0f0b60;

        public static int setting_kds_station_binding = 0x7f0f0b61;

        public static int setting_kitchen_station = 0x7f0f0b62;

        public static int setting_loading = 0x7f0f0b63;

        public static int setting_loading_device_list = 0x7f0f0b64;

        public static int setting_loading_table_area = 0x7f0f0b65;

        public static int setting_local_settings_load_failed = 0x7f0f0b66;

        public static int setting_member_information_when_checking_members_the_customer_display_screen_wil = 0x7f0f0b67;

        public static int setting_menu_style_description = 0x7f0f0b68;

        public static int setting_menu_style_failed = 0x7f0f0b69;

        public static int setting_menu_style_gradient = 0x7f0f0b6a;

        public static int setting_menu_style_title = 0x7f0f0b6b;

        public static int setting_menu_style_white = 0x7f0f0b6c;

        public static int setting_merge_same_dishes = 0x7f0f0b6d;

        public static int setting_min_format = 0x7f0f0b6e;

        public static int setting_mobile_network_is_connected = 0x7f0f0b6f;

        public static int setting_mobile_table_order_range = 0x7f0f0b70;

        public static int setting_network_connection = 0x7f0f0b71;

        public static int setting_no_active_shift_for_cash_initial_amount = 0x7f0f0b72;

        public static int setting_no_device_data_yet = 0x7f0f0b73;

        public static int setting_no_pending_tasks = 0x7f0f0b74;

        public static int setting_no_pending_tasks_2 = 0x7f0f0b75;

        public static int setting_no_printing_equipment_yet = 0x7f0f0b76;

        public static int setting_no_stations = 0x7f0f0b77;

        public static int setting_no_stations_available_sync_store_station_data_first = 0x7f0f0b78;

        public static int setting_not_connected = 0x7f0f0b79;

        public static int setting_offline = 0x7f0f0b7a;

        public static int setting_online = 0x7f0f0b7b;

        public static int setting_online_status = 0x7f0f0b7c;

        public static int setting_open_drawer = 0x7f0f0b7d;

        public static int setting_operation = 0x7f0f0b7e;

        public static int setting_order_display_time_range = 0x7f0f0b7f;

        public static int setting_order_format = 0x7f0f0b80;

        public static int setting_order_only = 0x7f0f0b81;

        public static int setting_order_retry_started = 0x7f0f0b82;

        public static int setting_order_source = 0x7f0f0b83;

        public static int setting_order_sync = 0x7f0f0b84;

        public static int setting_order_voice_alert = 0x7f0f0b85;

        public static int setting_ordering = 0x7f0f0b86;

        public static int setting_pad = 0x7f0f0b87;

        public static int setting_paper_unknown = 0x7f0f0b88;

        public static int setting_payment_channel_parameters_and_key_distribution_interface = 0x7f0f0b89;

        public static int setting_payment_channel_parameters_merchant_number_and_key_distribution_interfac = 0x7f0f0b8a;

        public static int setting_payment_terminal_details = 0x7f0f0b8b;

        public static int setting_pending_format = 0x7f0f0b8c;

        public static int setting_pending_print_hint = 0x7f0f0b8d;

        public static int setting_pending_prints = 0x7f0f0b8e;

        public static int setting_pending_task_deleted = 0x7f0f0b8f;

        public static int setting_please_ensure_that_the_upcoming_timeout_is_less_than_the = 0x7f0f0b90;

        public static int setting_please_enter_content = 0x7f0f0b91;

        public static int setting_please_enter_kds_device_name = 0x7f0f0b92;

        public static int setting_please_maintain_the_reserve_fund_during_the_shift_handover_process = 0x7f0f0b93;

        public static int setting_please_select_the_kitchen_transfer_responsibilities_that_this_machine_ne = 0x7f0f0b94;

        public static int setting_please_synchronize_the_table_data_first_and_then_select_the = 0x7f0f0b95;

        public static int setting_please_wait_the_current_store_equipment_and_lan_usage_status = 0x7f0f0b96;

        public static int setting_prep_cook_serve = 0x7f0f0b97;

        public static int setting_primary_cashier = 0x7f0f0b98;

        public static int setting_print_task_format = 0x7f0f0b99;

        public static int setting_print_task_queued = 0x7f0f0b9a;

        public static int setting_printer_beep_unavailable = 0x7f0f0b9b;

        public static int setting_printer_configured_document_types = 0x7f0f0b9c;

        public static int setting_printer_error_check_paper = 0x7f0f0b9d;

        public static int setting_printer_list = 0x7f0f0b9e;

        public static int setting_printer_stall_selection = 0x7f0f0b9f;

        public static int setting_printer_unavailable_or_unauthorized = 0x7f0f0ba0;

        public static int setting_prompt_volume = 0x7f0f0ba1;

        public static int setting_qr_payment_when_customers_choose_qr_payment_the_display_automatically = 0x7f0f0ba2;

        public static int setting_quick_order = 0x7f0f0ba3;

        public static int setting_reading_data = 0x7f0f0ba4;

        public static int setting_recovery = 0x7f0f0ba5;

        public static int setting_refresh = 0x7f0f0ba6;

        public static int setting_refresh_waitlist_data = 0x7f0f0ba7;

        public static int setting_regular_ordering_detailed_verification_information_including_dish_name_o = 0x7f0f0ba8;

        public static int setting_reprint = 0x7f0f0ba9;

        public static int setting_reprint_failed_check_printer = 0x7f0f0baa;

        public static int setting_reprint_successful = 0x7f0f0bab;

        public static int setting_reprinted_failed_format = 0x7f0f0bac;

        public static int setting_requires_a_receipt_printer_with_cash_drawer_support = 0x7f0f0bad;

        public static int setting_requires_payment_terminal_sdk_or_backend_configuration_interface = 0x7f0f0bae;

        public static int setting_retries_format = 0x7f0f0baf;

        public static int setting_retry = 0x7f0f0bb0;

        public static int setting_retry_all = 0x7f0f0bb1;

        public static int setting_saving = 0x7f0f0bb2;

        public static int setting_select_at_least_one_job_responsibility = 0x7f0f0bb3;

        public static int setting_select_at_least_one_station = 0x7f0f0bb4;

        public static int setting_select_at_least_one_table_area = 0x7f0f0bb5;

        public static int setting_select_stations_for_this_device = 0x7f0f0bb6;

        public static int setting_selected_areas_only = 0x7f0f0bb7;

        public static int setting_selected_stations_format = 0x7f0f0bb8;

        public static int setting_set_during_shift_opening = 0x7f0f0bb9;

        public static int setting_shop_flow_settings_saved = 0x7f0f0bba;

        public static int setting_show_only_selected_area = 0x7f0f0bbb;

        public static int setting_show_welcome_or_ads_while_idle = 0x7f0f0bbc;

        public static int setting_shows_items_quantities_and_total = 0x7f0f0bbd;

        public static int setting_simplified_chinese = 0x7f0f0bbe;

        public static int setting_slave_machine = 0x7f0f0bbf;

        public static int setting_some_interfaces_may_display_abnormally_under_extremely_large_fonts_so = 0x7f0f0bc0;

        public static int setting_station_settings = 0x7f0f0bc1;

        public static int setting_store_name = 0x7f0f0bc2;

        public static int setting_store_sync_completed = 0x7f0f0bc3;

        public static int setting_store_sync_dining_queue = 0x7f0f0bc4;

        public static int setting_store_sync_employee = 0x7f0f0bc5;

        public static int setting_store_sync_goods = 0x7f0f0bc6;

        public static int setting_store_sync_goods_supplies = 0x7f0f0bc7;

        public static int setting_store_sync_goods_types = 0x7f0f0bc8;

        public static int setting_store_sync_not_applicable = 0x7f0f0bc9;

        public static int setting_store_sync_notes = 0x7f0f0bca;

        public static int setting_store_sync_packages = 0x7f0f0bcb;

        public static int setting_store_sync_permissions = 0x7f0f0bcc;

        public static int setting_store_sync_promotions = 0x7f0f0bcd;

        public static int setting_store_sync_result_timeout = 0x7f0f0bce;

        public static int setting_store_sync_running = 0x7f0f0bcf;

        public static int setting_store_sync_shop = 0x7f0f0bd0;

        public static int setting_store_sync_step_failed = 0x7f0f0bd1;

        public static int setting_store_sync_success_count = 0x7f0f0bd2;

        public static int setting_store_sync_tables = 0x7f0f0bd3;

        public static int setting_store_sync_waiting = 0x7f0f0bd4;

        public static int setting_suitable_for_large_size_guest_display_screens = 0x7f0f0bd5;

        public static int setting_suitable_for_small_size_customer_display_screens = 0x7f0f0bd6;

        public static int setting_switch_device = 0x7f0f0bd7;

        public static int setting_switched_to_format = 0x7f0f0bd8;

        public static int setting_sync_reprint = 0x7f0f0bd9;

        public static int setting_sync_store_config = 0x7f0f0bda;

        public static int setting_sync_store_configuration_from_management = 0x7f0f0bdb;

        public static int setting_system_service = 0x7f0f0bdc;

        public static int setting_table_areas = 0x7f0f0bdd;

        public static int setting_table_clear = 0x7f0f0bde;

        public static int setting_table_data_reset_action = 0x7f0f0bdf;

        public static int setting_table_data_reset_description = 0x7f0f0be0;

        public static int setting_table_data_reset_row_description = 0x7f0f0be1;

        public static int setting_table_data_reset_success = 0x7f0f0be2;

        public static int setting_table_order = 0x7f0f0be3;

        public static int setting_terminal = 0x7f0f0be4;

        public static int setting_terminal_discovery_binding_or_serial_number_registration_protocol = 0x7f0f0be5;

        public static int setting_test_page_sent = 0x7f0f0be6;

        public static int setting_test_print_failed = 0x7f0f0be7;

        public static int setting_the_current_batch_of_design_drafts_does_not_provide_an = 0x7f0f0be8;

        public static int setting_the_current_page_has_provided_the_payment_terminal_entrance_but = 0x7f0f0be9;

        public static int setting_the_current_store_equipment_list_the_online_status_is_judged = 0x7f0f0bea;

        public static int setting_the_current_system_does_not_support_in_app_lock_screen = 0x7f0f0beb;

        public static int setting_the_current_terminal_is_for_display_data_real_connection_payment = 0x7f0f0bec;

        public static int setting_the_current_version_retains_the_payment_terminal_entrance_and_detailed = 0x7f0f0bed;

        public static int setting_the_device_allocation_page_is_temporarily_unavailable = 0x7f0f0bee;

        public static int setting_the_table_display_area_has_been_saved = 0x7f0f0bef;

        public static int setting_there_are_currently_no_printing_devices_to_choose_from = 0x7f0f0bf0;

        public static int setting_there_is_currently_no_equipment_to_display_in_the_store = 0x7f0f0bf1;

        public static int setting_there_is_currently_no_table_area = 0x7f0f0bf2;

        public static int setting_timeout = 0x7f0f0bf3;

        public static int setting_timeout_settings = 0x7f0f0bf4;

        public static int setting_timeout_settings_saved = 0x7f0f0bf5;

        public static int setting_type = 0x7f0f0bf6;

        public static int setting_ui_add_edc = 0x7f0f0bf7;

        public static int setting_ui_add_printer_title = 0x7f0f0bf8;

        public static int setting_ui_add_terminal = 0x7f0f0bf9;

        public static int setting_ui_all = 0x7f0f0bfa;

        public static int setting_ui_beep_warning = 0x7f0f0bfb;

        public static int setting_ui_bill = 0x7f0f0bfc;

        public static int setting_ui_bluetooth = 0x7f0f0bfd;

        public static int setting_ui_bluetooth_connection = 0x7f0f0bfe;

        public static int setting_ui_built_in_connection = 0x7f0f0bff;

        public static int setting_ui_cancel_order = 0x7f0f0c00;

        public static int setting_ui_cancel_order_slip = 0x7f0f0c01;

        public static int setting_ui_cashier_output = 0x7f0f0c02;

        public static int setting_ui_choose_a_printer = 0x7f0f0c03;

        public static int setting_ui_choose_printer = 0x7f0f0c04;

        public static int setting_ui_choose_printer_purpose = 0x7f0f0c05;

        public static int setting_ui_complete = 0x7f0f0c06;

        public static int setting_ui_connection_method = 0x7f0f0c07;

        public static int setting_ui_copies = 0x7f0f0c08;

        public static int setting_ui_default_bluetooth_printer = 0x7f0f0c09;

        public static int setting_ui_default_built_in_printer = 0x7f0f0c0a;

        public static int setting_ui_default_ethernet_printer = 0x7f0f0c0b;

        public static int setting_ui_default_usb_printer = 0x7f0f0c0c;

        public static int setting_ui_default_wifi_printer = 0x7f0f0c0d;

        public static int setting_ui_details = 0x7f0f0c0e;

        public static int setting_ui_display_mode = 0x7f0f0c0f;

        public static int setting_ui_documents = 0x7f0f0c10;

        public static int setting_ui_documents_copies = 0x7f0f0c11;

        public static int setting_ui_drinks = 0x7f0f0c12;

        public static int setting_ui_each_item_separately = 0x7f0f0c13;

        public static int setting_ui_edit = 0x7f0f0c14;

        public static int setting_ui_enable_beep = 0x7f0f0c15;

        public static int setting_ui_enter_a_valid_printer_ip = 0x7f0f0c16;

        public static int setting_ui_enter_printer_name = 0x7f0f0c17;

        public static int setting_ui_enter_printer_name_2 = 0x7f0f0c18;

        public static int setting_ui_ethernet_connection = 0x7f0f0c19;

        public static int setting_ui_ethernet_port = 0x7f0f0c1a;

        public static int setting_ui_foods = 0x7f0f0c1b;

        public static int setting_ui_front_desk = 0x7f0f0c1c;

        public static int setting_ui_front_desk_cashier = 0x7f0f0c1d;

        public static int setting_ui_goods_label = 0x7f0f0c1e;

        public static int setting_ui_handover_sheet = 0x7f0f0c1f;

        public static int setting_ui_kds_goods_list = 0x7f0f0c20;

        public static int setting_ui_kds_single_goods = 0x7f0f0c21;

        public static int setting_ui_kds_station_saved = 0x7f0f0c22;

        public static int setting_ui_kitchen = 0x7f0f0c23;

        public static int setting_ui_kitchen_output = 0x7f0f0c24;

        public static int setting_ui_kitchen_output_config = 0x7f0f0c25;

        public static int setting_ui_label_printer = 0x7f0f0c26;

        public static int setting_ui_lan_devices_online_status_comes_from_local_use_or_lan = 0x7f0f0c27;

        public static int setting_ui_member_action = 0x7f0f0c28;

        public static int setting_ui_merge_orders = 0x7f0f0c29;

        public static int setting_ui_next = 0x7f0f0c2a;

        public static int setting_ui_no_devices_add_one_from_the_top_right = 0x7f0f0c2b;

        public static int setting_ui_no_edc_terminals = 0x7f0f0c2c;

        public static int setting_ui_no_label_printers = 0x7f0f0c2d;

        public static int setting_ui_no_receipt_printers = 0x7f0f0c2e;

        public static int setting_ui_no_scan_terminals = 0x7f0f0c2f;

        public static int setting_ui_none = 0x7f0f0c30;

        public static int setting_ui_offline_devices_cannot_be_primary = 0x7f0f0c31;

        public static int setting_ui_order_slip = 0x7f0f0c32;

        public static int setting_ui_paper_width = 0x7f0f0c33;

        public static int setting_ui_pos_built_in = 0x7f0f0c34;

        public static int setting_ui_pre_check = 0x7f0f0c35;

        public static int setting_ui_previous = 0x7f0f0c36;

        public static int setting_ui_print_area_format = 0x7f0f0c37;

        public static int setting_ui_print_documents_format = 0x7f0f0c38;

        public static int setting_ui_print_items = 0x7f0f0c39;

        public static int setting_ui_print_outlet_format = 0x7f0f0c3a;

        public static int setting_ui_print_policy = 0x7f0f0c3b;

        public static int setting_ui_print_policy_format = 0x7f0f0c3c;

        public static int setting_ui_print_test_receipt = 0x7f0f0c3d;

        public static int setting_ui_print_total_order = 0x7f0f0c3e;

        public static int setting_ui_print_total_order_and_each_item_separately = 0x7f0f0c3f;

        public static int setting_ui_printer_deleted = 0x7f0f0c40;

        public static int setting_ui_printer_device = 0x7f0f0c41;

        public static int setting_ui_printer_information = 0x7f0f0c42;

        public static int setting_ui_printer_ip = 0x7f0f0c43;

        public static int setting_ui_printer_name = 0x7f0f0c44;

        public static int setting_ui_printer_operation_failed = 0x7f0f0c45;

        public static int setting_ui_printer_saved = 0x7f0f0c46;

        public static int setting_ui_printer_settings = 0x7f0f0c47;

        public static int setting_ui_printer_type = 0x7f0f0c48;

        public static int setting_ui_printer_update_failed = 0x7f0f0c49;

        public static int setting_ui_production_slip = 0x7f0f0c4a;

        public static int setting_ui_reading_lan_device_status = 0x7f0f0c4b;

        public static int setting_ui_receipt_printer = 0x7f0f0c4c;

        public static int setting_ui_refund_slip = 0x7f0f0c4d;

        public static int setting_ui_remove_item_slip = 0x7f0f0c4e;

        public static int setting_ui_scan_terminal_setup_unavailable = 0x7f0f0c4f;

        public static int setting_ui_selected = 0x7f0f0c50;

        public static int setting_ui_selected_printer_is_unavailable = 0x7f0f0c51;

        public static int setting_ui_smart_scan_terminal = 0x7f0f0c52;

        public static int setting_ui_table_transfer = 0x7f0f0c53;

        public static int setting_ui_terminal_setup_unavailable = 0x7f0f0c54;

        public static int setting_ui_unknown_document = 0x7f0f0c55;

        public static int setting_ui_unknown_printer = 0x7f0f0c56;

        public static int setting_ui_usb = 0x7f0f0c57;

        public static int setting_ui_usb_connection = 0x7f0f0c58;

        public static int setting_ui_wi_fi_connection = 0x7f0f0c59;

        public static int setting_ui_wifi = 0x7f0f0c5a;

        public static int setting_unnamed_region_format = 0x7f0f0c5b;

        public static int setting_unnamed_station_format = 0x7f0f0c5c;

        public static int setting_update_checking = 0x7f0f0c5d;

        public static int setting_update_failed = 0x7f0f0c5e;

        public static int setting_update_latest = 0x7f0f0c5f;

        public static int setting_usb_printer_already_configured = 0x7f0f0c60;

        public static int setting_usb_printer_complete_setup = 0x7f0f0c61;

        public static int setting_usb_printer_detected = 0x7f0f0c62;

        public static int setting_voice_alerts = 0x7f0f0c63;

        public static int setting_waiting_for_real_terminal_capabilities_to_access = 0x7f0f0c64;

        public static int setting_waitlist_data_refresh_failed = 0x7f0f0c65;

        public static int setting_waitlist_data_refreshed = 0x7f0f0c66;

        public static int setting_when_enabled_the_table_record_is_cleared_after_checkout_so = 0x7f0f0c67;

        public static int setting_wi_fi_connected = 0x7f0f0c68;

        public static int setting_wi_fi_format = 0x7f0f0c69;

        private string() {}

    }

}
