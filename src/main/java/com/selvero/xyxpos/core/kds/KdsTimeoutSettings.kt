/*
 * Three timeout thresholds in minutes that default to the store constants, with a check on their
 * order.
 */
package com.selvero.xyxpos.core.kds

/**
 * 以整分钟表示的即将超时、超时和严重超时三级阈值。
 */
data class KdsTimeoutSettings(
    val aboutToTimeoutMinutes: Int = KdsTimeoutSettingsStore.DEFAULT_ABOUT_TO_TIMEOUT_MINUTES,
    val timeoutMinutes: Int = KdsTimeoutSettingsStore.DEFAULT_TIMEOUT_MINUTES,
    val seriousTimeoutMinutes: Int = KdsTimeoutSettingsStore.DEFAULT_SERIOUS_TIMEOUT_MINUTES
) {
    /**
     * Thresholds must be positive and strictly increasing: the defaults 20, 30 and 40 pass, while
     * 30, 30 and 40 fail.
     */
    val isValid: Boolean
        get() = aboutToTimeoutMinutes > 0 &&
            aboutToTimeoutMinutes < timeoutMinutes &&
            timeoutMinutes < seriousTimeoutMinutes
}
