/*
 * Chooses the recorded operator: self-service uses a positive member id plus its trimmed non-blank
 * name, and otherwise uses the staff supplier. Each supplier runs only on its own branch.
 */
package com.selvero.xyxpos.core.data.order

internal object OrderProcessOperatorPolicy {
    fun resolve(
        selfService: Boolean,
        memberId: Long?,
        memberName: () -> String?,
        staff: () -> Pair<Long, String?>?
    ): Pair<Long, String?>? = if (selfService) {
        // A null, zero or negative member id yields null without calling memberName.
        memberId?.takeIf { it > 0L }?.let { valid ->
            valid to memberName()?.trim()?.takeIf(String::isNotBlank)
        }
    } else {
        staff()
    }
}
