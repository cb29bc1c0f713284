/*
 * Looks up members remotely and maps each MemUserEntity to the OpenDeskMemberUiState used by the
 * POS member picker. search runs a keyword list query, and only when that returns nothing for a
 * non-blank keyword does it retry the keyword as a dynamic code. scan goes straight to the
 * dynamic-code lookup. Both paths share one private mapper.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import java.util.concurrent.CancellationException

/**
 * POS 选会员专用仓库。
 *
 * 通过 [MemberRemoteRepository] 查询线上会员，并把 [com.selvero.xyxpos.core.data.member.MemUserEntity]
 * 转成共享 UI 模型 [OpenDeskMemberUiState]。
 */
object PosMemberSelectionRepository {

    /**
     * 列表搜索：取第一页（最多 50 条）会员，搜索词非空时按搜索词过滤。
     *
     * 列表无结果且搜索词非空时，再把搜索词当作「动态码」查一次单个会员；这次查询失败时视为无结果。
     */
    suspend fun search(keyword: String? = null): List<OpenDeskMemberUiState> {
        // A null or blank keyword becomes null, so the list query runs unfiltered and the
        // dynamic-code fallback is skipped.
        val q = keyword?.trim().takeUnless { it.isNullOrBlank() }
        val entities = MemberRemoteRepository.fetchMemberList(1, 50, q)
        if (entities.isNotEmpty()) {
            return entities.mapIndexed { index, entity -> entity.toSelectionUiState(index) }
        }
        if (q == null) {
            return emptyList()
        }
        // Errors from the list query above reach the caller, but any error from this fallback
        // lookup becomes an empty result.
        val fallback = try {
            MemberRemoteRepository.fetchMemberByDynamicCode(q)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as a missing
            // member.
            throw e
        } catch (e: Throwable) {
            null
        }
        return listOfNotNull(fallback?.toSelectionUiState(0))
    }

    /**
     * 扫码：按动态码查单个会员。
     *
     * [dynamicCode] 内部会 trim，空串或无匹配会员时返回 `null`。
     */
    suspend fun scan(dynamicCode: String): OpenDeskMemberUiState? {
        val q = dynamicCode.trim()
        if (q.isBlank()) return null
        return MemberRemoteRepository.fetchMemberByDynamicCode(q)?.toSelectionUiState(0)
    }

    private fun MemUserEntity.toSelectionUiState(index: Int): OpenDeskMemberUiState {
        // Colours rotate by list position. For example, index 5 gives 5 % 4 = 1, which picks the
        // second colour. Single lookups always pass 0.
        val avatarColor = when (index % 4) {
            0 -> Color(0xFFE38B22) // 橙
            1 -> Color(0xFFFF7A1A) // 亮橙
            2 -> Color(0xFF5785FF) // 蓝
            else -> Color(0xFF13A86B) // 绿
        }
        // A missing name or remark gives an empty string plus a resource id the UI can show
        // instead. A null or blank member number or phone becomes "--".
        return OpenDeskMemberUiState(
            id = id,
            name = name ?: "",
            nameResId = if (name.isNullOrBlank()) R.string.pos_unnamed_member else null,
            level = remark ?: "",
            levelResId = if (remark.isNullOrBlank()) R.string.pos_ordinary_member else null,
            statusTextResId = if (!isDisabled) R.string.pos_can_log_in else R.string.pos_disabled,
            statusText = "",
            statusColor = if (!isDisabled) Color(0xFF13A86B) else Color(0xFFFF6A00),
            codeLabelResId = R.string.pos_member_number,
            codeLabel = "",
            codeValue = (userNo ?: "").ifBlank { "--" },
            phoneLabelResId = R.string.pos_mobile_phone_number,
            phoneLabel = "",
            phoneValue = (mobile ?: "").ifBlank { "--" },
            enabled = !isDisabled,
            levelColor = avatarColor,
            balanceAmount = totalAmount,
            genderValue = sex ?: "",
            birthday = birthday ?: "",
            email = email ?: "",
            address = address ?: ""
        )
    }

}
