/*
 * Lists the eleven settings sections as fixed constants.
 */
package com.selvero.xyxpos.setting.bean

/**
 * Reordering these entries changes their ordinal values.
 */
enum class SettingSection {
    GENERAL,
    BUSINESS,
    KDS,
    DEVICE,
    PRINTER,
    CASH_DRAWER,
    PAYMENT_TERMINAL,
    ELECTRONIC_SCALE,
    CARD_READER,
    CUSTOMER_DISPLAY,
    ABOUT
}
