/*
 * Clears diningCall four seconds later unless the coroutine is cancelled first.
 */
package com.selvero.xyxpos.ad.ui

import kotlinx.coroutines.delay

internal suspend fun AdMainActivity.clearDiningCallAfterDelay() {
    delay(4000L)
    diningCall = null
}
