/*
 * Picks member candidates for a keyword: a precise member wins outright; otherwise listed members
 * matching the trimmed keyword are kept, deduplicated by id.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemUserEntity

fun resolveMemberTransactionSearchCandidates(
    keyword: String,
    preciseMember: MemUserEntity?,
    listedMembers: List<MemUserEntity>,
): List<MemUserEntity> {
    if (preciseMember != null) {
        return listOf(preciseMember)
    }
    val trimmed = keyword.trim()
    // Without this, a blank keyword would match every member with a non-null field.
    if (trimmed.isBlank()) {
        return emptyList()
    }
    return listedMembers
        .filter { member -> member.matchesMemberTransactionKeyword(trimmed) }
        .distinctBy { it.id }
}

private fun MemUserEntity.matchesMemberTransactionKeyword(keyword: String): Boolean {
    // Null fields never match, and matching ignores case.
    return listOf(name, mobile, userNo, email).any { value ->
        value?.trim()?.contains(keyword, ignoreCase = true) == true
    }
}
