package com.selvero.xyxpos.core.data.staff

internal fun resolveCurrentStaffNameSnapshot(
    memoryName: String?,
    persistedNameLoader: () -> String?,
): String {
    // A blank in-memory name falls back to the persisted one; a throwing loader yields "".
    return memoryName?.trim()?.takeIf { it.isNotEmpty() }
        ?: runCatching { persistedNameLoader()?.trim().orEmpty() }.getOrDefault("")
}

/**
 * Rollback only while both shop and session id still match the publication.
 */
internal fun canRollbackPublishedStaffSession(
    currentShopId: Long?,
    currentSession: PosStaffLoginSession?,
    publication: PosStaffSessionMemoryPublication,
): Boolean = currentShopId == publication.session.shopId &&
    currentSession?.sessionId == publication.session.sessionId

internal fun shouldClearCurrentStaffSessionLocked(
    memorySession: PosStaffLoginSession?,
    persistedStaffId: Long?,
    persistedSessionId: String,
    expectedStaffId: Long,
    expectedSessionId: String,
): Boolean {
    // Without a positive staff id and non-blank session id, never clear.
    if (expectedStaffId <= 0L || expectedSessionId.isBlank()) {
        return false
    }
    // A memory session, when present, decides alone; persisted values are ignored.
    if (memorySession != null) {
        return memorySession.staffId == expectedStaffId &&
            memorySession.sessionId == expectedSessionId
    }
    return persistedStaffId == expectedStaffId &&
        persistedSessionId == expectedSessionId
}

internal fun resolveCurrentStaffAccount(
    accounts: List<PosStaffAccount>,
    currentStaffId: Long?,
): PosStaffAccount? = currentStaffId
    ?.takeIf { it > 0L }
    ?.let { staffId -> accounts.firstOrNull { account -> account.id == staffId } }
