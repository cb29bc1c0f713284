/*
 * Defines the fixed list of settings center navigation entries, pairing each SettingSection with a
 * hard-coded Chinese title and a drawable icon.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingSection

/**
 * Holds eleven entries, each for a different section. Two icons are shared: KDS uses the customer
 * display drawable and DEVICE uses the payment terminal drawable, so changing either drawable
 * changes two entries. DEVICE, PRINTER, PAYMENT_TERMINAL, ELECTRONIC_SCALE and CARD_READER have no
 * branch in withLocalReadPlaceholder, so their pages never show a read placeholder. Adding a
 * section here without a matching branch there behaves the same way.
 */
val settingNavigationItems =
    listOf(
        SettingNavigationItemUiState(
            section = SettingSection.GENERAL,
            title = "通用设置",
            iconRes = R.drawable.setting_general,
        ),
        SettingNavigationItemUiState(
            section = SettingSection.BUSINESS,
            title = "营业设置",
            iconRes = R.drawable.setting_business,
        ),
        SettingNavigationItemUiState(
            section = SettingSection.KDS,
            title = "KDS",
            iconRes = R.drawable.setting_customer_display,
        ),
        SettingNavigationItemUiState(
            section = SettingSection.DEVICE,
            title = "设备",
            iconRes = R.drawable.setting_payment_terminal,
        ),
        SettingNavigationItemUiState(
            section = SettingSection.PRINTER,
            title = "打印机",
            iconRes = R.drawable.setting_printer,
        ),
        SettingNavigationItemUiState(
            section = SettingSection.CASH_DRAWER,
            title = "钱箱",
            iconRes = R.drawable.setting_cash_drawer,
        ),
        SettingNavigationItemUiState(
            section = SettingSection.PAYMENT_TERMINAL,
            title = "支付终端",
            iconRes = R.drawable.setting_payment_terminal,
        ),
        SettingNavigationItemUiState(
            section = SettingSection.ELECTRONIC_SCALE,
            title = "电子秤",
            iconRes = R.drawable.setting_scale,
        ),
        SettingNavigationItemUiState(
            section = SettingSection.CARD_READER,
            title = "读卡器",
            iconRes = R.drawable.setting_card_reader,
        ),
        SettingNavigationItemUiState(
            section = SettingSection.CUSTOMER_DISPLAY,
            title = "客显屏",
            iconRes = R.drawable.setting_customer_display,
        ),
        SettingNavigationItemUiState(
            section = SettingSection.ABOUT,
            title = "关于",
            iconRes = R.drawable.setting_about,
        ),
    )
