/*
 * Approval states, each flagged as terminal and/or approved. INIT is the only non-terminal state
 * and PASS the only approved one.
 */
package com.selvero.xyxpos.core.data.order

import java.util.Locale

enum class OrderApprovalStatus(
        val isTerminal: Boolean,
        val approved: Boolean,
) {
    INIT(false, false),
    PASS(true, true),
    REFUSE(true, false),
    CANCEL(true, false);

    companion object {
        /**
         * The match ignores case and surrounding spaces, so " pass " gives PASS. Null, blank or
         * unknown text gives null.
         */
        fun fromValue(value: String?): OrderApprovalStatus? {
            val normalized = value.orEmpty().trim().uppercase(Locale.ROOT)
            return entries.firstOrNull { it.name == normalized }
        }

        fun fromRequestedPass(pass: Boolean): OrderApprovalStatus =
                if (pass) PASS else REFUSE
    }
}
