/*
 * Names the four reasons a SyncRoleDecision can give for its outcome.
 */
package com.selvero.xyxpos.sync.model

enum class SyncRoleDecisionReason {
    INDEPENDENT_AD_DISPLAY,
    MASTER_FOUND_IN_CHANNEL,
    PERSISTED_LOCAL_MASTER,
    NO_MASTER_FOUND_WAITS
}
