/*
 * Three-way result of PosPermissionSnapshot.decision; UNKNOWN means the snapshot lacks the
 * account, role id or role permissions needed to decide.
 */
package com.selvero.xyxpos.core.data.permission

enum class PosPermissionDecision {
    ALLOWED,
    DENIED,
    UNKNOWN
}
