/*
 * Loads member transaction records page by page into state holders supplied by the caller. A reset
 * call stores the normalized filter, resolves the keyword to a member id once and starts at page
 * one. Later append calls reuse that stored member id and the stored dates and request the next
 * page. Each response is mapped to row state using locally resolved payment references and
 * operator names, and the loading, page, total, has-more and error states are updated around the
 * remote call.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.member.MemberTransactionLocalRepository
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

/**
 * 交易明细列表中的一条记录，即交易行的界面状态。
 */
internal typealias MemberTransactionDetailUiModel = MemberTransactionRecordUiState

/**
 * 最近一次生效的筛选条件：关键词、交易类型与日期范围。
 */
internal data class MemberTransactionFilterSelection(
    val keyword: String,
    val transactionType: MemberTransactionType,
    val dateRange: Pair<String?, String?>,
)

/**
 * Rows requested per page; a response of exactly this many rows is also what marks that another
 * page may exist.
 */
private const val MEMBER_TRANSACTION_PAGE_SIZE = 50

/**
 * 按关键词、交易类型与日期范围分页查询交易明细。关键词先解析成会员（找不到会员时结果为空），
 * reset 时从第一页重新开始，否则追加下一页；页数、总数、是否还有下一页与失败原因都写回对应状态。
 */
internal suspend fun memberTransactionSearch(
    keywordState: MutableState<String>,
    startDateState: MutableState<String?>,
    endDateState: MutableState<String?>,
    memberIdState: MutableState<Long?>,
    pageState: MutableState<Boolean>,
    reset: Boolean,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    pageIndexState: MutableIntState,
    resultsState: MutableState<List<MemberTransactionDetailUiModel>>,
    totalState: MutableState<Int>,
    errorState: MutableState<Throwable?>,
    selectedState: MutableState<MemberTransactionDetailUiModel?>,
    filterState: MutableState<MemberTransactionFilterSelection?>,
    context: Context,
    keyword: String,
    transactionType: MemberTransactionType,
    dateRange: Pair<String?, String?>,
) {
    // An append while a page is loading, or past the last page, does nothing.
    if (!reset && (loadingState.value || !pageState.value)) return
    val normalizedKeyword = keyword.trim()
    // Example: after page 2 has loaded, an append asks for page 3; a reset always asks for page 1.
    val page = if (reset) 1 else pageIndexState.intValue + 1
    // Loading is raised before the first suspending call, so an append arriving meanwhile stops at
    // the guard above; the old error is cleared so a previous failure no longer shows during the
    // retry.
    loadingState.value = true
    errorState.value = null
    try {
        if (reset) {
            keywordState.value = normalizedKeyword
            startDateState.value = dateRange.first?.takeIf { it.isNotBlank() }
            endDateState.value = dateRange.second?.takeIf { it.isNotBlank() }
            selectedState.value = null
            memberIdState.value = if (normalizedKeyword.isBlank()) {
                null
            } else {
                // A keyword that matches no member leaves the id null, which the check below turns
                // into an empty result.
                MemberRemoteRepository.fetchMemberByKeyword(normalizedKeyword)?.id
            }
            filterState.value = MemberTransactionFilterSelection(normalizedKeyword, transactionType, dateRange)
        }
        val memberId = memberIdState.value
        // A keyword that names no member gives an empty list instead of every member's records.
        val records = if (normalizedKeyword.isNotBlank() && memberId == null) {
            emptyList()
        } else {
            MemberRemoteRepository.fetchMemberBalanceList(
                current = page,
                size = MEMBER_TRANSACTION_PAGE_SIZE,
                vipId = memberId,
                type = transactionType.takeIf { it != MemberTransactionType.ALL }?.name,
                beginDate = startDateState.value,
                endDate = endDateState.value,
            )
        }
        val mapped = loadMemberTransactionRecordUiStates(
            remoteRecords = records,
            requestedMemberName = "",
            paymentReferences = MemberTransactionLocalRepository.resolvePaymentReferences(records),
            operatorNamesByRecordId = MemberRechargeLocalRepository.resolveTransactionOperatorNames(records),
        )
        // Appended rows are deduplicated by id, keeping the first copy, so a record repeated
        // across pages shows once.
        resultsState.value = if (reset) mapped else (resultsState.value + mapped).distinctBy { it.id }
        pageIndexState.intValue = page
        // The total is the number of rows loaded so far, not a server count; for example, two full
        // pages with one repeated id give 99.
        totalState.value = resultsState.value.size
        // A full page means another page may follow.
        pageState.value = records.size >= MEMBER_TRANSACTION_PAGE_SIZE
    } catch (error: Throwable) {
        // Cancellation is rethrown so the coroutine stops, instead of the cancellation being shown
        // as an error.
        if (error is CancellationException) throw error
        errorState.value = error
    } finally {
        // Loading is cleared on success, failure and cancellation alike; otherwise every later
        // append would return at the guard.
        loadingState.value = false
    }
}
