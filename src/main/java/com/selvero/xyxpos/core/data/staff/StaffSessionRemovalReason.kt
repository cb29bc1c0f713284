/*
 * String codes naming why a staff session was removed, stored in remove payloads as reason.
 */
package com.selvero.xyxpos.core.data.staff

object StaffSessionRemovalReason {
    const val NORMAL_LOGOUT = "NORMAL_LOGOUT"
    const val FORCED_LOGOUT = "FORCED_LOGOUT"
    const val SUPERSEDED = "SUPERSEDED"
    const val DEVICE_PURPOSE_CHANGED = "DEVICE_PURPOSE_CHANGED"
    const val HANDOVER = "HANDOVER"
}
