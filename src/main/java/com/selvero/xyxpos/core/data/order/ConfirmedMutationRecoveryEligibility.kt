/*
 * Decides whether a stored confirmed-mutation plan may resume automatically. It returns false
 * while the plan is executing, and also when reading or checking the plan throws, in which case
 * the error goes to onFailure first.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject

import java.util.concurrent.CancellationException

fun isConfirmedMutationAutomaticallyResumable(
    plan: JSONObject,
    isExecuting: Boolean,
    onFailure: (Exception) -> Unit
): Boolean = when {
    isExecuting -> false
    else -> try {
        // Validates the request counters; a malformed plan throws here.
        pendingMutationNeedsBackend(
            dependenciesConfirmed = plan.getBooleanValue("dependenciesConfirmed"),
            completedRequests = plan.getIntValue("completed"),
            requestCount = plan.getJSONArray("requests").size
        )
        // The protection check's errors are rethrown into the surrounding catch, so they reach
        // onFailure just as a malformed plan does. A missing requests array also ends up there.
        confirmedMutationNeedsProtection(plan) { throw it }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        onFailure(error)
        false
    }
}
