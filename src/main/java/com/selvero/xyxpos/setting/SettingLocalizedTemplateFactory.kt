/*
 * Builds a localized copy of the settings screen state from the static previewSettingScreenUiState
 * template by swapping its display text for strings from the given Context. Row titles mostly come
 * from each row's rowAction through the private localized extension. Option labels come from each
 * option's SettingOptionKey through labelResId. Some rows get their title or subtitle set
 * directly, by page or by list position. Navigation items are localized on their own and then
 * placed into the screen state. Strings are looked up on every call, so the result always follows
 * the Context passed in.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection

/**
 * Every page is built with copy on the template page, so any field not named here keeps the
 * template's value. Only text is replaced, apart from the sync row, whose action can also change.
 * Rows that pass through localized and then get a trailing copy have their localized title or
 * subtitle overwritten by the value in that copy.
 */
fun localizedSettingScreenTemplate(context: Context): SettingScreenUiState {
    // The template is only read; each copy call returns a new object, so repeated calls always
    // start from the same unlocalized text.
    val base = previewSettingScreenUiState
    val navigationItems = localizedSettingNavigationItems(context)
    // The navigation list is the same result localizedSettingNavigationItems returns on its own,
    // so the screen and any separate caller show the same titles.
    return base.copy(
        navigationItems = navigationItems,
        generalPage = base.generalPage.copy(
            title = context.getString(R.string.setting_general_settings),
            topRows = base.generalPage.topRows.map { it.localized(context) },
            fontSizeGroup = base.generalPage.fontSizeGroup.copy(
                title = context.getString(R.string.setting_font_size),
                description = context.getString(R.string.setting_some_interfaces_may_display_abnormally_under_extremely_large_fonts_so),
                options = base.generalPage.fontSizeGroup.options.map { it.copy(label = context.getString(it.optionKey.labelResId())) }
            ),
            cardBackgroundGroup = base.generalPage.cardBackgroundGroup.copy(
                title = context.getString(R.string.setting_card_background),
                options = base.generalPage.cardBackgroundGroup.options.map { it.copy(label = context.getString(it.optionKey.labelResId())) }
            ),
            middleRows = base.generalPage.middleRows.map { it.localized(context) },
            actionRows = base.generalPage.actionRows.map { it.localized(context) }
        ),
        businessPage = base.businessPage.copy(
            title = context.getString(R.string.setting_business),
            basicGroupTitle = context.getString(R.string.setting_basic_info),
            basicRows = base.businessPage.basicRows.mapIndexed { index, row ->
                when (index) {
                    // This picks the row by position, not by action, so it relies on the
                    // template's basic row order. The row at index 1 skips localized, so no
                    // action-based title or screen-lock subtitle is applied to it; every other
                    // basic row goes through localized.
                    1 -> row.copy(title = context.getString(R.string.setting_system_service))
                    else -> row.localized(context)
                }
            },
            orderGroupTitle = context.getString(R.string.setting_ordering),
            areaRow = base.businessPage.areaRow.localized(context).copy(
                subtitle = context.getString(R.string.setting_after_selecting_the_table_page_will_only_display_tables_in)
            ),
            sourceGroup = base.businessPage.sourceGroup.copy(
                title = context.getString(R.string.setting_order_source),
                options = base.businessPage.sourceGroup.options.map { it.copy(label = context.getString(it.optionKey.labelResId())) }
            ),
            tableRangeGroup = base.businessPage.tableRangeGroup.copy(
                title = context.getString(R.string.setting_mobile_table_order_range),
                options = base.businessPage.tableRangeGroup.options.map { it.copy(label = context.getString(it.optionKey.labelResId())) }
            ),
            voicePromptRow = base.businessPage.voicePromptRow.localized(context),
            syncGroupTitle = context.getString(com.selvero.xyxpos.core.R.string.core_common_sync),
            syncRow = if (context.resources.getBoolean(com.selvero.xyxpos.core.R.bool.standalone_dining_queue)) {
                // When the standalone_dining_queue boolean resource is true, the row's action is
                // switched to REFRESH_WAITLIST_DATA and its subtitle is cleared before localized
                // runs. This order matters: localized picks the refresh-waitlist title from the
                // new action and keeps the null subtitle, because it only replaces subtitles for
                // TOGGLE_APP_SCREEN_LOCK.
                base.businessPage.syncRow.copy(subtitle = null, rowAction = SettingRowAction.REFRESH_WAITLIST_DATA).localized(context)
            } else {
                // Otherwise the template's own action sets the title, and the sync-from-management
                // subtitle is applied after localization so it always wins.
                base.businessPage.syncRow.localized(context).copy(
                    subtitle = context.getString(R.string.setting_sync_store_configuration_from_management)
                )
            },
            dataResetGroupTitle = context.getString(R.string.setting_business_data_reset_group),
            tableResetRow = base.businessPage.tableResetRow.localized(context).copy(
                subtitle = context.getString(R.string.setting_table_data_reset_row_description)
            ),
            dataResetRow = base.businessPage.dataResetRow.localized(context).copy(
                subtitle = context.getString(R.string.setting_business_data_reset_row_description)
            )
        ),
        kdsPage = base.kdsPage.copy(
            timeoutGroupTitle = context.getString(R.string.setting_timeout_settings),
            timeoutGroupDescription = context.getString(R.string.setting_default_timeout_for_all_orders),
            aboutToTimeoutRow = base.kdsPage.aboutToTimeoutRow.localized(context),
            timeoutRow = base.kdsPage.timeoutRow.localized(context).copy(
                title = context.getString(com.selvero.xyxpos.core.R.string.core_common_overdue)
            ),
            seriousTimeoutRow = base.kdsPage.seriousTimeoutRow.localized(context).copy(
                title = context.getString(R.string.setting_critical_timeout)
            ),
            stationGroupTitle = context.getString(R.string.setting_station_settings),
            workModeRow = base.kdsPage.workModeRow.localized(context),
            stationRow = base.kdsPage.stationRow.localized(context).copy(
                title = context.getString(R.string.setting_kitchen_station)
            ),
            voicePromptRow = base.kdsPage.voicePromptRow.localized(context),
            mergeSameDishRow = base.kdsPage.mergeSameDishRow.localized(context),
            orderTimeRangeRow = base.kdsPage.orderTimeRangeRow.localized(context),
            stallBindingRow = base.kdsPage.stallBindingRow.localized(context),
            localSoldOutRow = base.kdsPage.localSoldOutRow.localized(context)
        ),
        customerDisplayPage = base.customerDisplayPage.copy(
            title = context.getString(R.string.setting_customer_display),
            displayModes = base.customerDisplayPage.displayModes.map { option ->
                val (labelResId, descriptionResId) = when (option.optionKey) {
                    // Because its result is destructured into a pair, this when must cover every
                    // value of the key's type; adding a display mode means adding a branch here
                    // with both a label and a description string.
                    SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT -> {
                        R.string.setting_items_order to R.string.setting_suitable_for_large_size_guest_display_screens
                    }
                    SettingScreenConfig.CUSTOMER_DISPLAY_AD_ONLY -> {
                        R.string.setting_ads_only to R.string.setting_show_welcome_or_ads_while_idle
                    }
                    SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY -> {
                        R.string.setting_order_only to R.string.setting_suitable_for_small_size_customer_display_screens
                    }
                }
                // Both title and description are replaced, so template text for display modes is
                // never shown.
                option.copy(
                    title = context.getString(labelResId),
                    description = context.getString(descriptionResId)
                )
            },
            notice = base.customerDisplayPage.notice.copy(
                title = context.getString(R.string.setting_display_content),
                lines = listOf(
                    context.getString(R.string.setting_regular_ordering_detailed_verification_information_including_dish_name_o),
                    context.getString(R.string.setting_member_information_when_checking_members_the_customer_display_screen_wil),
                    context.getString(R.string.setting_qr_payment_when_customers_choose_qr_payment_the_display_automatically)
                )
            )
        ),
        aboutPage = base.aboutPage.copy(
            title = context.getString(com.selvero.xyxpos.core.R.string.core_common_about),
            rows = base.aboutPage.rows.mapIndexed { index, row ->
                val titleResId = when (index) {
                    // About rows are titled by index, not by rowAction. For example, the row at
                    // index 5 gets the app version string, while indices 1, 2, 4 and anything past
                    // 7 keep their template titles. Reordering the template's about rows changes
                    // which row gets which title.
                    0 -> com.selvero.xyxpos.core.R.string.core_common_model
                    3 -> com.selvero.xyxpos.core.R.string.core_common_bluetooth
                    5 -> com.selvero.xyxpos.core.R.string.core_common_app_version
                    6 -> com.selvero.xyxpos.core.R.string.core_common_firmware
                    // This one string comes from the corebase module's resources; the other about
                    // titles come from core.
                    7 -> com.selvero.xyxpos.corebase.R.string.core_common_check_updates
                    else -> null
                }
                // Rows with no mapped index are returned unchanged. They never go through
                // localized, so an action such as CHECK_APP_UPDATE on an about row gets its title
                // only from this index map.
                if (titleResId == null) row else row.copy(title = context.getString(titleResId))
            }
        ),
        scalePage = base.scalePage.copy(
            title = context.getString(R.string.setting_electronic_scale),
            description = context.getString(R.string.setting_design_unavailable)
        ),
        cardReaderPage = base.cardReaderPage.copy(
            title = context.getString(com.selvero.xyxpos.core.R.string.core_common_card_reader),
            description = context.getString(R.string.setting_design_unavailable)
        )
    )
}

/**
 * Maps each template navigation item to a copy titled by its section. The list order and every
 * non-title field stay as in settingNavigationItems.
 */
fun localizedSettingNavigationItems(context: Context): List<SettingNavigationItemUiState> {
    return settingNavigationItems.map { item ->
        val titleResId = when (item.section) {
            SettingSection.GENERAL -> R.string.setting_general_settings
            SettingSection.BUSINESS -> R.string.setting_business
            SettingSection.DEVICE -> R.string.setting_equipment
            SettingSection.PRINTER -> com.selvero.xyxpos.core.R.string.core_common_printer
            SettingSection.CASH_DRAWER -> com.selvero.xyxpos.core.R.string.core_common_cash_drawer
            SettingSection.PAYMENT_TERMINAL -> com.selvero.xyxpos.core.R.string.core_common_payment_terminal
            SettingSection.ELECTRONIC_SCALE -> R.string.setting_electronic_scale
            SettingSection.CARD_READER -> com.selvero.xyxpos.core.R.string.core_common_card_reader
            SettingSection.CUSTOMER_DISPLAY -> R.string.setting_customer_display
            SettingSection.ABOUT -> com.selvero.xyxpos.core.R.string.core_common_about
            // KDS has no string here, so its item keeps the title from
            // settingNavigationItems. Since this when has no else, adding a SettingSection
            // also needs a branch here.
            SettingSection.KDS -> null
        }
        // A null resource id means the item is returned as is, keeping its template title.
        if (titleResId == null) item else item.copy(title = context.getString(titleResId))
    }
}

/**
 * Replaces the row title with the string for its rowAction and, for the screen-lock toggle only,
 * also replaces the subtitle. Rows whose action has no string keep their existing title, so
 * callers that need a different title copy it in after calling this.
 */
private fun SettingRowUiState.localized(context: Context): SettingRowUiState {
    // rowAction is nullable, so this exhaustive when also has to list null. Adding a
    // SettingRowAction value means adding a branch, either with a string or in the null group
    // below.
    val titleResId = when (rowAction) {
        SettingRowAction.OPEN_SYSTEM_SOUND_SETTINGS -> com.selvero.xyxpos.core.R.string.core_common_sound
        SettingRowAction.OPEN_SYSTEM_DISPLAY_SETTINGS -> com.selvero.xyxpos.core.R.string.core_common_display
        SettingRowAction.OPEN_SYSTEM_NETWORK_SETTINGS -> com.selvero.xyxpos.core.R.string.core_common_network_2
        SettingRowAction.OPEN_HTTP_ENV_CONFIG -> com.selvero.xyxpos.core.R.string.core_common_network_config
        SettingRowAction.OPEN_APP_LANGUAGE_DIALOG -> com.selvero.xyxpos.core.R.string.core_common_language
        SettingRowAction.OPEN_BACKGROUND_IMAGE_DIALOG -> R.string.setting_background_title
        SettingRowAction.REQUEST_DEVICE_REBOOT -> com.selvero.xyxpos.core.R.string.core_common_restart_device
        SettingRowAction.TOGGLE_APP_SCREEN_LOCK -> com.selvero.xyxpos.core.R.string.core_common_screen_lock
        SettingRowAction.REQUEST_DEVICE_LOCK_SCREEN -> com.selvero.xyxpos.core.R.string.core_common_lock_now
        SettingRowAction.EDIT_DEVICE_NAME -> R.string.setting_device_name
        SettingRowAction.SWITCH_DEVICE_TYPE -> R.string.setting_type
        SettingRowAction.SELECT_TABLE_DISPLAY_AREA -> R.string.setting_table_areas
        SettingRowAction.TOGGLE_ORDER_VOICE_PROMPT -> R.string.setting_order_voice_alert
        SettingRowAction.SYNC_STORE_CONFIG -> R.string.setting_sync_store_config
        SettingRowAction.REFRESH_WAITLIST_DATA -> R.string.setting_refresh_waitlist_data
        // Any row with this action gets the about-to-time-out title; the KDS page overwrites the
        // title afterwards on rows where it needs a different one.
        SettingRowAction.EDIT_KDS_TIMEOUT_SETTINGS -> R.string.setting_about_to_time_out
        SettingRowAction.EDIT_KDS_WORK_MODE -> R.string.setting_kds_local_working_status
        SettingRowAction.EDIT_KDS_STALL_BINDING -> R.string.setting_kds_station_binding
        SettingRowAction.EDIT_KDS_STATION_NAME -> R.string.setting_kitchen_station
        SettingRowAction.TOGGLE_KDS_VOICE_PROMPT -> R.string.setting_voice_alerts
        SettingRowAction.TOGGLE_KDS_MERGE_SAME_DISH -> R.string.setting_merge_same_dishes
        SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> R.string.setting_order_display_time_range
        SettingRowAction.TOGGLE_KDS_LOCAL_SOLD_OUT -> R.string.setting_allow_local_sold_out
        SettingRowAction.RESET_BUSINESS_DATA -> R.string.setting_business_data_reset_action
        SettingRowAction.RESET_TABLE_DATA -> R.string.setting_table_data_reset_action
        SettingRowAction.OPEN_CASH_DRAWER -> com.selvero.xyxpos.core.R.string.core_common_open_drawer
        SettingRowAction.EDIT_CASH_DRAWER_INITIAL_AMOUNT -> R.string.setting_current_shift_cash_initial_amount
        // Like the check-updates about row, this uses the corebase module's string rather than
        // core's.
        SettingRowAction.CHECK_APP_UPDATE -> com.selvero.xyxpos.corebase.R.string.core_common_check_updates
        SettingRowAction.OPEN_RECOVERY_TASKS -> R.string.setting_recovery
        // Rows with no action, and the two tap actions, get no title from here and keep the one
        // they already have.
        null,
        SettingRowAction.TAP_ABOUT_DEVICE_SN,
        SettingRowAction.TAP_BUSINESS_ONLINE_STATUS -> null
    }

    // The elvis fallback keeps the current title whenever the action maps to no string.
    return copy(
        title = titleResId?.let { context.getString(it) } ?: title,
        subtitle = if (rowAction == SettingRowAction.TOGGLE_APP_SCREEN_LOCK) {
            context.getString(com.selvero.xyxpos.core.R.string.core_common_screen_lock_description)
        } else {
            subtitle
        }
    )
}

/**
 * Gives the label string for an option key. It is shared by the font size, card background, order
 * source and table range groups, so one key always shows the same label in every group that uses
 * it. The when has no else, so each new key needs a branch.
 */
private fun SettingOptionKey.labelResId(): Int {
    return when (this) {
        // The default font size and default card background share one "default" label.
        SettingOptionKey.FONT_SIZE_DEFAULT,
        SettingOptionKey.CARD_BACKGROUND_DEFAULT -> R.string.setting_default

        SettingOptionKey.FONT_SIZE_LARGE -> R.string.setting_big
        SettingOptionKey.FONT_SIZE_EXTRA_LARGE -> R.string.setting_extra_large

        // The two deeper card backgrounds map to the dark and darkest labels, in that order.
        SettingOptionKey.CARD_BACKGROUND_DEEP -> R.string.setting_dark
        SettingOptionKey.CARD_BACKGROUND_DEEPEST -> R.string.setting_darkest

        SettingOptionKey.ORDER_SOURCE_ALL -> R.string.setting_all_sources
        // The kiosk source uses the self-service device type string, not a label of its own.
        SettingOptionKey.ORDER_SOURCE_KIOSK -> R.string.setting_device_type_self_service
        SettingOptionKey.ORDER_SOURCE_PAD -> R.string.setting_pad
        SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER -> R.string.setting_quick_order
        SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER -> R.string.setting_table_order
        SettingOptionKey.ORDER_SOURCE_THIRD_PARTY_DELIVERY -> R.string.setting_delivery

        // "All" for table range uses a different string from "all sources" for order source.
        SettingOptionKey.TABLE_RANGE_ALL -> R.string.setting_ui_all
        SettingOptionKey.TABLE_RANGE_SELECTED_AREA_ONLY -> R.string.setting_selected_areas_only
    }
}
