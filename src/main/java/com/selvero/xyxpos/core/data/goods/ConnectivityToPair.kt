/*
 * Maps a connectivity state to a pair whose first value is true only when enabled is exactly true
 * (null counts as false) and the state allows backend use, with the state's internet validation as
 * the second value.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.network.CoreConnectivityState
import com.selvero.xyxpos.core.network.CoreInternetValidation
import com.selvero.xyxpos.core.network.CoreOnlineCapability

internal fun CoreConnectivityState.toPair(enabled: Boolean?): Pair<Boolean, CoreInternetValidation> {
    return Pair(
        enabled == true && CoreOnlineCapability.canUseBackend(this),
        internetValidation
    )
}
