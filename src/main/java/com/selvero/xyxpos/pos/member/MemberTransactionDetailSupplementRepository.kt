/*
 * Loads extra detail data for one transaction record and merges it into the record's detail
 * fields. The load runs two lookups in parallel on the IO dispatcher, the member email from the
 * remote profile and the operator name from local recharge data, and then waits for both. The
 * resulting supplement is applied with the extension below, which only overwrites the email and
 * operator fields and keeps usable existing values when a lookup yields nothing.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDetailSupplement
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDetailFieldUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType

object MemberTransactionDetailSupplementRepository {
    /**
     * Both async blocks are children of this withContext scope, so the call returns only after
     * both finish, and a rethrown cancellation from either cancels the whole load.
     */
    suspend fun load(record: MemberTransactionRecordUiState): MemberTransactionDetailSupplement = withContext(Dispatchers.IO) {
        // Failures fall back to null, but cancellation is always propagated.
        val memberEmailDeferred = async {
            // With no member id the email is null and no remote call is made; a blank or
            // whitespace-only email also becomes null after trimming.
            record.memberId?.let { memberId ->
                runCatching { MemberRemoteRepository.fetchMemberProfileById(memberId)?.email?.trim()?.takeIf(String::isNotBlank) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull()
            }
        }
        val operatorNameDeferred = async {
            runCatching {
                // The operator is resolved from the pay number, the creating reference and the UTC
                // occurrence time; any failure other than cancellation yields null.
                MemberRechargeLocalRepository.resolveTransactionOperatorName(
                    payNo = record.payNo,
                    createBy = record.operatorReference,
                    createTime = record.operatorOccurredAtUtc
                )
            }.onFailure { if (it is CancellationException) throw it }
                .getOrNull()
        }
        // Each await may return null, and the merge step treats null as missing.
        MemberTransactionDetailSupplement(
            email = memberEmailDeferred.await(),
            settleUserName = operatorNameDeferred.await()
        )
    }
}

fun MemberTransactionRecordUiState.withDetailSupplement(
    supplement: MemberTransactionDetailSupplement
): MemberTransactionRecordUiState {
    // Fields are matched by label resource id, so fields with any other label pass through
    // unchanged.
    val updatedDetailFields = detailFields.map { field ->
        when (field.labelResId) {
            R.string.pos_email -> field.withResolvedValue(supplement.email, preserveExistingValue = true)
            R.string.pos_operator ->
                if (transactionType == MemberTransactionType.CONSUME) {
                    field
                } else {
                    field.withResolvedValue(
                        supplement.settleUserName,
                        preserveExistingValue = true
                    )
                }

            else -> field
        }
    }
    // The record is copied rather than mutated, so callers must use the returned state.
    return copy(detailFields = updatedDetailFields)
}

// Uses the trimmed value when present; otherwise keeps a meaningful existing value
// (if requested) or falls back to the "--" placeholder.
private fun MemberTransactionDetailFieldUiState.withResolvedValue(
    value: String?,
    preserveExistingValue: Boolean = false,
): MemberTransactionDetailFieldUiState {
    val normalizedValue = value?.trim()?.takeIf(String::isNotBlank)
    return when {
        normalizedValue != null -> copy(value = normalizedValue)
        // With a null or blank supplement value, an existing "x@y" is kept, but an existing blank
        // or "--" value is reset to "--".
        preserveExistingValue && this.value.isNotBlank() && this.value != "--" -> this
        else -> copy(value = "--")
    }
}
