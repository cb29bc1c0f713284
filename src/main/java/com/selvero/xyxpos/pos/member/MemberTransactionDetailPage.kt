/*
 * Lays out the member transaction page from state that the caller owns: a wrapping filter bar, the
 * record list, and four dialogs whose visibility follows the caller's id and flag states. The
 * preset, custom date and type controls only write those states. The member search button instead
 * runs updateMemberSearch in the given coroutine scope, handing it the load job, request version
 * and record states together with the current filters. Revoking takes two steps: actionRecordId
 * opens the reason dialog, continuing moves that id into confirmRecordId, and the confirm dialog
 * clears it.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDatePreset
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType
import com.selvero.xyxpos.pos.bean.member.MemberTransactionUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 会员交易明细整页：上方筛选栏（日期预设、会员搜索、交易类型），下方交易列表，以及明细、撤销
 * 充值与自定义日期弹窗。筛选条件写回调用方持有的状态，由页面的筛选效果重新加载记录；会员搜索
 * 在搜索按钮点击时执行。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MemberTransactionDetailContent(
    customBeginDate: MutableState<String>,
    customEndDate: MutableState<String>,
    datePreset: MutableState<MemberTransactionDatePreset>,
    detailRecord: MemberTransactionRecordUiState?,
    detailRecordId: MutableState<Long?>,
    actionRecord: MemberTransactionRecordUiState?,
    actionRecordId: MutableState<Long?>,
    confirmRecordId: MutableState<Long?>,
    confirmRecord: MemberTransactionRecordUiState?,
    displayRange: Pair<String, String>,
    datePickerOpen: MutableState<Boolean>,
    typeMenuExpanded: MutableState<Boolean>,
    uiState: MemberTransactionUiState,
    memberSearchKeyword: MutableState<String>,
    memberSearchHasNoMatch: MutableState<Boolean>,
    selectedMemberName: MutableState<String>,
    selectedMemberId: MutableState<Long?>,
    coroutineScope: CoroutineScope,
    loadRemote: Boolean,
    contentReady: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    selectedType: MemberTransactionType,
    dateRange: Pair<String, String>,
    context: Context,
    transactionLoadFailedText: String,
    memberSearchLoading: MutableState<Boolean>,
    memberOptions: MutableState<List<MemUserEntity>>,
    transactionLoadJob: MutableState<Job?>,
    loadRequestVersion: MutableIntState,
    transactionRecords: MutableState<List<MemberTransactionRecordUiState>>,
    errorText: MutableState<String?>,
    memberPickerOpen: MutableState<Boolean>,
    transactionTypeOptions: List<MemberTransactionType>,
    selectedTypeName: MutableState<String>,
    screenScrollState: ScrollState,
) {
    // In a portrait window each filter field takes full width, so FlowRow stacks the fields.
    // Otherwise the fields have fixed widths and wrap side by side.
    val portrait = isPortraitWindow()
    // Only the preset menu's open flag is local; the type and member menus use state the caller
    // holds.
    val presetMenuExpanded = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F4F5))) {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(24), vertical = sdp(20)),
            horizontalArrangement = Arrangement.spacedBy(sdp(16)),
            verticalArrangement = Arrangement.spacedBy(sdp(12)),
        ) {
            // Date preset field: the preset label with the covered date range.
            Box {
                // The subtitle shows displayRange, while the member search call further down
                // receives dateRange.
                MemberTransactionDropdownField(
                    text = stringResource(datePreset.value.labelResId),
                    subtitle = "${displayRange.first} - ${displayRange.second}",
                    modifier = if (portrait) Modifier.fillMaxWidth() else Modifier.width(sdp(420)),
                    onClick = { presetMenuExpanded.value = true },
                )
                CoreDropdownMenu(
                    expanded = presetMenuExpanded.value,
                    onDismissRequest = { presetMenuExpanded.value = false },
                    modifier = Modifier.width(sdp(420)),
                ) {
                    DatePresetMenuItems(presetMenuExpanded, datePreset, datePickerOpen)
                }
            }
            // Member search: the search button resolves the keyword into a member choice.
            Box(modifier = if (portrait) Modifier.fillMaxWidth() else Modifier.width(sdp(520))) {
                // The keyword changes with each keystroke, but no search runs until the search
                // button is clicked.
                MemberTransactionMemberSearchField(
                    value = memberSearchKeyword.value,
                    placeholder = uiState.searchPlaceholderResId?.let { stringResource(it) }
                        ?: uiState.searchPlaceholder,
                    onValueChange = { text -> memberSearchKeyword.value = text },
                    onClick = {
                        if (!memberSearchLoading.value) {
                            // A tap while a search is loading does nothing. The loading flag is
                            // raised inside the coroutine.
                            coroutineScope.launchIsolated {
                                memberSearchLoading.value = true
                                try {
                                    // Besides the keyword, option and picker states, the search
                                    // receives the load job, request version, record, error and
                                    // loading states and the current type and date range.
                                    updateMemberSearch(
                                        memberSearchKeyword, memberOptions, memberPickerOpen,
                                        memberSearchHasNoMatch, selectedMemberId, loadRemote, coroutineScope,
                                        transactionLoadJob, loadRequestVersion, transactionRecords, errorText,
                                        contentReady, isLoading, selectedMemberName, context,
                                        transactionLoadFailedText, selectedType, dateRange,
                                    )
                                } finally {
                                    // Runs even when the search throws or is cancelled, so the
                                    // button is never left locked.
                                    memberSearchLoading.value = false
                                }
                            }
                        }
                    },
                )
                // The menu opens only when the picker flag is set and there is at least one
                // option. An empty result keeps it closed even while the flag is true.
                CoreDropdownMenu(
                    expanded = memberPickerOpen.value && memberOptions.value.isNotEmpty(),
                    onDismissRequest = { memberPickerOpen.value = false },
                    modifier = Modifier.width(sdp(520)),
                ) {
                    // The keyword state is passed as selectedDisplay, and memberPickerOpen is
                    // passed twice, as menuExpanded and as pickerVisible.
                    MemberMenuItems(
                        members = memberOptions,
                        menuExpanded = memberPickerOpen,
                        selectedMemberId = selectedMemberId,
                        selectedName = selectedMemberName,
                        selectedDisplay = memberSearchKeyword,
                        pickerVisible = memberPickerOpen,
                    )
                }
            }
            // Transaction type field.
            Box {
                MemberTransactionDropdownField(
                    text = stringResource(selectedType.labelResId),
                    modifier = if (portrait) Modifier.fillMaxWidth() else Modifier.width(sdp(280f)),
                    onClick = { typeMenuExpanded.value = true },
                )
                // A choice stores only the enum name. The label above reads selectedType from the
                // caller, so it changes once the caller maps the stored name back to a type.
                MemberTransactionTypeDropdown(
                    expanded = typeMenuExpanded.value,
                    transactionTypes = transactionTypeOptions,
                    selectedType = selectedType,
                    modifier = Modifier.width(sdp(280f)),
                    onDismissRequest = { typeMenuExpanded.value = false },
                    onTypeSelected = { type ->
                        // The screen's filter effect reloads when the stored type name changes.
                        selectedTypeName.value = type.name
                        typeMenuExpanded.value = false
                    },
                )
            }
        }
        // weight(1f) lets the list take the height left below the filter bar, whose own height
        // grows as FlowRow wraps.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // This call goes to another overload of the same name, chosen by its named arguments.
            // It receives only the loaded, records, loading and hint states.
            MemberTransactionDetailContent(
                headerScrollState = screenScrollState,
                isLoadedState = contentReady,
                recordsState = transactionRecords,
                isFetchingState = isLoading,
                hintState = errorText,
            )
        }
    }

    // The dialog starts from the stored custom dates. Confirming writes both dates, switches the
    // preset to CUSTOM and closes the dialog; dismissing leaves the filter unchanged.
    if (datePickerOpen.value) {
        MemberTransactionDateRangePickerDialog(
            initialBeginDate = customBeginDate.value,
            initialEndDate = customEndDate.value,
            onDismiss = { datePickerOpen.value = false },
            onConfirm = { begin, end ->
                customBeginDate.value = begin
                customEndDate.value = end
                datePreset.value = MemberTransactionDatePreset.CUSTOM
                datePickerOpen.value = false
            },
        )
    }

    // The detail dialog follows the detailRecord the caller passes in. Dismissing only clears
    // detailRecordId.
    detailRecord?.let { record ->
        MemberTransactionDetailDialog(
            title = stringResource(R.string.pos_transaction_details),
            fields = record.detailFields,
            onDismiss = { detailRecordId.value = null },
        )
    }

    // Revoke: the reason dialog first, then a confirmation for the same record.
    actionRecord?.revokeDialog?.let { revokeUiState ->
        MemberTransactionRevokeDialog(
            uiState = revokeUiState,
            onDismiss = { actionRecordId.value = null },
            onContinueRefund = {
                confirmRecordId.value = actionRecordId.value
                actionRecordId.value = null
            },
        )
    }
    // Shown only while the confirm record carries revoke dialog data. The title arguments come
    // from the same revoke state as the texts, and either button closes the dialog by clearing
    // confirmRecordId.
    confirmRecord?.revokeDialog?.let { revokeUiState ->
        MemberTransactionRevokeConfirmDialog(
            title = revokeUiState.confirmTitle,
            message = revokeUiState.confirmMessage,
            confirmButtonText = revokeUiState.confirmButtonText,
            titleResId = revokeUiState.confirmTitleResId,
            messageResId = revokeUiState.confirmMessageResId,
            confirmButtonTextResId = revokeUiState.confirmButtonTextResId,
            titleFormatArgs = revokeUiState.confirmTitleArguments,
            onDismiss = { confirmRecordId.value = null },
            onConfirm = { confirmRecordId.value = null },
        )
    }
}
