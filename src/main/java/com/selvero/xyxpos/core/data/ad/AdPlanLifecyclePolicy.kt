/*
 * Treats a plan status as enabled unless it is explicitly false, so null counts as enabled.
 */
package com.selvero.xyxpos.core.data.ad

object AdPlanLifecyclePolicy {
    fun isStatusEnabled(status: Boolean?): Boolean {
        return status != false
    }
}
