package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.member.MemberTransactionLocalRepository
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

// Starts a cancellable load of a member's transaction records, then stores the records, the error
// text and the loading flags in the screen's state. Results of superseded requests are dropped.
internal fun loadTransactionRecords(
    shouldLoad: Boolean,
    scope: CoroutineScope,
    loadJob: MutableState<Job?>,
    isMemberMissing: MutableState<Boolean>,
    loadRequestVersion: MutableIntState,
    transactionRecords: MutableState<List<MemberTransactionRecordUiState>>,
    errorText: MutableState<String?>,
    contentReady: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    requestedMemberId: MutableState<Long?>,
    requestedMemberName: MutableState<String?>,
    context: Context,
    transactionLoadFailedText: String,
    selectedType: MemberTransactionType,
    dateRange: Pair<String, String>
) {
    if (!shouldLoad) return
    loadJob.value?.cancel()
    loadJob.value = null
    if (isMemberMissing.value) {
        // Bumping the version also makes any result still finishing from the cancelled job fail
        // the version check.
        loadRequestVersion.intValue += 1
        transactionRecords.value = emptyList()
        errorText.value = null
        contentReady.value = true
        isLoading.value = false
        return
    }
    // The version is taken before launch, so a later call always makes this request stale.
    val requestVersion = loadRequestVersion.intValue + 1
    loadRequestVersion.intValue = requestVersion
    val memberId = requestedMemberId.value
    // The name is used only when a member id is set; otherwise it is an empty string.
    val memberName = memberId?.let { requestedMemberName.value }.orEmpty()
    loadJob.value = scope.launchIsolated {
        isLoading.value = true
        errorText.value = null
        try {
            val remoteType = selectedType.toBalanceRemoteType()
            // Only CONSUME narrows the list to "OUT" changes.
            val changeType = if (selectedType == MemberTransactionType.CONSUME) "OUT" else null
            // Blank dates are sent as null.
            val startDate = dateRange.first.takeIf(String::isNotBlank)
            val endDate = dateRange.second.takeIf(String::isNotBlank)
            val pageData = MemberRemoteRepository.fetchMemberBalanceList(
                pageNum = 1,
                pageSize = 50,
                memberId = memberId,
                type = remoteType,
                startDate = startDate,
                endDate = endDate,
                changeType = changeType
            )
            // A failed lookup leaves an empty map, so the records still load without payment
            // references.
            val paymentReferences = try {
                MemberTransactionLocalRepository.resolvePaymentReferences(pageData)
            } catch (error: Throwable) {
                // Cancellation is rethrown so a cancelled load stops instead of being turned into
                // an empty map or a failure.
                if (error is CancellationException) {
                    throw error
                }
                emptyMap()
            }
            val operatorNames = try {
                MemberRechargeLocalRepository.resolveTransactionOperatorNames(pageData)
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                emptyMap()
            }
            val mappedRecords = withContext(Dispatchers.Default) {
                buildTransactionRecordUiStates(
                    responses = pageData,
                    memberName = memberName,
                    paymentReferences = paymentReferences,
                    operatorNames = operatorNames
                )
            }
            Result.success(mappedRecords)
        } catch (error: Throwable) {
            if (error is CancellationException) {
                throw error
            }
            Result.failure(error)
        }.also { result ->
            if (requestVersion != loadRequestVersion.intValue) return@launchIsolated
            result.onSuccess { records ->
                transactionRecords.value = records
            }.onFailure { error ->
                errorText.value = error.requestFailureTextOrNull()?.resolve(context)
                    ?: transactionLoadFailedText
                // A failed load keeps the earlier records, so the notice is shown only when those
                // records are still on screen.
                if (transactionRecords.value.isNotEmpty()) {
                    CoreProminentNoticeManager.showError(
                        message = errorText.value ?: transactionLoadFailedText
                    )
                }
            }
            // Reached on both success and failure of the newest request.
            contentReady.value = true
            isLoading.value = false
        }
    }
}
