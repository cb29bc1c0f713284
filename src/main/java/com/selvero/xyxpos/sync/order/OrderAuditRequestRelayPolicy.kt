package com.selvero.xyxpos.sync.order

/**
 * Decides whether a queued audit request has become stale: it is retired once the
 * detail carries a non-blank approve status other than INIT.
 */
object OrderAuditRequestRelayPolicy {
    fun shouldRetireStaleRequest(existingApproveStatus: String?): Boolean {
        // A null or blank status is never stale, and neither is INIT in any letter case.
        val status = existingApproveStatus?.trim()
            ?.takeIf(String::isNotEmpty) ?: return false
        return !status.equals("INIT", ignoreCase = true)
    }
}
