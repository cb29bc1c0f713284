package com.selvero.xyxpos.core.data.staff

// Drops sessions whose ids were superseded, publishes the new session under its sn
// and records the superseded ids as removed at the publish time.
internal fun mergeLocalLoginSessionSnapshot(
    sessionsBySn: Map<String, PosStaffLoginSession>,
    removedSessionIds: Map<String, Long>,
    session: PosStaffLoginSession,
    supersededSessionIds: Set<String>,
    publishedAtMillis: Long,
): StaffLoginRegistryMemorySnapshot {
    // Blank ids are dropped so they never filter out sessions and never get a removal entry.
    val supersededIds = supersededSessionIds.filterTo(mutableSetOf()) { it.isNotBlank() }
    val nextSessions = sessionsBySn
        .filterValues { it.sessionId !in supersededIds }
        .toMutableMap()
    // The new session is stored after filtering, so it replaces whatever session held this sn,
    // even one whose id was not superseded.
    nextSessions[session.sn] = session
    val nextRemoved = removedSessionIds.toMutableMap().apply {
        supersededIds.forEach { put(it, publishedAtMillis) }
    }
    return StaffLoginRegistryMemorySnapshot(
        sessionsBySn = nextSessions.toMap(),
        removedSessionIds = nextRemoved.toMap(),
    )
}

// Undoes a publication only while it is still the current session for its sn;
// the previous local session comes back if it is still valid and not removed.
internal fun rollbackLocalLoginSessionSnapshot(
    sessionsBySn: Map<String, PosStaffLoginSession>,
    removedSessionIds: Map<String, Long>,
    publication: StaffLoginRegistryMemoryPublication,
): StaffLoginRegistryMemorySnapshot? {
    val session = publication.session
    // Returns null, changing nothing, when the sn is absent or a later publication has replaced
    // this session.
    if (sessionsBySn[session.sn]?.sessionId != session.sessionId) return null
    val nextSessions = sessionsBySn.toMutableMap().apply { remove(session.sn) }
    publication.previousLocalSession?.let { previous ->
        val canRestore = previous.shopId == session.shopId &&
            previous.staffId > 0L &&
            previous.sessionId.isNotBlank() &&
            previous.sn.isNotBlank() &&
            previous.sessionId !in removedSessionIds
        // The restored session goes under its own sn and overwrites any session now held there.
        if (canRestore) nextSessions[previous.sn] = previous
    }
    return StaffLoginRegistryMemorySnapshot(
        sessionsBySn = nextSessions.toMap(),
        removedSessionIds = removedSessionIds,
    )
}
