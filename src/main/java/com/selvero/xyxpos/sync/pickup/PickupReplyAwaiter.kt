/*
 * Suspends the caller until the deferred JSON reply completes, then returns that reply.
 */
package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSONObject
import kotlinx.coroutines.CompletableDeferred

private class PickupReplyAwaiter(private val result: CompletableDeferred<JSONObject>) {
    suspend operator fun invoke() = result.await()
}
