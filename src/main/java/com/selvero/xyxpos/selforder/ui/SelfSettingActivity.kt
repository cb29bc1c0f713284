package com.selvero.xyxpos.selforder.ui

/** 版本/SN 需要连续点击的次数。 */
private const val VERSION_SN_REQUIRED_TAP_COUNT: Int = 5

/** 连续点击之间允许的最大间隔（ms），超过则视为重新计数。 */
private const val VERSION_SN_CONSECUTIVE_TAP_INTERVAL_MILLIS: Long = 1000L
