/*
 * Enumerates the setting row actions, each carrying a permission code string or null;
 * SettingRowUiState.rowAction and SettingOptionGroupUiState.groupAction hold these values.
 */
package com.selvero.xyxpos.setting.bean

enum class SettingRowAction(
    val permissionCode: String?
) {
    /**
     * Device info, reset, system settings, language, background, reboot and screen lock actions
     * carry no permission code.
     */
    TAP_ABOUT_DEVICE_SN(permissionCode = null),
    TAP_BUSINESS_ONLINE_STATUS(permissionCode = null),
    RESET_BUSINESS_DATA(permissionCode = null),
    RESET_TABLE_DATA(permissionCode = null),
    OPEN_SYSTEM_SOUND_SETTINGS(permissionCode = null),
    OPEN_SYSTEM_DISPLAY_SETTINGS(permissionCode = null),
    OPEN_SYSTEM_NETWORK_SETTINGS(permissionCode = null),
    OPEN_HTTP_ENV_CONFIG(permissionCode = null),
    OPEN_APP_LANGUAGE_DIALOG(permissionCode = null),
    OPEN_BACKGROUND_IMAGE_DIALOG(permissionCode = null),
    REQUEST_DEVICE_REBOOT(permissionCode = null),
    TOGGLE_APP_SCREEN_LOCK(permissionCode = null),
    REQUEST_DEVICE_LOCK_SCREEN(permissionCode = null),
    /**
     * Device name, device type, table area, order voice prompt, store config sync and waitlist
     * refresh use pos_settings_business.
     */
    EDIT_DEVICE_NAME(permissionCode = "pos_settings_business"),
    SWITCH_DEVICE_TYPE(permissionCode = "pos_settings_business"),
    SELECT_TABLE_DISPLAY_AREA(permissionCode = "pos_settings_business"),
    TOGGLE_ORDER_VOICE_PROMPT(permissionCode = "pos_settings_business"),
    SYNC_STORE_CONFIG(permissionCode = "pos_settings_business"),
    REFRESH_WAITLIST_DATA(permissionCode = "pos_settings_business"),
    /**
     * KDS actions use pos_settings_kds, except EDIT_KDS_STATION_NAME, which uses
     * pos_settings_business.
     */
    EDIT_KDS_TIMEOUT_SETTINGS(permissionCode = "pos_settings_kds"),
    EDIT_KDS_WORK_MODE(permissionCode = "pos_settings_kds"),
    EDIT_KDS_STALL_BINDING(permissionCode = "pos_settings_kds"),
    EDIT_KDS_STATION_NAME(permissionCode = "pos_settings_business"),
    TOGGLE_KDS_VOICE_PROMPT(permissionCode = "pos_settings_kds"),
    TOGGLE_KDS_MERGE_SAME_DISH(permissionCode = "pos_settings_kds"),
    EDIT_KDS_ORDER_TIME_RANGE(permissionCode = "pos_settings_kds"),
    TOGGLE_KDS_LOCAL_SOLD_OUT(permissionCode = "pos_settings_kds"),
    /**
     * The two cash drawer actions each have a separate code.
     */
    EDIT_CASH_DRAWER_INITIAL_AMOUNT(permissionCode = "pos_settings_editCashReserve"),
    OPEN_CASH_DRAWER(permissionCode = "pos_settings_cashDrawer"),
    /**
     * The update check and recovery tasks carry no code.
     */
    CHECK_APP_UPDATE(permissionCode = null),
    OPEN_RECOVERY_TASKS(permissionCode = null)
}
