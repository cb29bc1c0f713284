/*
 * Hands the ad cache refresh straight to ADManagerUtil.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.util.ADManagerUtil

internal fun CoreCacheWarmupCoordinator.refreshAdCaches() {
    ADManagerUtil.refreshCache()
}
