package com.selvero.xyxpos.pos;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_order_bill_chevron_down = 2131165403;

        public static int ic_order_dine_in = 2131165404;

        public static int ic_order_precheck_print = 2131165405;

        public static int ic_order_takeaway = 2131165406;

        public static int ic_shift_handover_alert_vector = 2131165436;

        public static int ic_shift_handover_expand = 2131165437;

        public static int ic_shift_handover_tip = 2131165438;

        public static int member_search = 2131165460;

        public static int member_search_empty_state = 2131165461;

        public static int menu_dms = 2131165462;

        public static int menu_goods = 2131165463;

        public static int menu_handover = 2131165464;

        public static int menu_line_goods = 2131165465;

        public static int menu_line_handover = 2131165466;

        public static int menu_line_member = 2131165467;

        public static int menu_line_orders = 2131165468;

        public static int menu_line_pickup = 2131165469;

        public static int menu_line_printer = 2131165470;

        public static int menu_line_queue = 2131165471;

        public static int menu_line_quick_order = 2131165472;

        public static int menu_line_settings = 2131165473;

        public static int menu_line_shop_settings = 2131165474;

        public static int menu_line_table = 2131165475;

        public static int menu_logout = 2131165476;

        public static int menu_member = 2131165477;

        public static int menu_orders = 2131165478;

        public static int menu_page_dot_active = 2131165479;

        public static int menu_page_dot_inactive = 2131165480;

        public static int menu_pickup = 2131165481;

        public static int menu_printer = 2131165482;

        public static int menu_queue = 2131165483;

        public static int menu_quick_order = 2131165484;

        public static int menu_settings = 2131165485;

        public static int menu_shop_settings = 2131165486;

        public static int menu_table = 2131165487;

        public static int open_desk_member_scanner = 2131165512;

        public static int payment_method_credit_card_change = 2131165513;

        public static int payment_method_money_bills = 2131165514;

        public static int payment_method_scan_qr = 2131165515;

        public static int pos_order_print_selected_corner = 2131165531;

        public static int pos_order_waiter_icon_vector = 2131165532;

        public static int pos_store_management_phone_left = 2131165533;

        public static int pos_store_management_phone_right = 2131165534;

        public static int queue_disabled = 2131165535;

        public static int queue_empty = 2131165536;

        public static int queue_guests = 2131165537;

        public static int queue_phone = 2131165538;

        public static int start_order_category_settings = 2131165551;

        public static int start_order_empty = 2131165552;

        public static int store_order_filter_vector = 2131165553;

        public static int table_card_cleaning_icon = 2131165554;

        public static int table_card_duration_icon = 2131165555;

        public static int table_card_guest_icon = 2131165556;

        public static int table_card_joined_icon = 2131165557;

    }

    public static final class string {
        private string() {
        }

        public static int pos_accounting = 2131690761;

        public static int pos_accuracy_0_05 = 2131690762;

        public static int pos_accuracy_0_10 = 2131690763;

        public static int pos_accuracy_format = 2131690764;

        public static int pos_action_cancel_has_payment = 2131690765;

        public static int pos_action_damaged_quantity = 2131690766;

        public static int pos_action_damaged_stock_hint = 2131690767;

        public static int pos_action_handle_payment = 2131690768;

        public static int pos_action_print_kitchen = 2131690769;

        public static int pos_actions = 2131690770;

        public static int pos_activate = 2131690771;

        public static int pos_actual_cash_handover = 2131690772;

        public static int pos_actual_top_up_amount = 2131690773;

        public static int pos_add_member = 2131690774;

        public static int pos_administrator_verification = 2131690775;

        public static int pos_after_generation_you_can_directly_enter_the_table_order_list = 2131690776;

        public static int pos_after_payment_tap_i_have_paid = 2131690777;

        public static int pos_aim_the_membership_code_at_the_scanning_area = 2131690778;

        public static int pos_all_format = 2131690779;

        public static int pos_all_payments_received_during_this_shift_are_counted_regardless_of = 2131690780;

        public static int pos_all_payments_received_during_this_shift_are_counted_regardless_of_2 = 2131690781;

        public static int pos_all_preparations_enabled = 2131690782;

        public static int pos_all_table_types = 2131690783;

        public static int pos_all_transaction_types = 2131690784;

        public static int pos_already = 2131690785;

        public static int pos_already_served = 2131690786;

        public static int pos_amount_actually_received = 2131690787;

        public static int pos_amount_entered_incorrectly = 2131690788;

        public static int pos_amount_format = 2131690789;

        public static int pos_amount_received = 2131690790;

        public static int pos_apply = 2131690791;

        public static int pos_approval_batch_remark_format = 2131690792;

        public static int pos_approval_inventory_display_shortage = 2131690793;

        public static int pos_approval_inventory_insufficient = 2131690794;

        public static int pos_approval_inventory_master_check = 2131690795;

        public static int pos_approval_inventory_unverified = 2131690796;

        public static int pos_approval_refund_changed = 2131690797;

        public static int pos_arrived_at_the_store = 2131690798;

        public static int pos_association_format = 2131690799;

        public static int pos_available_for_sale_today = 2131690800;

        public static int pos_average_meal_length = 2131690801;

        public static int pos_average_order_after_discount = 2131690802;

        public static int pos_average_order_after_discount_2 = 2131690803;

        public static int pos_average_order_before_discount = 2131690804;

        public static int pos_average_order_before_discount_2 = 2131690805;

        public static int pos_awaiting_order = 2131690806;

        public static int pos_awaiting_order_table_already_opened = 2131690807;

        public static int pos_back = 2131690808;

        public static int pos_backspace = 2131690809;

        public static int pos_balance = 2131690810;

        public static int pos_balance_top_up = 2131690811;

        public static int pos_bank_card_accounting = 2131690812;

        public static int pos_bill_details = 2131690813;

        public static int pos_bind_email = 2131690814;

        public static int pos_binding = 2131690815;

        public static int pos_birthday = 2131690816;

        public static int pos_birthday_decoration = 2131690817;

        public static int pos_bonus_points = 2131690818;

        public static int pos_book = 2131690819;

        public static int pos_business_day = 2131690820;

        public static int pos_business_indicators = 2131690821;

        public static int pos_business_receipt_amount = 2131690822;

        public static int pos_business_sales_composition = 2131690823;

        public static int pos_by_the_window = 2131690824;

        public static int pos_call_for_food = 2131690825;

        public static int pos_can_log_in = 2131690826;

        public static int pos_can_select_up_to_copies_format = 2131690827;

        public static int pos_cancel_ordering = 2131690828;

        public static int pos_cancel_quick_order = 2131690829;

        public static int pos_cancel_quick_order_message = 2131690830;

        public static int pos_cancel_table = 2131690831;

        public static int pos_cancel_the_open_table_record_for_the_table_will_return_format = 2131690832;

        public static int pos_cancellation_of_payment_failed = 2131690833;

        public static int pos_cancellation_of_payment_failed_please_try_again = 2131690834;

        public static int pos_cancellation_of_payment_successfully = 2131690835;

        public static int pos_cancellation_of_qris_payment_failed = 2131690836;

        public static int pos_card = 2131690837;

        public static int pos_card_status = 2131690838;

        public static int pos_cash = 2131690839;

        public static int pos_cash_collection = 2131690840;

        public static int pos_cash_difference = 2131690841;

        public static int pos_cash_float_clear = 2131690842;

        public static int pos_cash_float_confirm = 2131690843;

        public static int pos_cash_float_delete = 2131690844;

        public static int pos_cash_float_drawer_failed = 2131690845;

        public static int pos_cash_float_drawer_opened = 2131690846;

        public static int pos_cash_float_open_drawer = 2131690847;

        public static int pos_cash_float_prompt = 2131690848;

        public static int pos_cash_float_save_failed = 2131690849;

        public static int pos_cash_float_title = 2131690850;

        public static int pos_cash_handover_format = 2131690851;

        public static int pos_cash_handover_has_been_modified = 2131690852;

        public static int pos_cash_refund = 2131690853;

        public static int pos_cash_rounding = 2131690854;

        public static int pos_cashier = 2131690855;

        public static int pos_cashier_takings = 2131690856;

        public static int pos_category_format = 2131690857;

        public static int pos_change_amount_must_match = 2131690858;

        public static int pos_change_and_checkout_format = 2131690859;

        public static int pos_change_and_complete_checkout = 2131690860;

        public static int pos_change_confirm_message = 2131690861;

        public static int pos_change_confirm_title = 2131690862;

        public static int pos_change_due = 2131690863;

        public static int pos_change_email_address = 2131690864;

        public static int pos_change_format = 2131690865;

        public static int pos_change_title = 2131690866;

        public static int pos_checkout = 2131690867;

        public static int pos_checkout_2 = 2131690868;

        public static int pos_checkout_order_count = 2131690869;

        public static int pos_child_seat = 2131690870;

        public static int pos_clear = 2131690871;

        public static int pos_clear_all = 2131690872;

        public static int pos_clear_all_inventory = 2131690873;

        public static int pos_clear_table = 2131690874;

        public static int pos_click_on_the_card_on_the_right_to_set_inventory = 2131690875;

        public static int pos_closed_orders = 2131690876;

        public static int pos_collection = 2131690877;

        public static int pos_comp = 2131690878;

        public static int pos_complimentary_dishes = 2131690879;

        public static int pos_condiment_qty = 2131690880;

        public static int pos_condiments_format = 2131690881;

        public static int pos_confirm = 2131690882;

        public static int pos_confirm_cancel_quick_order = 2131690883;

        public static int pos_confirm_change_and_checkout = 2131690884;

        public static int pos_confirm_clear_inventory = 2131690885;

        public static int pos_confirm_enable_all_preparations = 2131690886;

        public static int pos_confirm_reprint = 2131690887;

        public static int pos_confirm_rush = 2131690888;

        public static int pos_confirm_to_cancel_this_order_after_the_order_is_canceled = 2131690889;

        public static int pos_consumption = 2131690890;

        public static int pos_consumption_situation = 2131690891;

        public static int pos_consumption_tax = 2131690892;

        public static int pos_continue_ordering = 2131690893;

        public static int pos_copies_available_in_stock_format = 2131690894;

        public static int pos_copies_in_total_format = 2131690895;

        public static int pos_coupon_deduction = 2131690896;

        public static int pos_create_top_up = 2131690897;

        public static int pos_creating = 2131690898;

        public static int pos_cumulative_gift_amount = 2131690899;

        public static int pos_cumulative_top_up_amount = 2131690900;

        public static int pos_current_account_balance = 2131690901;

        public static int pos_current_format = 2131690902;

        public static int pos_current_operation = 2131690903;

        public static int pos_current_order_cancelled_notice = 2131690904;

        public static int pos_current_rules_unlimited = 2131690905;

        public static int pos_current_shift = 2131690906;

        public static int pos_current_table = 2131690907;

        public static int pos_currently_available_points = 2131690908;

        public static int pos_custom_note = 2131690909;

        public static int pos_custom_notes = 2131690910;

        public static int pos_custom_remark = 2131690911;

        public static int pos_custom_rounding = 2131690912;

        public static int pos_customer_temporarily_cancels = 2131690913;

        public static int pos_customers_can_scan_the_qr_code_on_their_mobile_phone = 2131690914;

        public static int pos_customers_dont_want_it_anymore = 2131690915;

        public static int pos_customize = 2131690916;

        public static int pos_customize_2 = 2131690917;

        public static int pos_customized_accounting_counted_into_discounts = 2131690918;

        public static int pos_cutlery_fee = 2131690919;

        public static int pos_daily_collection_refund_description = 2131690920;

        public static int pos_daily_collection_refund_details = 2131690921;

        public static int pos_daily_collection_summary = 2131690922;

        public static int pos_daily_payment_reconciliation_description = 2131690923;

        public static int pos_daily_sales_limit = 2131690924;

        public static int pos_daily_sales_limit_cannot_be_empty = 2131690925;

        public static int pos_daily_settlement = 2131690926;

        public static int pos_daily_settlement_details = 2131690927;

        public static int pos_daily_settlement_end_time = 2131690928;

        public static int pos_daily_settlement_person = 2131690929;

        public static int pos_daily_settlement_start_time = 2131690930;

        public static int pos_daily_unsettled_orders_format = 2131690931;

        public static int pos_data_operation_statistics = 2131690932;

        public static int pos_day = 2131690933;

        public static int pos_deactivate = 2131690934;

        public static int pos_deduct_the_gift_amount = 2131690935;

        public static int pos_delete = 2131690936;

        public static int pos_details = 2131690937;

        public static int pos_details_2 = 2131690938;

        public static int pos_details_of_collection_and_refund_for_this_shift_collection_refund = 2131690939;

        public static int pos_diamond_member = 2131690940;

        public static int pos_dining_style = 2131690941;

        public static int pos_disable = 2131690942;

        public static int pos_disable_2 = 2131690943;

        public static int pos_disable_this_preparation = 2131690944;

        public static int pos_disabled = 2131690945;

        public static int pos_disabled_format = 2131690946;

        public static int pos_discount = 2131690947;

        public static int pos_discount_2 = 2131690948;

        public static int pos_discount_amount = 2131690949;

        public static int pos_discount_details = 2131690950;

        public static int pos_discount_format = 2131690951;

        public static int pos_discount_ratio = 2131690952;

        public static int pos_discountable_amount_format = 2131690953;

        public static int pos_discounts_on_dishes = 2131690954;

        public static int pos_dish_discount = 2131690955;

        public static int pos_dish_name = 2131690956;

        public static int pos_dishes = 2131690957;

        public static int pos_dishes_list_display = 2131690958;

        public static int pos_dishes_operating_income = 2131690959;

        public static int pos_dishes_sales = 2131690960;

        public static int pos_distribute_messages_to_kds = 2131690961;

        public static int pos_does_not_have_permissions_format = 2131690962;

        public static int pos_don_t_want_it_anymore = 2131690963;

        public static int pos_done = 2131690964;

        public static int pos_edit = 2131690965;

        public static int pos_edit_2 = 2131690966;

        public static int pos_edit_email = 2131690967;

        public static int pos_edit_member = 2131690968;

        public static int pos_email = 2131690969;

        public static int pos_email_binding_failed_please_try_again = 2131690970;

        public static int pos_email_binding_successful = 2131690971;

        public static int pos_enable = 2131690972;

        public static int pos_enable_all = 2131690973;

        public static int pos_enable_this_preparation = 2131690974;

        public static int pos_end_date = 2131690975;

        public static int pos_end_format = 2131690976;

        public static int pos_enter_a_custom_note = 2131690977;

        public static int pos_enter_card_number_optional = 2131690978;

        public static int pos_enter_item_note = 2131690979;

        public static int pos_enter_limited_quantity = 2131690980;

        public static int pos_enter_note = 2131690981;

        public static int pos_enter_phone_member_no = 2131690982;

        public static int pos_enter_residential_address = 2131690983;

        public static int pos_enter_return_reason = 2131690984;

        public static int pos_enter_the_cash_box_reserve_amount_for_this_shift = 2131690985;

        public static int pos_enter_top_up_amount = 2131690986;

        public static int pos_excluded_from_shift_sales_totals = 2131690987;

        public static int pos_excluding_the_amount_received_for_membership_balance_payment = 2131690988;

        public static int pos_exist = 2131690989;

        public static int pos_expedited_meal_delivery = 2131690990;

        public static int pos_failed_to_add_items_try_again = 2131690991;

        public static int pos_failed_to_cancel_table_opening = 2131690992;

        public static int pos_failed_to_clear_held_orders_try_again = 2131690993;

        public static int pos_failed_to_clear_table_try_again = 2131690994;

        public static int pos_failed_to_create_the_order = 2131690995;

        public static int pos_failed_to_create_the_quick_order = 2131690996;

        public static int pos_failed_to_enable_preparation_local_status_unchanged = 2131690997;

        public static int pos_failed_to_enable_preparations_local_status_unchanged_format = 2131690998;

        public static int pos_failed_to_finish_the_fixed_shift_locally = 2131690999;

        public static int pos_failed_to_hold_order = 2131691000;

        public static int pos_failed_to_hold_order_try_again = 2131691001;

        public static int pos_failed_to_load_order_list = 2131691002;

        public static int pos_failed_to_modify_the_number_of_people = 2131691003;

        public static int pos_failed_to_open_table = 2131691004;

        public static int pos_failed_to_recall_order_try_again = 2131691005;

        public static int pos_failed_to_save_added_items = 2131691006;

        public static int pos_failed_to_save_opening_cash = 2131691007;

        public static int pos_failed_to_submit_the_member_recharge_print_task = 2131691008;

        public static int pos_failed_to_submit_the_shift_report_print_task = 2131691009;

        public static int pos_female = 2131691010;

        public static int pos_finish_adding_items_before_switching_orders = 2131691011;

        public static int pos_food_management = 2131691012;

        public static int pos_foreman = 2131691013;

        public static int pos_free_balance_consumption = 2131691014;

        public static int pos_frequently_purchased_items = 2131691015;

        public static int pos_from_to_format = 2131691016;

        public static int pos_funding_direction = 2131691017;

        public static int pos_gender = 2131691018;

        public static int pos_generate_test_data = 2131691019;

        public static int pos_get_format = 2131691020;

        public static int pos_gift_amount = 2131691021;

        public static int pos_gift_balance = 2131691022;

        public static int pos_gift_balance_change_amount = 2131691023;

        public static int pos_go_to_daily_settlement = 2131691024;

        public static int pos_gold_member = 2131691025;

        public static int pos_guests = 2131691026;

        public static int pos_guests_2 = 2131691027;

        public static int pos_guests_3 = 2131691028;

        public static int pos_guests_4 = 2131691029;

        public static int pos_hand_over_cash = 2131691030;

        public static int pos_handover = 2131691031;

        public static int pos_handover_2 = 2131691032;

        public static int pos_has_been_sold_format = 2131691033;

        public static int pos_have_a_reservation = 2131691034;

        public static int pos_hold = 2131691035;

        public static int pos_hold_order_load_failed = 2131691036;

        public static int pos_host_sends_data = 2131691037;

        public static int pos_hot_selling = 2131691038;

        public static int pos_in_store_orders = 2131691039;

        public static int pos_in_store_promotion = 2131691040;

        public static int pos_includes_preparation = 2131691041;

        public static int pos_inquire_by_entering_member_information_or_scanning_the_qr_code = 2131691042;

        public static int pos_insufficient_available_stock_currently_only_copies_left_format = 2131691043;

        public static int pos_inventory_clear_success = 2131691044;

        public static int pos_inventory_management = 2131691045;

        public static int pos_inventory_sold_out = 2131691046;

        public static int pos_is_included_in_the_payment_format = 2131691047;

        public static int pos_is_not_included_in_the_payment_format = 2131691048;

        public static int pos_is_out_of_stock_there_are_only_copies_left_format = 2131691049;

        public static int pos_is_sold_out_format = 2131691050;

        public static int pos_is_sold_out_please_choose_again_format = 2131691051;

        public static int pos_it_s_the_end = 2131691052;

        public static int pos_item_is_sold_out_when_available_qty_reaches_0 = 2131691053;

        public static int pos_item_is_sold_out_when_total_qty_reaches_0 = 2131691054;

        public static int pos_item_note = 2131691055;

        public static int pos_item_qty = 2131691056;

        public static int pos_items = 2131691057;

        public static int pos_items_format = 2131691058;

        public static int pos_items_per_row = 2131691059;

        public static int pos_join = 2131691060;

        public static int pos_keep_at_least_one_item_in_the_original_order = 2131691061;

        public static int pos_keep_session_exit = 2131691062;

        public static int pos_kiosk_payment_amount = 2131691063;

        public static int pos_length_of_work = 2131691064;

        public static int pos_level = 2131691065;

        public static int pos_limited_sale_model = 2131691066;

        public static int pos_linked_table_count_format = 2131691067;

        public static int pos_listen = 2131691068;

        public static int pos_loading = 2131691069;

        public static int pos_loading_qris_code = 2131691070;

        public static int pos_local = 2131691071;

        public static int pos_makeup = 2131691072;

        public static int pos_male = 2131691073;

        public static int pos_manager_pin_required_to_void = 2131691074;

        public static int pos_manual_discount = 2131691075;

        public static int pos_manual_discount_2 = 2131691076;

        public static int pos_manual_discount_on_dishes = 2131691077;

        public static int pos_maximum_copies_format = 2131691078;

        public static int pos_member = 2131691079;

        public static int pos_member_2 = 2131691080;

        public static int pos_member_3 = 2131691081;

        public static int pos_member_activation_failed_please_try_again = 2131691082;

        public static int pos_member_already_signed_in_sign_out_first = 2131691083;

        public static int pos_member_balance_consumption = 2131691084;

        public static int pos_member_balance_exclude = 2131691085;

        public static int pos_member_balance_include = 2131691086;

        public static int pos_member_balance_net_receipts = 2131691087;

        public static int pos_member_cancellation = 2131691088;

        public static int pos_member_center = 2131691089;

        public static int pos_member_consumption_amount = 2131691090;

        public static int pos_member_consumption_load_failed = 2131691091;

        public static int pos_member_coupons_unavailable = 2131691092;

        public static int pos_member_created_successfully = 2131691093;

        public static int pos_member_creation_failed_please_try_again = 2131691094;

        public static int pos_member_data = 2131691095;

        public static int pos_member_day = 2131691096;

        public static int pos_member_deactivation_failed_please_try_again = 2131691097;

        public static int pos_member_discount = 2131691098;

        public static int pos_member_discount_2 = 2131691099;

        public static int pos_member_has_been_created_you_can_continue_to_bind_your_format = 2131691100;

        public static int pos_member_has_been_deactivated = 2131691101;

        public static int pos_member_history_load_failed = 2131691102;

        public static int pos_member_information = 2131691103;

        public static int pos_member_information_has_been_updated = 2131691104;

        public static int pos_member_level = 2131691105;

        public static int pos_member_level_upgrade = 2131691106;

        public static int pos_member_list_loading = 2131691107;

        public static int pos_member_list_loading_failed = 2131691108;

        public static int pos_member_lookup_failed = 2131691109;

        public static int pos_member_modification_failed_please_try_again = 2131691110;

        public static int pos_member_name = 2131691111;

        public static int pos_member_not_found = 2131691112;

        public static int pos_member_number = 2131691113;

        public static int pos_member_payment_amount = 2131691114;

        public static int pos_member_payment_balance_loading = 2131691115;

        public static int pos_member_payment_balance_unavailable = 2131691116;

        public static int pos_member_payment_disabled_reason = 2131691117;

        public static int pos_member_payment_exceeds_remaining_format = 2131691118;

        public static int pos_member_payment_partial_payment_hint = 2131691119;

        public static int pos_member_payment_shortage_format = 2131691120;

        public static int pos_member_points_change = 2131691121;

        public static int pos_member_points_deduction = 2131691122;

        public static int pos_member_price = 2131691123;

        public static int pos_member_registration = 2131691124;

        public static int pos_member_signed_in = 2131691125;

        public static int pos_member_stored_value_collection_amount = 2131691126;

        public static int pos_member_transaction_gift = 2131691127;

        public static int pos_member_tutorial = 2131691128;

        public static int pos_membership_card = 2131691129;

        public static int pos_membership_card_number = 2131691130;

        public static int pos_membership_date = 2131691131;

        public static int pos_membership_is_enabled = 2131691132;

        public static int pos_membership_rights = 2131691133;

        public static int pos_membership_store = 2131691134;

        public static int pos_menu_device_ad = 2131691135;

        public static int pos_menu_device_kds = 2131691136;

        public static int pos_menu_device_pos = 2131691137;

        public static int pos_menu_device_self_order = 2131691138;

        public static int pos_menu_device_unassigned = 2131691139;

        public static int pos_menu_device_waiter = 2131691140;

        public static int pos_menu_exit = 2131691141;

        public static int pos_menu_handover = 2131691142;

        public static int pos_menu_items = 2131691143;

        public static int pos_menu_member = 2131691144;

        public static int pos_menu_orders = 2131691145;

        public static int pos_menu_pickup = 2131691146;

        public static int pos_menu_printer = 2131691147;

        public static int pos_menu_quick_order = 2131691148;

        public static int pos_menu_search_table = 2131691149;

        public static int pos_menu_settings = 2131691150;

        public static int pos_menu_store = 2131691151;

        public static int pos_menu_table_order = 2131691152;

        public static int pos_merge = 2131691153;

        public static int pos_merge_failed_try_again = 2131691154;

        public static int pos_merge_orders = 2131691155;

        public static int pos_merge_tables = 2131691156;

        public static int pos_merged_table_count_format = 2131691157;

        public static int pos_merging = 2131691158;

        public static int pos_mobile_phone_number = 2131691159;

        public static int pos_mobile_phone_number_member_number_member_name_scan_code = 2131691160;

        public static int pos_modify_cash_handover = 2131691161;

        public static int pos_month = 2131691162;

        public static int pos_most_commonly_consumed_goods = 2131691163;

        public static int pos_move = 2131691164;

        public static int pos_move_2 = 2131691165;

        public static int pos_move_here = 2131691166;

        public static int pos_name = 2131691167;

        public static int pos_new_items = 2131691168;

        public static int pos_new_order = 2131691169;

        public static int pos_new_order_2 = 2131691170;

        public static int pos_nfc_bank_card = 2131691171;

        public static int pos_no_disabled_preparations = 2131691172;

        public static int pos_no_dishes_have_been_added_to_the_current_order = 2131691173;

        public static int pos_no_dishes_have_been_added_yet = 2131691174;

        public static int pos_no_dishes_have_been_ordered_yet = 2131691175;

        public static int pos_no_dishes_to_order_yet = 2131691176;

        public static int pos_no_items_available = 2131691177;

        public static int pos_no_items_to_display = 2131691178;

        public static int pos_no_matching_records = 2131691179;

        public static int pos_no_member_selected = 2131691180;

        public static int pos_no_members_yet = 2131691181;

        public static int pos_no_method_yet = 2131691182;

        public static int pos_no_open_table_to_move = 2131691183;

        public static int pos_no_open_table_to_update_guests = 2131691184;

        public static int pos_no_order_card_yet = 2131691185;

        public static int pos_no_orders = 2131691186;

        public static int pos_no_orders_to_reprint = 2131691187;

        public static int pos_no_orders_under_current_filter = 2131691188;

        public static int pos_no_pending_orders_yet = 2131691189;

        public static int pos_no_picture = 2131691190;

        public static int pos_no_preparation_options = 2131691191;

        public static int pos_no_reason_options_available = 2131691192;

        public static int pos_no_sold_out_items = 2131691193;

        public static int pos_no_table_available_yet = 2131691194;

        public static int pos_no_top_up_methods_available = 2131691195;

        public static int pos_no_transaction_record_yet = 2131691196;

        public static int pos_no_void_reasons_available = 2131691197;

        public static int pos_no_waiter_yet = 2131691198;

        public static int pos_none = 2131691199;

        public static int pos_none_yet = 2131691200;

        public static int pos_normal = 2131691201;

        public static int pos_not_bound = 2131691202;

        public static int pos_not_bound_yet = 2131691203;

        public static int pos_not_handed_over = 2131691204;

        public static int pos_not_selected = 2131691205;

        public static int pos_note_saved = 2131691206;

        public static int pos_note_saving_failed = 2131691207;

        public static int pos_nothing_has_been_modified = 2131691208;

        public static int pos_number_of_business_collections = 2131691209;

        public static int pos_number_of_member_payments = 2131691210;

        public static int pos_number_of_member_purchases = 2131691211;

        public static int pos_number_of_member_purchases_transactions = 2131691212;

        public static int pos_number_of_member_stored_value_collections = 2131691213;

        public static int pos_number_of_payments_received = 2131691214;

        public static int pos_number_of_payments_received_by_kiosk = 2131691215;

        public static int pos_number_of_people_dining = 2131691216;

        public static int pos_number_of_people_has_been_updated = 2131691217;

        public static int pos_number_of_refunds = 2131691218;

        public static int pos_offers = 2131691219;

        public static int pos_only_order_data_that_has_completed_checkout_will_be_counted = 2131691220;

        public static int pos_open_drawer = 2131691221;

        public static int pos_open_orders_format = 2131691222;

        public static int pos_open_table = 2131691223;

        public static int pos_opening_cash = 2131691224;

        public static int pos_opening_rate = 2131691225;

        public static int pos_operating_income = 2131691226;

        public static int pos_operation_error = 2131691227;

        public static int pos_operation_statistics = 2131691228;

        public static int pos_operator = 2131691229;

        public static int pos_optional_limit_reached = 2131691230;

        public static int pos_order_add_on_label = 2131691231;

        public static int pos_order_batch_elapsed_days_hours_minutes = 2131691232;

        public static int pos_order_batch_elapsed_hours_minutes = 2131691233;

        public static int pos_order_batch_elapsed_minutes = 2131691234;

        public static int pos_order_batch_elapsed_seconds = 2131691235;

        public static int pos_order_batch_operator_unknown = 2131691236;

        public static int pos_order_batch_source_cashier = 2131691237;

        public static int pos_order_batch_source_scan = 2131691238;

        public static int pos_order_batch_source_self_service = 2131691239;

        public static int pos_order_batch_source_unknown = 2131691240;

        public static int pos_order_batch_source_waiter = 2131691241;

        public static int pos_order_batch_time = 2131691242;

        public static int pos_order_details_format = 2131691243;

        public static int pos_order_discount = 2131691244;

        public static int pos_order_dish_refunded = 2131691245;

        public static int pos_order_dish_under_review = 2131691246;

        public static int pos_order_entry_error = 2131691247;

        public static int pos_order_failed_try_again = 2131691248;

        public static int pos_order_filter_start_after_end = 2131691249;

        public static int pos_order_format = 2131691250;

        public static int pos_order_held = 2131691251;

        public static int pos_order_management = 2131691252;

        public static int pos_order_method_label = 2131691253;

        public static int pos_order_method_required_label = 2131691254;

        public static int pos_order_number_format = 2131691255;

        public static int pos_order_process_goods_manual_reduction = 2131691256;

        public static int pos_order_process_manual_reduction = 2131691257;

        public static int pos_order_process_reopen_account = 2131691258;

        public static int pos_order_rejection_batch_format = 2131691259;

        public static int pos_order_rejection_reason_format = 2131691260;

        public static int pos_order_retrieved = 2131691261;

        public static int pos_order_rounding = 2131691262;

        public static int pos_order_specification_label = 2131691263;

        public static int pos_order_starting_multiple = 2131691264;

        public static int pos_order_subtotal_label = 2131691265;

        public static int pos_order_unit_price_label = 2131691266;

        public static int pos_order_weight_dialog_title_format = 2131691267;

        public static int pos_order_weight_hint = 2131691268;

        public static int pos_order_weight_label = 2131691269;

        public static int pos_ordered = 2131691270;

        public static int pos_orders_have_not_been_settled_and_are_not_included_in_format = 2131691271;

        public static int pos_ordinary_member = 2131691272;

        public static int pos_other_reasons = 2131691273;

        public static int pos_other_takings = 2131691274;

        public static int pos_others = 2131691275;

        public static int pos_out_of_stock = 2131691276;

        public static int pos_package_format = 2131691277;

        public static int pos_paper_towel_fee = 2131691278;

        public static int pos_pass = 2131691279;

        public static int pos_pay = 2131691280;

        public static int pos_payment = 2131691281;

        public static int pos_payment_amount = 2131691282;

        public static int pos_payment_details_load_failed = 2131691283;

        public static int pos_payment_failed_try_again = 2131691284;

        public static int pos_payment_has_not_been_completed_please_try_again_later = 2131691285;

        public static int pos_payment_information_is_incomplete_reopen_the_order = 2131691286;

        public static int pos_payment_method = 2131691287;

        public static int pos_payment_reconciliation = 2131691288;

        public static int pos_payment_refunded = 2131691289;

        public static int pos_payment_reversed_payment_id_format = 2131691290;

        public static int pos_payment_serial_number = 2131691291;

        public static int pos_payment_total = 2131691292;

        public static int pos_pending_review_list = 2131691293;

        public static int pos_per_capita_after_discount = 2131691294;

        public static int pos_per_capita_after_discount_2 = 2131691295;

        public static int pos_per_capita_before_discount = 2131691296;

        public static int pos_phone_number = 2131691297;

        public static int pos_physical_card = 2131691298;

        public static int pos_pickup = 2131691299;

        public static int pos_picture_mode = 2131691300;

        public static int pos_pictures = 2131691301;

        public static int pos_plan = 2131691302;

        public static int pos_please_check_with_the_customer_clearly_only_one_refund_is = 2131691303;

        public static int pos_please_enter_a_custom_reason = 2131691304;

        public static int pos_please_enter_a_custom_reason_2 = 2131691305;

        public static int pos_please_enter_a_valid_amount = 2131691306;

        public static int pos_please_enter_administrator_password = 2131691307;

        public static int pos_please_enter_member_name = 2131691308;

        public static int pos_please_enter_table_remarks = 2131691309;

        public static int pos_please_enter_the_actual_cash_amount_handed_over_for_this = 2131691310;

        public static int pos_please_enter_the_correct_email_address = 2131691311;

        public static int pos_please_enter_the_entire_order_remarks = 2131691312;

        public static int pos_please_enter_the_member_s_mobile_phone_number = 2131691313;

        public static int pos_please_enter_the_verification_code = 2131691314;

        public static int pos_please_select = 2131691315;

        public static int pos_please_select_a_member = 2131691316;

        public static int pos_please_select_a_member_first = 2131691317;

        public static int pos_please_select_a_table_and_start_ordering = 2131691318;

        public static int pos_please_select_birthday = 2131691319;

        public static int pos_please_select_table_remarks = 2131691320;

        public static int pos_please_select_the_member_information_associated_with_this_table_opening = 2131691321;

        public static int pos_please_split_into_at_least_two_orders = 2131691322;

        public static int pos_points = 2131691323;

        public static int pos_points_deduction_amount_points = 2131691324;

        public static int pos_points_discount_amount = 2131691325;

        public static int pos_precision_format = 2131691326;

        public static int pos_preparation_format = 2131691327;

        public static int pos_preparation_qty = 2131691328;

        public static int pos_print_checkout_ticket = 2131691329;

        public static int pos_print_shift_slip = 2131691330;

        public static int pos_print_top_up_receipt = 2131691331;

        public static int pos_printer_management = 2131691332;

        public static int pos_product_management = 2131691333;

        public static int pos_product_specifications_failed_to_load = 2131691334;

        public static int pos_pull_data_in_the_background = 2131691335;

        public static int pos_qr_code_will_refresh_in_seconds_format = 2131691336;

        public static int pos_qris_code_missing = 2131691337;

        public static int pos_qris_payment = 2131691338;

        public static int pos_qris_payment_status_query_failed = 2131691339;

        public static int pos_qris_top_up = 2131691340;

        public static int pos_qris_transaction_id_missing_start_payment_again = 2131691341;

        public static int pos_quick_notes = 2131691342;

        public static int pos_quick_order = 2131691343;

        public static int pos_quick_order_cancel_failed = 2131691344;

        public static int pos_quick_order_cancel_missing_record = 2131691345;

        public static int pos_reason = 2131691346;

        public static int pos_reason_character_count_format = 2131691347;

        public static int pos_reason_for_selection = 2131691348;

        public static int pos_recall = 2131691349;

        public static int pos_recent_spending = 2131691350;

        public static int pos_recharging = 2131691351;

        public static int pos_recommended = 2131691352;

        public static int pos_recommended_by_boss = 2131691353;

        public static int pos_recommended_by_the_chef = 2131691354;

        public static int pos_reconciliation = 2131691355;

        public static int pos_refresh_sync_device = 2131691356;

        public static int pos_refreshing_qr_code = 2131691357;

        public static int pos_refund = 2131691358;

        public static int pos_refund_2 = 2131691359;

        public static int pos_refund_3 = 2131691360;

        public static int pos_refund_amount = 2131691361;

        public static int pos_refund_cash_completed = 2131691362;

        public static int pos_refund_failed_please_try_again = 2131691363;

        public static int pos_refund_format = 2131691364;

        public static int pos_refund_format_2 = 2131691365;

        public static int pos_refund_method = 2131691366;

        public static int pos_refund_offline_completed = 2131691367;

        public static int pos_refund_other_method = 2131691368;

        public static int pos_refund_top_up_amount = 2131691369;

        public static int pos_reject = 2131691370;

        public static int pos_reject_added_batch_description = 2131691371;

        public static int pos_reject_and_refund = 2131691372;

        public static int pos_reject_first_batch_description = 2131691373;

        public static int pos_remaining_format = 2131691374;

        public static int pos_remaining_today = 2131691375;

        public static int pos_remark = 2131691376;

        public static int pos_remark_format = 2131691377;

        public static int pos_remove = 2131691378;

        public static int pos_remove_this_item = 2131691379;

        public static int pos_replacement_order_has_been_sent = 2131691380;

        public static int pos_reprint_selection_title = 2131691381;

        public static int pos_reset_stock = 2131691382;

        public static int pos_residential_address = 2131691383;

        public static int pos_restore = 2131691384;

        public static int pos_restore_2 = 2131691385;

        public static int pos_restore_all = 2131691386;

        public static int pos_restore_all_2 = 2131691387;

        public static int pos_restore_item = 2131691388;

        public static int pos_restore_this_item = 2131691389;

        public static int pos_return = 2131691390;

        public static int pos_return_failed_reason = 2131691391;

        public static int pos_return_inventory = 2131691392;

        public static int pos_return_qty = 2131691393;

        public static int pos_return_reason = 2131691394;

        public static int pos_return_reason_optional = 2131691395;

        public static int pos_return_save_failed = 2131691396;

        public static int pos_return_the_way_you_came = 2131691397;

        public static int pos_return_unavailable = 2131691398;

        public static int pos_reverse_payment = 2131691399;

        public static int pos_reverse_top_up = 2131691400;

        public static int pos_review_order_already_accepted = 2131691401;

        public static int pos_review_order_already_rejected = 2131691402;

        public static int pos_review_order_cancelled = 2131691403;

        public static int pos_revoked_payments = 2131691404;

        public static int pos_round_down = 2131691405;

        public static int pos_round_down_0_05 = 2131691406;

        public static int pos_round_up = 2131691407;

        public static int pos_rounding = 2131691408;

        public static int pos_rounding_amount = 2131691409;

        public static int pos_rounding_method = 2131691410;

        public static int pos_rounding_precision = 2131691411;

        public static int pos_rounding_precision_0_10 = 2131691412;

        public static int pos_rounding_rules = 2131691413;

        public static int pos_rush_confirm_message = 2131691414;

        public static int pos_rush_confirm_title = 2131691415;

        public static int pos_rush_failed = 2131691416;

        public static int pos_rush_failed_reason = 2131691417;

        public static int pos_rushed = 2131691418;

        public static int pos_sales_amount = 2131691419;

        public static int pos_sales_quantity = 2131691420;

        public static int pos_save = 2131691421;

        public static int pos_save_email = 2131691422;

        public static int pos_save_failed_please_try_again = 2131691423;

        public static int pos_saving = 2131691424;

        public static int pos_scan_code = 2131691425;

        public static int pos_scan_code_to_order_and_receive_payment = 2131691426;

        public static int pos_scan_code_to_order_payment_amount = 2131691427;

        public static int pos_scan_customer_member_code = 2131691428;

        public static int pos_scan_qr_code_to_access_store_management = 2131691429;

        public static int pos_scanner_or_built_in_scan_module = 2131691430;

        public static int pos_scheme_name = 2131691431;

        public static int pos_search_items = 2131691432;

        public static int pos_search_table_number = 2131691433;

        public static int pos_secondary_fetch = 2131691434;

        public static int pos_select_an_ordered_item_to_return = 2131691435;

        public static int pos_select_at_least_one_ticket = 2131691436;

        public static int pos_select_birthday = 2131691437;

        public static int pos_select_date_range = 2131691438;

        public static int pos_select_items_then_choose_move_here_on_a_target_card = 2131691439;

        public static int pos_select_reason = 2131691440;

        public static int pos_select_target_table = 2131691441;

        public static int pos_select_top_up_activity = 2131691442;

        public static int pos_select_top_up_payment_method = 2131691443;

        public static int pos_select_waiter = 2131691444;

        public static int pos_selected = 2131691445;

        public static int pos_self_operated_takeaway = 2131691446;

        public static int pos_self_service_membership_registration = 2131691447;

        public static int pos_send = 2131691448;

        public static int pos_send_code = 2131691449;

        public static int pos_send_coupons = 2131691450;

        public static int pos_send_pay = 2131691451;

        public static int pos_serve_drinks_first = 2131691452;

        public static int pos_service_period = 2131691453;

        public static int pos_servings_format = 2131691454;

        public static int pos_set_a_total_sales_limit_plus_daily_or_service_period = 2131691455;

        public static int pos_set_daily_or_service_period_sales_limits = 2131691456;

        public static int pos_set_the_total_available_qty_for_this_item = 2131691457;

        public static int pos_settled_operating_income = 2131691458;

        public static int pos_settled_orders = 2131691459;

        public static int pos_settlement_completed = 2131691460;

        public static int pos_shared_table_count_format = 2131691461;

        public static int pos_shift_handover_details = 2131691462;

        public static int pos_shift_handover_failed_please_try_again = 2131691463;

        public static int pos_shift_handover_time = 2131691464;

        public static int pos_shift_has_been_handed_over = 2131691465;

        public static int pos_shift_number_format = 2131691466;

        public static int pos_shop_information_missing_member_query_unavailable = 2131691467;

        public static int pos_shop_password_cancel = 2131691468;

        public static int pos_shop_password_checking = 2131691469;

        public static int pos_shop_password_confirm = 2131691470;

        public static int pos_shop_password_missing = 2131691471;

        public static int pos_shop_password_prompt = 2131691472;

        public static int pos_shop_password_title = 2131691473;

        public static int pos_shop_password_wrong = 2131691474;

        public static int pos_show_more = 2131691475;

        public static int pos_sign_in_instantly = 2131691476;

        public static int pos_singular = 2131691477;

        public static int pos_sold_out = 2131691478;

        public static int pos_source = 2131691479;

        public static int pos_specifications_format = 2131691480;

        public static int pos_specifications_methods_ingredients = 2131691481;

        public static int pos_spend_get_format = 2131691482;

        public static int pos_spend_get_format_2 = 2131691483;

        public static int pos_split = 2131691484;

        public static int pos_split_2 = 2131691485;

        public static int pos_split_failed_format = 2131691486;

        public static int pos_split_failed_try_again = 2131691487;

        public static int pos_split_order_keep_original_item = 2131691488;

        public static int pos_split_order_load_failed = 2131691489;

        public static int pos_split_order_paid_or_settled_cannot_void = 2131691490;

        public static int pos_splitting = 2131691491;

        public static int pos_start_date = 2131691492;

        public static int pos_start_format = 2131691493;

        public static int pos_starter_format = 2131691494;

        public static int pos_statistical_period = 2131691495;

        public static int pos_statistics = 2131691496;

        public static int pos_status_update_failed_local_status_unchanged = 2131691497;

        public static int pos_still_need_to_pay_format = 2131691498;

        public static int pos_stock = 2131691499;

        public static int pos_stock_2 = 2131691500;

        public static int pos_store = 2131691501;

        public static int pos_store_member = 2131691502;

        public static int pos_store_order_amount_receivable = 2131691503;

        public static int pos_store_order_checkout_log_format = 2131691504;

        public static int pos_store_order_guest = 2131691505;

        public static int pos_store_order_items_log_format = 2131691506;

        public static int pos_store_order_member_balance = 2131691507;

        public static int pos_store_order_not_signed_in_member = 2131691508;

        public static int pos_store_order_open_table_log_format = 2131691509;

        public static int pos_store_order_orderer = 2131691510;

        public static int pos_store_order_payment_log_format = 2131691511;

        public static int pos_store_order_print_kitchen_refund_ticket = 2131691512;

        public static int pos_store_order_print_refund_receipt = 2131691513;

        public static int pos_store_order_reason_foreign_object = 2131691514;

        public static int pos_store_order_reason_not_as_requested = 2131691515;

        public static int pos_store_order_reason_not_fresh = 2131691516;

        public static int pos_store_order_reason_slow_service = 2131691517;

        public static int pos_store_order_refund_details = 2131691518;

        public static int pos_store_order_refund_log_format = 2131691519;

        public static int pos_store_order_refund_reason = 2131691520;

        public static int pos_store_order_refund_title = 2131691521;

        public static int pos_store_order_remaining_receivable = 2131691522;

        public static int pos_store_order_return_log_format = 2131691523;

        public static int pos_store_order_self_payment = 2131691524;

        public static int pos_store_order_system_auto = 2131691525;

        public static int pos_store_settings = 2131691526;

        public static int pos_stored_value = 2131691527;

        public static int pos_stored_value_amount = 2131691528;

        public static int pos_stored_value_balance = 2131691529;

        public static int pos_stored_value_balance_consumption = 2131691530;

        public static int pos_stored_value_order = 2131691531;

        public static int pos_successful_handover = 2131691532;

        public static int pos_successor = 2131691533;

        public static int pos_support_scanning_qr_code_to_log_in_or_search_for = 2131691534;

        public static int pos_supports_quick_input_clear_and_delete = 2131691535;

        public static int pos_table_cleared = 2131691536;

        public static int pos_table_moved_to_format = 2131691537;

        public static int pos_table_opened_page_failed_retry = 2131691538;

        public static int pos_table_opening_canceled = 2131691539;

        public static int pos_table_order = 2131691540;

        public static int pos_table_page_opened_successfully = 2131691541;

        public static int pos_table_remarks = 2131691542;

        public static int pos_table_reserved = 2131691543;

        public static int pos_table_sharing = 2131691544;

        public static int pos_table_sync_failed = 2131691545;

        public static int pos_table_sync_failed_try_again = 2131691546;

        public static int pos_table_to_be_cleaned = 2131691547;

        public static int pos_tables_opened = 2131691548;

        public static int pos_taboo_reminder = 2131691549;

        public static int pos_take_orders = 2131691550;

        public static int pos_takeaway = 2131691551;

        public static int pos_tap_a_preparation_on_the_right_to_change_its_status = 2131691552;

        public static int pos_tax_on_sugary_goods = 2131691553;

        public static int pos_text_1_open_it_in_a_browser_after_scanning_n2_sign = 2131691554;

        public static int pos_the_amount_collected_for_this_shift_will_be_deducted_from = 2131691555;

        public static int pos_the_authorization_password_is_wrong_please_re_enter_it = 2131691556;

        public static int pos_the_created_order_has_no_order_id = 2131691557;

        public static int pos_the_current_order_is_not_bound_to_a_member = 2131691558;

        public static int pos_the_current_order_is_not_bound_to_a_member_and = 2131691559;

        public static int pos_the_current_payment_method_will_be_refunded_and_the_refund = 2131691560;

        public static int pos_the_current_shift_was_handed_over_elsewhere = 2131691561;

        public static int pos_the_daily_sales_limit_is_synchronized_by_default_and_can = 2131691562;

        public static int pos_the_order_to_split_does_not_exist = 2131691563;

        public static int pos_the_original_order_must_retain_at_least_one_item_or = 2131691564;

        public static int pos_the_payment_information_is_incomplete_please_initiate_payment_again = 2131691565;

        public static int pos_the_quick_order_has_no_order_id = 2131691566;

        public static int pos_the_remaining_amount_today_cannot_exceed_the_daily_sales_limit_format = 2131691567;

        public static int pos_the_remaining_amount_today_cannot_exceed_the_daily_sales_limit_format_2 = 2131691568;

        public static int pos_the_remaining_amount_today_cannot_exceed_the_total_number_format = 2131691569;

        public static int pos_the_settlement_has_been_completed_are_you_sure_the_site_format = 2131691570;

        public static int pos_the_split_result_is_incomplete_try_again = 2131691571;

        public static int pos_the_store_clerk_scans_the_code_to_understand_the_membership = 2131691572;

        public static int pos_the_store_is_temporarily_unable_to_prepare_the_order = 2131691573;

        public static int pos_the_total_cannot_be_empty = 2131691574;

        public static int pos_the_total_number_cannot_be_less_than_the_daily_sales_format = 2131691575;

        public static int pos_there_are_currently_no_free_tables_to_move_into = 2131691576;

        public static int pos_there_are_currently_no_members_to_choose_from = 2131691577;

        public static int pos_there_are_currently_no_orders_available_to_move_tables = 2131691578;

        public static int pos_there_are_currently_no_waiters_to_choose_from = 2131691579;

        public static int pos_there_are_currently_unsettled_orders = 2131691580;

        public static int pos_there_are_no_dishes_available_in_the_current_category = 2131691581;

        public static int pos_there_are_no_dishes_for_the_current_order = 2131691582;

        public static int pos_there_are_no_dishes_in_the_current_order = 2131691583;

        public static int pos_there_are_no_ordered_dishes_for_the_current_order = 2131691584;

        public static int pos_there_are_no_orders_to_be_reviewed_yet = 2131691585;

        public static int pos_there_are_no_orders_to_split = 2131691586;

        public static int pos_there_are_no_tables_to_display_based_on_the_current = 2131691587;

        public static int pos_there_are_no_transaction_records_under_the_current_filter_conditions = 2131691588;

        public static int pos_there_is_currently_no_order_to_modify_the_number_of = 2131691589;

        public static int pos_there_is_currently_no_table_opening_record_to_cancel = 2131691590;

        public static int pos_there_is_no_need_to_order_dishes_that_have_not = 2131691591;

        public static int pos_this_fixed_shift_has_already_been_handed_over = 2131691592;

        public static int pos_this_month = 2131691593;

        public static int pos_this_order_is_paid_or_cannot_be_split_in_its = 2131691594;

        public static int pos_this_payment_is_only_used_for_system_accounting_please_be = 2131691595;

        public static int pos_this_payment_is_only_used_for_system_accounting_please_confirm = 2131691596;

        public static int pos_this_payment_method_does_not_support_automatic_refund_online_please = 2131691597;

        public static int pos_this_revocation_only_supports_one_time_refund_operations_if_the = 2131691598;

        public static int pos_this_week = 2131691599;

        public static int pos_to_be_paid = 2131691600;

        public static int pos_to_be_used = 2131691601;

        public static int pos_to_format = 2131691602;

        public static int pos_today = 2131691603;

        public static int pos_today_s_remaining_cannot_exceed_the_total_number_format = 2131691604;

        public static int pos_top_up = 2131691605;

        public static int pos_top_up_2 = 2131691606;

        public static int pos_top_up_amount = 2131691607;

        public static int pos_top_up_amount_short_format = 2131691608;

        public static int pos_top_up_any_amount = 2131691609;

        public static int pos_top_up_balance = 2131691610;

        public static int pos_top_up_balance_change_amount = 2131691611;

        public static int pos_top_up_complete = 2131691612;

        public static int pos_top_up_get_format = 2131691613;

        public static int pos_top_up_get_format_2 = 2131691614;

        public static int pos_top_up_gift_value_format = 2131691615;

        public static int pos_top_up_method = 2131691616;

        public static int pos_top_up_method_unavailable = 2131691617;

        public static int pos_top_up_payment_failed_try_again = 2131691618;

        public static int pos_top_ups = 2131691619;

        public static int pos_top_ups_2 = 2131691620;

        public static int pos_total = 2131691621;

        public static int pos_total_amount_collected_by_shift = 2131691622;

        public static int pos_total_amount_collected_for_this_shift = 2131691623;

        public static int pos_total_payment_amount = 2131691624;

        public static int pos_total_points_spent_points = 2131691625;

        public static int pos_total_quantity = 2131691626;

        public static int pos_total_received = 2131691627;

        public static int pos_total_stored_value = 2131691628;

        public static int pos_total_top_up_format = 2131691629;

        public static int pos_total_top_up_format_2 = 2131691630;

        public static int pos_trading_hours = 2131691631;

        public static int pos_transaction_details = 2131691632;

        public static int pos_transaction_details_loading = 2131691633;

        public static int pos_transaction_details_loading_failed = 2131691634;

        public static int pos_transaction_type = 2131691635;

        public static int pos_transactions = 2131691636;

        public static int pos_turnover = 2131691637;

        public static int pos_turnover_2 = 2131691638;

        public static int pos_turnover_3 = 2131691639;

        public static int pos_turnover_rate = 2131691640;

        public static int pos_ui_activity_log = 2131691641;

        public static int pos_ui_all_devices = 2131691642;

        public static int pos_ui_amount_off = 2131691643;

        public static int pos_ui_business_date = 2131691644;

        public static int pos_ui_business_date_2 = 2131691645;

        public static int pos_ui_cancel_order = 2131691646;

        public static int pos_ui_card_actions = 2131691647;

        public static int pos_ui_discount = 2131691648;

        public static int pos_ui_end_time = 2131691649;

        public static int pos_ui_enter_discount = 2131691650;

        public static int pos_ui_front_pos = 2131691651;

        public static int pos_ui_items = 2131691652;

        public static int pos_ui_keyword = 2131691653;

        public static int pos_ui_last_30_days = 2131691654;

        public static int pos_ui_last_30_days_only_see_more_in_store_admin = 2131691655;

        public static int pos_ui_last_7_days = 2131691656;

        public static int pos_ui_last_digits_format = 2131691657;

        public static int pos_ui_link_record_id = 2131691658;

        public static int pos_ui_member_actions = 2131691659;

        public static int pos_ui_member_id = 2131691660;

        public static int pos_ui_no_item_details = 2131691661;

        public static int pos_ui_no_matching_orders = 2131691662;

        public static int pos_ui_no_options_available = 2131691663;

        public static int pos_ui_opening_note = 2131691664;

        public static int pos_ui_order_canceled = 2131691665;

        public static int pos_ui_order_discount = 2131691666;

        public static int pos_ui_order_id = 2131691667;

        public static int pos_ui_order_info = 2131691668;

        public static int pos_ui_order_source = 2131691669;

        public static int pos_ui_order_source_format = 2131691670;

        public static int pos_ui_order_source_h5 = 2131691671;

        public static int pos_ui_order_status = 2131691672;

        public static int pos_ui_order_table_pickup_member = 2131691673;

        public static int pos_ui_order_time = 2131691674;

        public static int pos_ui_order_time_filter = 2131691675;

        public static int pos_ui_original_item_price = 2131691676;

        public static int pos_ui_payment_info = 2131691677;

        public static int pos_ui_payment_status = 2131691678;

        public static int pos_ui_pickup_calling_is_unavailable = 2131691679;

        public static int pos_ui_pickup_orders_only = 2131691680;

        public static int pos_ui_pickup_status = 2131691681;

        public static int pos_ui_preparing = 2131691682;

        public static int pos_ui_quick_select = 2131691683;

        public static int pos_ui_ready_for_pickup = 2131691684;

        public static int pos_ui_reason = 2131691685;

        public static int pos_ui_refund_failed = 2131691686;

        public static int pos_ui_refunded = 2131691687;

        public static int pos_ui_rejected = 2131691688;

        public static int pos_ui_reprint_receipt = 2131691689;

        public static int pos_ui_reset = 2131691690;

        public static int pos_ui_retry_checkout = 2131691691;

        public static int pos_ui_search_period = 2131691692;

        public static int pos_ui_settled_orders_only = 2131691693;

        public static int pos_ui_settlement_device = 2131691694;

        public static int pos_ui_settlement_time = 2131691695;

        public static int pos_ui_settlement_time_filter = 2131691696;

        public static int pos_ui_start_order = 2131691697;

        public static int pos_ui_start_time = 2131691698;

        public static int pos_ui_table_pickup_no = 2131691699;

        public static int pos_ui_this_pos_only = 2131691700;

        public static int pos_ui_transaction_details = 2131691701;

        public static int pos_ui_unpaid = 2131691702;

        public static int pos_ui_yesterday = 2131691703;

        public static int pos_unchecked_orders = 2131691704;

        public static int pos_undo_rounding = 2131691705;

        public static int pos_unit_format = 2131691706;

        public static int pos_unit_price = 2131691707;

        public static int pos_unknown = 2131691708;

        public static int pos_unknown_dish = 2131691709;

        public static int pos_unlimited = 2131691710;

        public static int pos_unnamed = 2131691711;

        public static int pos_unnamed_member = 2131691712;

        public static int pos_unpartitioned = 2131691713;

        public static int pos_unsettled_orders = 2131691714;

        public static int pos_up_to_format = 2131691715;

        public static int pos_upgrade_rewards = 2131691716;

        public static int pos_variant_stock = 2131691717;

        public static int pos_verification_code = 2131691718;

        public static int pos_verification_code_sent = 2131691719;

        public static int pos_void = 2131691720;

        public static int pos_void_2 = 2131691721;

        public static int pos_void_3 = 2131691722;

        public static int pos_void_failed = 2131691723;

        public static int pos_void_failed_reason = 2131691724;

        public static int pos_waiting_too_long = 2131691725;

        public static int pos_waste_all_items = 2131691726;

        public static int pos_when_the_remaining_quantity_available_for_sale_is_0_this = 2131691727;

        public static int pos_whether_to_return_inventory = 2131691728;

        public static int pos_whole_order_manual_discount = 2131691729;

        public static int pos_will = 2131691730;

        public static int pos_working_hours = 2131691731;

        public static int pos_working_hours_format = 2131691732;

        public static int pos_wrong_item = 2131691733;

        public static int pos_wrong_item_2 = 2131691734;

        public static int pos_wrong_password = 2131691735;

        public static int pos_year = 2131691736;

        public static int pos_you_can_choose_a_shortcut_label_or_fill_in_a = 2131691737;

        public static int queue_actions = 2131691901;

        public static int queue_ahead = 2131691902;

        public static int queue_all = 2131691903;

        public static int queue_area_count = 2131691904;

        public static int queue_arrange_enter = 2131691905;

        public static int queue_arrange_table = 2131691906;

        public static int queue_arrange_title = 2131691907;

        public static int queue_assigned_desk = 2131691908;

        public static int queue_available = 2131691909;

        public static int queue_call = 2131691910;

        public static int queue_call_count = 2131691911;

        public static int queue_called = 2131691912;

        public static int queue_capacity = 2131691913;

        public static int queue_closed = 2131691914;

        public static int queue_closed_hint = 2131691915;

        public static int queue_config_failed = 2131691916;

        public static int queue_confirm_call = 2131691917;

        public static int queue_confirm_miss = 2131691918;

        public static int queue_confirm_requeue = 2131691919;

        public static int queue_confirm_reset = 2131691920;

        public static int queue_confirm_seat = 2131691921;

        public static int queue_confirm_stop = 2131691922;

        public static int queue_continue_take = 2131691923;

        public static int queue_desk_changed = 2131691924;

        public static int queue_details = 2131691925;

        public static int queue_disable = 2131691926;

        public static int queue_empty = 2131691927;

        public static int queue_empty_desks = 2131691928;

        public static int queue_empty_hint = 2131691929;

        public static int queue_enable = 2131691930;

        public static int queue_estimated = 2131691931;

        public static int queue_filter_count = 2131691932;

        public static int queue_guest_prompt = 2131691933;

        public static int queue_guests = 2131691934;

        public static int queue_guide_guests = 2131691935;

        public static int queue_guide_phone = 2131691936;

        public static int queue_guide_receipt = 2131691937;

        public static int queue_has_available_desk = 2131691938;

        public static int queue_history = 2131691939;

        public static int queue_history_count = 2131691940;

        public static int queue_keep_receipt_hint = 2131691941;

        public static int queue_listen_hint = 2131691942;

        public static int queue_loading = 2131691943;

        public static int queue_manage = 2131691944;

        public static int queue_match_hint = 2131691945;

        public static int queue_minutes = 2131691946;

        public static int queue_miss = 2131691947;

        public static int queue_miss_hint = 2131691948;

        public static int queue_missed = 2131691949;

        public static int queue_no_config = 2131691950;

        public static int queue_no_desks = 2131691951;

        public static int queue_no_history = 2131691952;

        public static int queue_no_match = 2131691953;

        public static int queue_number_type = 2131691954;

        public static int queue_operation_failed = 2131691955;

        public static int queue_parties = 2131691956;

        public static int queue_party = 2131691957;

        public static int queue_phone = 2131691958;

        public static int queue_phone_hint = 2131691959;

        public static int queue_phone_prompt = 2131691960;

        public static int queue_pickup_receipt_hint = 2131691961;

        public static int queue_print = 2131691962;

        public static int queue_recall_wait = 2131691963;

        public static int queue_reprint_ticket = 2131691964;

        public static int queue_requeue = 2131691965;

        public static int queue_requeue_hint = 2131691966;

        public static int queue_reset = 2131691967;

        public static int queue_reset_hint = 2131691968;

        public static int queue_reset_next_number = 2131691969;

        public static int queue_return = 2131691970;

        public static int queue_return_confirm = 2131691971;

        public static int queue_return_password_hint = 2131691972;

        public static int queue_return_seconds = 2131691973;

        public static int queue_seat = 2131691974;

        public static int queue_seated = 2131691975;

        public static int queue_seated_at = 2131691976;

        public static int queue_selected_desk = 2131691977;

        public static int queue_selected_desk_info = 2131691978;

        public static int queue_self_service = 2131691979;

        public static int queue_self_service_title = 2131691980;

        public static int queue_source = 2131691981;

        public static int queue_staff_mode = 2131691982;

        public static int queue_start = 2131691983;

        public static int queue_stop = 2131691984;

        public static int queue_stop_hint = 2131691985;

        public static int queue_table_opened_navigation_failed = 2131691986;

        public static int queue_take = 2131691987;

        public static int queue_taken = 2131691988;

        public static int queue_time = 2131691989;

        public static int queue_time_phone = 2131691990;

        public static int queue_title = 2131691991;

        public static int queue_use_main_pos = 2131691992;

        public static int queue_voice = 2131691993;

        public static int queue_voice_hint = 2131691994;

        public static int queue_wait = 2131691995;

        public static int queue_waiting_count = 2131691996;

        public static int queue_walk_in = 2131691997;

        public static int queue_welcome = 2131691998;

        public static int queue_welcome_hint = 2131691999;

    }

}
