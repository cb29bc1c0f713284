package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.CorePortraitBox
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDatePreset
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType
import com.selvero.xyxpos.pos.bean.member.MemberTransactionUiState
import kotlinx.coroutines.Job
import kotlin.coroutines.cancellation.CancellationException

private const val MEMBER_LIST_PAGE_SIZE = 20

private const val TRANSACTION_TYPE_FIELD_WIDTH_DP = 280f

@Composable
fun MemberTransactionDetailScreen(
    uiState: MemberTransactionUiState = MemberRuntimeData.emptyMemberTransactionUiState(),
    initialMemberId: Long? = null,
    initialMemberName: String = "",
    loadRemote: Boolean = true,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The text is resolved here in composition so the loader can use it outside composition.
    val transactionLoadFailedText = stringResource(R.string.pos_transaction_details_loading_failed)
    val datePreset = rememberSaveable { mutableStateOf(uiState.datePreset) }
    val customBeginDate = rememberSaveable { mutableStateOf("") }
    val customEndDate = rememberSaveable { mutableStateOf("") }
    val datePickerOpen = rememberSaveable { mutableStateOf(false) }
    // Menu state, member options and search loading use plain remember, so they reset when the
    // activity is recreated, unlike the saveable filter state.
    val typeMenuExpanded = remember { mutableStateOf(false) }
    val memberSearchKeyword = rememberSaveable { mutableStateOf(initialMemberName) }
    val memberOptions = remember { mutableStateOf(emptyList<Any>()) }
    val memberSearchLoading = remember { mutableStateOf(false) }
    val selectedMemberId = rememberSaveable { mutableStateOf(initialMemberId) }
    val selectedMemberName = rememberSaveable { mutableStateOf(initialMemberName) }
    val memberSearchHasNoMatch = rememberSaveable { mutableStateOf(false) }
    val selectedTypeName = rememberSaveable { mutableStateOf("ALL") }
    val memberPickerOpen = rememberSaveable { mutableStateOf(false) }
    val transactionRecords = remember { mutableStateOf(uiState.records) }
    // Without a remote load, the supplied records are shown at once. With one, content counts as
    // ready only if records were supplied, e.g. loadRemote true and no records gives contentReady
    // false and isLoading true.
    val contentReady = remember(uiState.records, loadRemote) {
        mutableStateOf(!loadRemote || uiState.records.isNotEmpty())
    }
    val isLoading = remember(uiState.records, loadRemote) {
        mutableStateOf(loadRemote && !contentReady.value)
    }
    val errorText = remember { mutableStateOf<String?>(null) }
    val loadRequestVersion = remember { mutableIntStateOf(0) }
    val transactionLoadJob = remember { mutableStateOf<Job?>(null) }
    val screenScrollState = rememberScrollState()
    val detailRecordId = rememberSaveable { mutableStateOf<Long?>(null) }
    val actionRecordId = rememberSaveable { mutableStateOf<Long?>(null) }
    val confirmRecordId = rememberSaveable { mutableStateOf<Long?>(null) }

    // Only these six types are offered, in the order uiState lists them; any other type is never
    // shown.
    val transactionTypeOptions = remember(uiState.transactionTypes) {
        uiState.transactionTypes.filter {
            it == MemberTransactionType.ALL || it == MemberTransactionType.RECHARGE ||
                it == MemberTransactionType.CONSUME || it == MemberTransactionType.REFUND ||
                it == MemberTransactionType.GIFT || it == MemberTransactionType.POINT
        }
    }
    val selectedType = remember(selectedTypeName.value, transactionTypeOptions) {
        // A saved type name that is no longer among the filtered options falls back to ALL rather
        // than leaving no selection.
        transactionTypeOptions.firstOrNull { it.name == selectedTypeName.value } ?: MemberTransactionType.ALL
    }
    val dateRange = remember(datePreset.value, customBeginDate.value, customEndDate.value) {
        MemberTransactionDatePreset.computeDateRange(datePreset.value, customBeginDate.value, customEndDate.value)
    }
    val displayRange = remember(datePreset.value, customBeginDate.value, customEndDate.value) {
        MemberTransactionDatePreset.buildDisplayRange(datePreset.value, customBeginDate.value, customEndDate.value)
    }

    CoreLaunchedEffect(loadRemote) {
        // Without a remote load, the supplied records are shown as they are and no member or
        // filter state is touched.
        if (!loadRemote) {
            transactionRecords.value = uiState.records
            contentReady.value = true
            isLoading.value = false
            return@CoreLaunchedEffect
        }
        if (initialMemberId != null) {
            selectedMemberId.value = initialMemberId
            // A blank initial name keeps any restored member name, while the search keyword is
            // still reset to the initial name.
            if (initialMemberName.isNotBlank()) {
                selectedMemberName.value = initialMemberName
            }
            memberSearchKeyword.value = initialMemberName
        }
        loadTransactionRecords(
            loadRemote,
            coroutineScope,
            transactionLoadJob,
            memberSearchHasNoMatch,
            loadRequestVersion,
            transactionRecords,
            errorText,
            contentReady,
            isLoading,
            selectedMemberId,
            selectedMemberName,
            context,
            transactionLoadFailedText,
            selectedType,
            dateRange,
        )
    }

    // These snapshots start equal to the current filters, so the filter effect's first run sees no
    // change and does not repeat the initial load started by the loadRemote effect.
    val lastDatePreset = remember { mutableStateOf(datePreset.value) }
    val lastCustomBeginDate = remember { mutableStateOf(customBeginDate.value) }
    val lastCustomEndDate = remember { mutableStateOf(customEndDate.value) }
    val lastTypeName = remember { mutableStateOf(selectedTypeName.value) }
    val lastMemberId = remember { mutableStateOf(selectedMemberId.value) }

    CoreLaunchedEffect(
        datePreset.value,
        customBeginDate.value,
        customEndDate.value,
        selectedMemberId.value,
        selectedTypeName.value,
    ) {
        // Reload only when a filter differs from the one used for the last load.
        val filtersChanged = !(lastDatePreset.value == datePreset.value &&
            lastCustomBeginDate.value == customBeginDate.value &&
            lastCustomEndDate.value == customEndDate.value &&
            lastTypeName.value == selectedTypeName.value &&
            lastMemberId.value == selectedMemberId.value)
        // Snapshots are refreshed before the early return, so the next run compares against the
        // latest values whether or not this run reloads.
        lastDatePreset.value = datePreset.value
        lastCustomBeginDate.value = customBeginDate.value
        lastCustomEndDate.value = customEndDate.value
        lastTypeName.value = selectedTypeName.value
        lastMemberId.value = selectedMemberId.value
        if (!filtersChanged) {
            return@CoreLaunchedEffect
        }
        loadTransactionRecords(
            loadRemote,
            coroutineScope,
            transactionLoadJob,
            memberSearchHasNoMatch,
            loadRequestVersion,
            transactionRecords,
            errorText,
            contentReady,
            isLoading,
            selectedMemberId,
            selectedMemberName,
            context,
            transactionLoadFailedText,
            selectedType,
            dateRange,
        )
    }

    // This is null when no detail is open or the id is not in the current records.
    val detailRecord = remember(transactionRecords.value, detailRecordId.value) {
        transactionRecords.value.firstOrNull { it.id == detailRecordId.value }
    }

    CoreLaunchedEffect(detailRecordId.value) {
        val record = transactionRecords.value.firstOrNull { it.id == detailRecordId.value }
            ?: return@CoreLaunchedEffect
        // Let the detail panel render before loading its supplement.
        withFrameNanos { }
        val supplement = try {
            MemberTransactionDetailSupplementRepository.load(record)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return@CoreLaunchedEffect
        // The load suspends, so the user may have closed the panel or opened another record
        // meanwhile; a stale supplement is dropped.
        if (detailRecordId.value != record.id) {
            return@CoreLaunchedEffect
        }
        // Only the matching record is swapped; list order and the other records stay as they were.
        transactionRecords.value = transactionRecords.value.map {
            if (it.id == record.id) it.withDetailSupplement(supplement) else it
        }
    }

    val actionRecord = remember(transactionRecords.value, actionRecordId.value) {
        transactionRecords.value.firstOrNull { it.id == actionRecordId.value }
    }
    val confirmRecord = remember(transactionRecords.value, confirmRecordId.value) {
        transactionRecords.value.firstOrNull { it.id == confirmRecordId.value }
    }

    CorePortraitBox {
        MemberTransactionDetailContent(
            customBeginDate,
            customEndDate,
            datePreset,
            detailRecord,
            detailRecordId,
            actionRecord,
            actionRecordId,
            confirmRecordId,
            confirmRecord,
            displayRange,
            datePickerOpen,
            typeMenuExpanded,
            uiState,
            memberSearchKeyword,
            memberSearchHasNoMatch,
            selectedMemberName,
            selectedMemberId,
            coroutineScope,
            loadRemote,
            contentReady,
            isLoading,
            selectedType,
            dateRange,
            context,
            transactionLoadFailedText,
            memberSearchLoading,
            memberOptions,
            transactionLoadJob,
            loadRequestVersion,
            transactionRecords,
            errorText,
            memberPickerOpen,
            transactionTypeOptions,
            selectedTypeName,
            screenScrollState,
        )
    }
}
