/*
 * Turns member lookup text into a member-payment UI state. Blank input or an unknown member yields
 * a state that carries an error message. A member that is found is fetched again by ID, so the
 * balance comes from the detail record.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfMemberPaymentUiState

import java.math.BigDecimal

internal suspend fun queryMemberInternal(
    value: String,
    payableAmount: BigDecimal,
    repository: SelfPaymentRepository,
    lookupMember: suspend (String) -> MemUserEntity?,
): SelfMemberPaymentUiState {
    // The lookup uses the trimmed text, but every returned state keeps the raw input so the field
    // still shows what was typed.
    val normalized = value.trim()
    if (normalized.isBlank()) {
        return SelfMemberPaymentUiState(
            memberInput = value,
            amountText = payableAmount.toCurrencyText(),
            errorMessage = repository.context.getString(R.string.self_enter_phone_member_no),
        )
    }

    val member = lookupMember(normalized)
        ?: return SelfMemberPaymentUiState(
            memberInput = value,
            amountText = payableAmount.toCurrencyText(),
            errorMessage = repository.context.getString(R.string.self_no_member_found),
        )

    // Re-fetch the full member record to get an authoritative balance
    val detail = MemberRemoteRepository.fetchMemberById(member.id)
    // A missing detail, an ID mismatch or a null balance throws IllegalStateException instead of
    // returning an error state, so callers must handle it.
    check(detail != null) { "会员详情接口未返回数据" }
    check(detail.id == member.id) { "会员详情身份不匹配" }
    val totalAmount = checkNotNull(detail.totalAmount) { "会员详情接口未返回账户余额" }
    return with(repository) {
        detail.toMemberPaymentUiState(
            input = value,
            amount = payableAmount,
            balanceAmount = totalAmount,
        )
    }
}
