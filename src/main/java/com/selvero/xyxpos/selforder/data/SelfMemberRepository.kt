/*
 * Looks up a member remotely by keyword or by dynamic code on the IO dispatcher and maps the
 * result to self-order UI state. Input that is blank after trimming returns null without a remote
 * call, and a null remote result also gives null.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.selforder.bean.SelfOrderMemberUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelfMemberRepository {
    suspend fun queryMember(keyword: String): SelfOrderMemberUiState? = withContext(Dispatchers.IO) {
        val cleanKeyword = keyword.trim()
        if (cleanKeyword.isBlank()) return@withContext null
        MemberRemoteRepository.fetchMemberByKeyword(cleanKeyword)
            ?.toSelfOrderMemberUiState()
    }

    suspend fun queryMemberByDynamicCode(dynamicCode: String): SelfOrderMemberUiState? = withContext(Dispatchers.IO) {
        val cleanCode = dynamicCode.trim()
        if (cleanCode.isBlank()) return@withContext null
        MemberRemoteRepository.fetchMemberByDynamicCode(cleanCode)
            ?.toSelfOrderMemberUiState()
    }

    private fun MemUserEntity.toSelfOrderMemberUiState(): SelfOrderMemberUiState {
        // A disabled member throws IllegalStateException with a localized message instead of
        // returning state, so callers must catch it.
        if (isDisabled) {
            throw IllegalStateException(CoreDatabaseManager.applicationContext.getString(R.string.core_common_disabled))
        }
        return SelfOrderMemberUiState(
            memberId = id,
            displayName = name.orEmpty().ifBlank { userNo.orEmpty() }.ifBlank { id.toString() },
            avatarUrl = avatar
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { if (it.startsWith("//")) "https:$it" else it },
            email = email.orEmpty().trim()
        )
    }
}
