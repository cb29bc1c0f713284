/*
 * Maps minutes elapsed to a priority level using the three thresholds in the timeout settings.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.kds.bean.KdsPriorityLevel

object KdsTimeoutPriorityPolicy {

    fun resolve(
        elapsedMinutes: Int,
        settings: KdsTimeoutSettings
    ): KdsPriorityLevel {
        // The most severe threshold is checked first and the first one met wins; with about 10,
        // timeout 20 and serious 30, elapsed 25 gives URGENT.
        return when {
            elapsedMinutes >= settings.seriousTimeoutMinutes -> KdsPriorityLevel.CRITICAL
            elapsedMinutes >= settings.timeoutMinutes -> KdsPriorityLevel.URGENT
            elapsedMinutes >= settings.aboutToTimeoutMinutes -> KdsPriorityLevel.WARNING
            else -> KdsPriorityLevel.NORMAL
        }
    }

    /**
     * Uses the same threshold as URGENT, so 20 minutes with timeoutMinutes 20 counts as timed out.
     */
    fun isTimedOut(
        elapsedMinutes: Int,
        settings: KdsTimeoutSettings
    ): Boolean = elapsedMinutes >= settings.timeoutMinutes
}
