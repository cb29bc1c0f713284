package com.selvero.xyxpos.setting

private const val TAG = "SettingActivity"

private const val TAG_REFRESH_TRACE = "RefreshTrace"

private const val TAG_PAGE_TRACE = "PageTrace"

private const val SETTING_REFRESH_AFTER_FIRST_FRAME_MILLIS = 200L

private const val ABOUT_SN_CONSECUTIVE_TAP_INTERVAL_MILLIS = 1_000L

private const val ABOUT_SN_REQUIRED_TAP_COUNT = 5
