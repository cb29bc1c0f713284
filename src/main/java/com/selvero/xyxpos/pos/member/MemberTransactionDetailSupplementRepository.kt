package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDetailSupplement
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

object MemberTransactionDetailSupplementRepository {
    /**
     * Both lookups run at the same time on the IO dispatcher; the result is built only after both
     * finish.
     */
    suspend fun load(record: MemberTransactionRecordUiState): MemberTransactionDetailSupplement = withContext(Dispatchers.IO) {
        // Failures fall back to null, but cancellation is always propagated.
        val memberEmailDeferred = async {
            // With no memberId no remote call is made. An email that is missing, or blank after
            // trimming, also gives null.
            record.memberId?.let { memberId ->
                runCatching { MemberRemoteRepository.fetchMemberProfileById(memberId)?.email?.trim()?.takeIf(String::isNotBlank) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull()
            }
        }
        val operatorNameDeferred = async {
            runCatching {
                MemberRechargeLocalRepository.resolveTransactionOperatorName(
                    payNo = record.payNo,
                    sourceRecordNo = record.operatorReference,
                    documentDateUtc = record.operatorOccurredAtUtc
                )
            }.onFailure { if (it is CancellationException) throw it }
                .getOrNull()
        }
        // The two values are independent: a failed or empty email lookup leaves operatorName
        // intact, and the reverse also holds.
        MemberTransactionDetailSupplement(
            memberEmail = memberEmailDeferred.await(),
            operatorName = operatorNameDeferred.await()
        )
    }
}
