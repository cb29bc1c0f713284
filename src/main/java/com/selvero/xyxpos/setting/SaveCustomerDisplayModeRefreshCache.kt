/*
 * Calls ADManagerUtil.refreshCache and wraps the returned ADTargetCache list in a Result, so every
 * thrown error other than cancellation reaches callers as Result.failure instead of an exception.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.ADTargetCache

import java.util.concurrent.CancellationException

internal suspend fun refreshCustomerDisplayCache(): Result<List<ADTargetCache>> {
    return try {
        Result.success(ADManagerUtil.refreshCache())
    } catch (error: Throwable) {
        // Cancellation is never wrapped into the result.
        if (error is CancellationException) {
            throw error
        }
        Result.failure(error)
    }
}
