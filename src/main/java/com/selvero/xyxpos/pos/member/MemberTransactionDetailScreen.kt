/*
 * Shows a member's balance transactions, filtered by a date preset or custom range, an optional
 * member and a transaction type. MemberTransactionDetailScreen holds every filter, record and
 * dialog value in remembered or saved Compose state and hands those holders to the content
 * composables, whose lambdas write new filter values. An effect keyed on the filters compares them
 * with the values used for the last load and, on a change, calls loadTransactionRecords. That
 * function cancels the previous job, bumps a request version and fetches one page remotely. It
 * then adds payment references and operator names from local lookups, maps the rows off the main
 * thread, and publishes only if no newer request has started. A second effect loads a detail
 * supplement for the record whose detail is open and merges it into the list. The rest of the file
 * holds the dropdown, search and menu building blocks and small state setters.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.State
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenuDefaults
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenuItem
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.text.TextStyle
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * The member search below passes its own literal page size of 20 to fetchMemberList, so changing
 * this value does not change that request.
 */
private const val MEMBER_LIST_PAGE_SIZE = 20

/**
 * The transaction type field and its dropdown are sized with a literal sdp(280f), so changing this
 * value does not resize them.
 */
private const val TRANSACTION_TYPE_FIELD_WIDTH_DP = 280f

/**
 * Screen entry point that owns all state. uiState supplies the starting date preset, the offered
 * types and the starting records. initialMemberId and initialMemberName preselect a member for the
 * first load. With loadRemote false, no request runs and uiState.records is shown as given, as the
 * preview does.
 */
@Composable
fun MemberTransactionDetailScreen(
    uiState: MemberTransactionUiState = MemberRuntimeData.emptyMemberTransactionUiState(),
    initialMemberId: Long? = null,
    initialMemberName: String = "",
    loadRemote: Boolean = true,
) {
    // Needed by loadTransactionRecords to resolve request failure texts, which it does outside
    // composition.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Resolved here because loadTransactionRecords runs in a coroutine, where stringResource
    // cannot be called.
    val transactionLoadFailedText = stringResource(R.string.pos_transaction_details_loading_failed)
    // Seeded from uiState only on first composition; later changes to uiState.datePreset do not
    // reset a preset the user picked, and the saved value survives recreation.
    val datePreset = rememberSaveable { mutableStateOf(uiState.datePreset) }
    // An empty string marks the custom begin date as unset; both custom dates are handed as they
    // are to computeDateRange and buildDisplayRange.
    val customBeginDate = rememberSaveable { mutableStateOf("") }
    val customEndDate = rememberSaveable { mutableStateOf("") }
    val datePickerOpen = rememberSaveable { mutableStateOf(false) }
    // Plain remember, not saveable, so the type menu comes back closed after the activity is
    // recreated.
    val typeMenuExpanded = remember { mutableStateOf(false) }
    // Starts with the initial member name so the search field shows which member the screen opened
    // for.
    val memberSearchKeyword = rememberSaveable { mutableStateOf(initialMemberName) }
    val memberOptions = remember { mutableStateOf(emptyList<MemUserEntity>()) }
    val memberSearchLoading = remember { mutableStateOf(false) }
    // A null id is sent as a null vipId in the balance request, and the member name is then
    // dropped from record mapping (see loadTransactionRecords).
    val selectedMemberId = rememberSaveable { mutableStateOf(initialMemberId) }
    val selectedMemberName = rememberSaveable { mutableStateOf(initialMemberName) }
    // While true, every load skips the request and shows an empty list with no error.
    val memberSearchHasNoMatch = rememberSaveable { mutableStateOf(false) }
    // The type is stored by enum name so it can be saved across recreation; selectedType below
    // turns it back into a MemberTransactionType.
    val selectedTypeName = rememberSaveable { mutableStateOf("ALL") }
    val memberPickerOpen = rememberSaveable { mutableStateOf(false) }
    // Copied from uiState only on first composition; from then on, loads and the supplement effect
    // replace this list.
    val transactionRecords = remember { mutableStateOf(uiState.records) }
    // Keyed on uiState.records and loadRemote, so a new state holder is created when either
    // changes. It starts true when no remote load runs or records are already present. Example:
    // loadRemote true with an empty list gives false, so the content shows the loading view.
    val contentReady = remember(uiState.records, loadRemote) {
        mutableStateOf(!loadRemote || uiState.records.isNotEmpty())
    }
    // Read from contentReady at creation, so it starts true only for a remote load with nothing to
    // show yet; it is rebuilt on the same keys as contentReady.
    val isLoading = remember(uiState.records, loadRemote) {
        mutableStateOf(loadRemote && !contentReady.value)
    }
    // Null means the last finished load succeeded; otherwise it holds the text shown as the empty
    // view's subtitle or in the error notice.
    val errorText = remember { mutableStateOf<String?>(null) }
    // Each load takes the next number. A result is published only if the counter still equals the
    // number its request took, so late answers from older requests are dropped.
    val loadRequestVersion = remember { mutableIntStateOf(0) }
    // Holds the running load so the next call to loadTransactionRecords can cancel it first.
    val transactionLoadJob = remember { mutableStateOf<Job?>(null) }
    // One scroll state handed down to the content, where the header and the rows can share it.
    val screenScrollState = rememberScrollState()
    // The open detail, the action menu and the confirmation are kept as record ids, not records,
    // so they survive recreation and always resolve against the current list below.
    val detailRecordId = rememberSaveable { mutableStateOf<Long?>(null) }
    val actionRecordId = rememberSaveable { mutableStateOf<Long?>(null) }
    val confirmRecordId = rememberSaveable { mutableStateOf<Long?>(null) }

    // Keeps only these six types from uiState, in uiState's order. Any other type offered by
    // uiState never appears in the type menu.
    val transactionTypeOptions = remember(uiState.transactionTypes) {
        uiState.transactionTypes.filter {
            it == MemberTransactionType.ALL || it == MemberTransactionType.RECHARGE ||
                it == MemberTransactionType.CONSUME || it == MemberTransactionType.REFUND ||
                it == MemberTransactionType.GIFT || it == MemberTransactionType.POINT
        }
    }
    // A stored name that is not among the options, for example "GIFT" when uiState offers no GIFT,
    // resolves to ALL. selectedTypeName itself keeps the stale name.
    val selectedType = remember(selectedTypeName.value, transactionTypeOptions) {
        transactionTypeOptions.firstOrNull { it.name == selectedTypeName.value } ?: MemberTransactionType.ALL
    }
    // Begin and end strings for the request; a blank end is sent as null by
    // loadTransactionRecords.
    val dateRange = remember(datePreset.value, customBeginDate.value, customEndDate.value) {
        MemberTransactionDatePreset.computeDateRange(datePreset.value, customBeginDate.value, customEndDate.value)
    }
    // Text for the date field, rebuilt on the same three keys as dateRange so the two never
    // disagree.
    val displayRange = remember(datePreset.value, customBeginDate.value, customEndDate.value) {
        MemberTransactionDatePreset.buildDisplayRange(datePreset.value, customBeginDate.value, customEndDate.value)
    }

    // Initial load, keyed only on loadRemote, so filter changes do not restart it; the filter
    // effect below handles them.
    CoreLaunchedEffect(loadRemote) {
        // Without remote loading the screen shows uiState.records at once and never enters the
        // loading state.
        if (!loadRemote) {
            transactionRecords.value = uiState.records
            contentReady.value = true
            isLoading.value = false
            return@CoreLaunchedEffect
        }
        // A given initial member overwrites whatever the saved states hold. The keyword is always
        // set to the initial name, even a blank one, while the selected name keeps its previous
        // value when the initial name is blank.
        if (initialMemberId != null) {
            selectedMemberId.value = initialMemberId
            if (initialMemberName.isNotBlank()) {
                selectedMemberName.value = initialMemberName
            }
            memberSearchKeyword.value = initialMemberName
        }
        // selectedType and dateRange are the values computed in the composition that launched this
        // effect.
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

    // These snapshots start equal to the current filters, so the filter effect's first run finds
    // no change and does not repeat the load started above.
    val lastDatePreset = remember { mutableStateOf(datePreset.value) }
    val lastCustomBeginDate = remember { mutableStateOf(customBeginDate.value) }
    val lastCustomEndDate = remember { mutableStateOf(customEndDate.value) }
    val lastTypeName = remember { mutableStateOf(selectedTypeName.value) }
    val lastMemberId = remember { mutableStateOf(selectedMemberId.value) }

    // Restarts whenever any of the five filter values changes; the comparison below decides
    // whether that restart really needs a request.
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
        // The snapshot is refreshed before the early return, so the next run compares against
        // these values whether or not this run loads.
        lastDatePreset.value = datePreset.value
        lastCustomBeginDate.value = customBeginDate.value
        lastCustomEndDate.value = customEndDate.value
        lastTypeName.value = selectedTypeName.value
        lastMemberId.value = selectedMemberId.value
        // Example: on first composition every pair is equal and the effect returns. After the user
        // picks GIFT, the stored "ALL" differs from "GIFT", so a load follows.
        if (!filtersChanged) {
            return@CoreLaunchedEffect
        }
        // selectedType and dateRange come from the same composition as the changed keys, so the
        // request uses the new filters. With loadRemote false this call returns at once.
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

    // Null when no detail is open or when a reload no longer contains that id.
    val detailRecord = remember(transactionRecords.value, detailRecordId.value) {
        transactionRecords.value.firstOrNull { it.id == detailRecordId.value }
    }

    // Keyed on the open detail id, so opening another record cancels a supplement load in progress
    // and starts one for the new record.
    CoreLaunchedEffect(detailRecordId.value) {
        // Does nothing when the detail is closed or the id is not in the current list.
        val record = transactionRecords.value.firstOrNull { it.id == detailRecordId.value }
            ?: return@CoreLaunchedEffect
        // Let the detail panel render before loading its supplement.
        withFrameNanos { }
        // Cancellation is rethrown so the effect stops as Compose expects. Any other failure gives
        // null, and the record stays without a supplement.
        val supplement = try {
            MemberTransactionDetailSupplementRepository.load(record)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return@CoreLaunchedEffect
        // The open detail may have changed while the supplement was loading, and a supplement for
        // an earlier record must not be merged.
        if (detailRecordId.value != record.id) {
            return@CoreLaunchedEffect
        }
        // Builds a new list in which only the matching record gets the supplement. The new list
        // triggers recomposition, and detailRecord, actionRecord and confirmRecord are recomputed
        // from it.
        transactionRecords.value = transactionRecords.value.map {
            if (it.id == record.id) it.withDetailSupplement(supplement) else it
        }
    }

    val actionRecord = remember(transactionRecords.value, actionRecordId.value) {
        transactionRecords.value.firstOrNull { it.id == actionRecordId.value }
    }
    // Resolved the same way as actionRecord, so a confirmation whose record vanished after a
    // reload resolves to null.
    val confirmRecord = remember(transactionRecords.value, confirmRecordId.value) {
        transactionRecords.value.firstOrNull { it.id == confirmRecordId.value }
    }

    // All state holders are passed down, so the content and its lambdas read and write the same
    // values this function observes.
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
    requestedMemberName: MutableState<String>,
    context: Context,
    transactionLoadFailedText: String,
    selectedType: MemberTransactionType,
    dateRange: Pair<String, String>
) {
    // With loading off, nothing changes, not even the running job.
    if (!shouldLoad) return
    // The previous request is cancelled before either branch, so no earlier load can publish after
    // this call decides what to show.
    loadJob.value?.cancel()
    loadJob.value = null
    // When the member search found no match, the list is emptied without an error and without a
    // request. The version is still bumped, so any older result that gets through is dropped.
    if (isMemberMissing.value) {
        loadRequestVersion.intValue += 1
        transactionRecords.value = emptyList()
        errorText.value = null
        contentReady.value = true
        isLoading.value = false
        return
    }
    // This request's number; the publish step compares it with the counter again.
    val requestVersion = loadRequestVersion.intValue + 1
    loadRequestVersion.intValue = requestVersion
    // Member id and name are read once here, so edits made while the request runs do not mix into
    // it.
    val memberId = requestedMemberId.value
    // The name is used only when an id is set. Example: id null with name "Ann" gives "".
    val memberName = memberId?.let { requestedMemberName.value }.orEmpty()
    // The whole request runs in a coroutine started from scope, and its handle is kept so the next
    // load can cancel it.
    loadJob.value = scope.launchIsolated {
        // Set inside the job, so it turns on only when the request actually starts.
        isLoading.value = true
        errorText.value = null
        try {
            // Examples: CONSUME sends type null and action "OUT"; RECHARGE sends type "RECHARGE"
            // and action null; ALL sends both as null.
            val remoteType = selectedType.toBalanceRemoteType()
            val changeType = if (selectedType == MemberTransactionType.CONSUME) "OUT" else null
            // Blank dates are sent as null rather than as empty strings.
            val startDate = dateRange.first.takeIf(String::isNotBlank)
            val endDate = dateRange.second.takeIf(String::isNotBlank)
            // Always fetches the first page with a fixed size of 50; no paging happens here.
            val pageData = MemberRemoteRepository.fetchMemberBalanceList(
                current = 1,
                size = 50,
                vipId = memberId,
                type = remoteType,
                beginDate = startDate,
                endDate = endDate,
                action = changeType
            )
            // A failed payment reference lookup is not fatal: the records are still shown with an
            // empty map. Cancellation is rethrown so a superseded load stops.
            val paymentReferences = try {
                MemberTransactionLocalRepository.resolvePaymentReferences(pageData)
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                emptyMap()
            }
            // Operator names follow the same rule: a failure yields an empty map, and cancellation
            // still propagates.
            val operatorNames = try {
                MemberRechargeLocalRepository.resolveTransactionOperatorNames(pageData)
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                emptyMap()
            }
            // The mapping runs on the Default dispatcher, keeping the list work off the main
            // thread.
            val mappedRecords = withContext(Dispatchers.Default) {
                loadMemberTransactionRecordUiStates(
                    remoteRecords = pageData,
                    requestedMemberName = memberName,
                    paymentReferences = paymentReferences,
                    operatorNamesByRecordId = operatorNames
                )
            }
            // Both outcomes are wrapped in Result so the single publish step below handles success
            // and failure alike.
            Result.success(mappedRecords)
        } catch (error: Throwable) {
            // A cancelled request rethrows, so it never reaches the publish step and leaves the
            // state to the request that replaced it.
            if (error is CancellationException) {
                throw error
            }
            Result.failure(error)
        }.also { result ->
            if (requestVersion != loadRequestVersion.intValue) return@launchIsolated
            // The version check just above ends the job when a newer load has started. Example:
            // load A takes 3, a filter change starts load B with 4, and A finishing later sees 3
            // != 4 and publishes nothing.
            result.onSuccess { records ->
                transactionRecords.value = records
            }.onFailure { error ->
                errorText.value = error.requestFailureTextOrNull()?.resolve(context)
                    ?: transactionLoadFailedText
                // On failure the previous records stay on screen. The empty view that would show
                // errorText is then hidden, so the error is raised as a prominent notice instead.
                if (transactionRecords.value.isNotEmpty()) {
                    CoreProminentNoticeManager.showError(
                        message = errorText.value ?: transactionLoadFailedText
                    )
                }
            }
            // Reached after both success and failure, but never for a stale or cancelled request,
            // which leaves these flags to the newer load.
            contentReady.value = true
            isLoading.value = false
        }
    }
}

// Flow-row content of the screen: the first dropdown field with its menu, the member
// search field with its result menu, and the transaction-type dropdown.
@Composable
private fun RowScope.MemberTransactionFlowRowContent(
    searchTypeField: Pair<String, String>,
    searchTypeMenuExpanded: MutableState<Boolean>,
    selectedType: MutableState<MemberTransactionType>,
    selectableTypes: MutableState<List<MemberTransactionType>>,
    state: MemberTransactionUiState,
    memberSearchText: MutableState<String>,
    searchActive: MutableState<Boolean>,
    lastSearchText: MutableState<String>,
    selectedMember: MutableState<MemUserEntity?>,
    scope: CoroutineScope,
    loadEnabled: Boolean,
    isRefreshing: MutableState<Boolean>,
    loadError: MutableState<String?>,
    transactionType: MemberTransactionType,
    recordFilter: Pair<String, String>,
    context: Context,
    localeLanguageTag: String,
    searchExpanded: MutableState<Boolean>,
    searchResults: MutableState<List<MemUserEntity>>,
    transactionRecords: MutableState<List<MemberTransactionRecordUiState>>,
    currentPage: MutableIntState,
    hasMoreRecords: MutableState<Boolean>,
    isLoadingRecords: MutableState<Boolean>,
    typeMenuExpanded: MutableState<Boolean>,
    transactionTypes: List<MemberTransactionType>,
    selectedTypeName: MutableState<String>,
    transactionLoadJob: MutableState<Job?>,
    loadRequestVersion: MutableIntState,
    memberSearchHasNoMatch: MutableState<Boolean>,
    contentReady: MutableState<Boolean>,
    selectedMemberId: MutableState<Long?>,
    selectedMemberName: MutableState<String>,
    transactionLoadFailedText: String,
) {
                        // The first field shows the chosen type's label, the field text and a
                        // subtitle. It fills the width in a portrait window and is 420 scaled
                        // units wide otherwise.
                        Box(propagateMinConstraints = false) {
                            MemberTransactionDropdownField(
                                text = searchTypeField.first,
                                label = stringResource(selectedType.value.labelResId),
                                subtitle = searchTypeField.second,
                                modifier = if (isPortraitWindow()) Modifier.fillMaxWidth() else Modifier.width(sdp(420)),
                                onClick = remember(searchTypeMenuExpanded) {
                                    { searchTypeMenuExpanded.value = true }
                                }
                            )
                            // The menu is always 420 scaled units wide, even when the field above
                            // it fills the width in portrait.
                            CoreDropdownMenu(
                                searchTypeMenuExpanded.value,
                                remember(searchTypeMenuExpanded) {
                                    { searchTypeMenuExpanded.value = false }
                                },
                                Modifier.width(sdp(420))
                            ) {
                                // The current choice is disabled. Picking another one only writes
                                // selectedType and closes the menu; no load is started here.
                                selectableTypes.value.forEach { selector ->
                                    DropdownMenuItem(
                                        enabled = selector != selectedType.value,
                                        text = {
                                            Text(
                                                stringResource(selector.labelResId),
                                                maxLines = 1, overflow = TextOverflow.Ellipsis
                                            )
                                        },
                                        onClick = {
                                            selectedType.value = selector
                                            searchTypeMenuExpanded.value = false
                                        }
                                    )
                                }
                            }
                        }
                        // The weight gives the search field all width left over by the two
                        // dropdown fields.
                        Box(
                            modifier = Modifier.weight(1f), propagateMinConstraints = false
                        ) {
                            // A placeholder resource id wins over the plain placeholder text in
                            // the state.
                            MemberTransactionMemberSearchField(
                                value = memberSearchText.value,
                                placeholder = state.searchPlaceholderResId?.let { stringResource(it) }
                                    ?: state.searchPlaceholder,
                                onValueChange = remember(memberSearchText, searchActive, lastSearchText, selectedMember) {
                                    { text: String ->
                                        memberSearchText.value = text
                                        // Each edit marks the search as no longer confirmed and
                                        // closes the results menu, so results reappear only after
                                        // the search button is tapped again.
                                        searchActive.value = false
                                        // Editing away from the text a member was chosen for drops that member.
                                        if (text != lastSearchText.value) {
                                            selectedMember.value = null
                                            // Clearing the remembered text makes every later edit
                                            // differ from it. Example: after a member is chosen,
                                            // typing one character drops the member, and retyping
                                            // the same mobile number does not bring it back.
                                            lastSearchText.value = ""
                                        }
                                        searchExpanded.value = false
                                    }
                                },
                                onClick = remember(
                                    scope,
                                    memberSearchText,
                                    searchActive,
                                    selectedMember,
                                    loadEnabled,
                                    isRefreshing,
                                    loadError,
                                    lastSearchText,
                                    transactionType,
                                    recordFilter,
                                    context,
                                    localeLanguageTag
                                ) {
                                    {
                                        // The remember keys include transactionType, recordFilter
                                        // and the locale tag. The lambda is rebuilt when any of
                                        // them changes, so a search always uses the current type
                                        // and filter.
                                        // Looks the keyword up remotely; results open the
                                        // dropdown, and a blank keyword clears it.
                                        scope.launchIsolated {
                                            // The keyword is read when the button is tapped, not
                                            // when the lambda was built. A blank keyword clears
                                            // the results without a request.
                                            val keyword = memberSearchText.value.trim()
                                            searchResults.value = if (keyword.isBlank()) {
                                                emptyList()
                                            } else {
                                                // First page of 20 members matching the keyword.
                                                MemberRemoteRepository.fetchMemberList(1, 20, keyword)
                                            }
                                            // The menu opens only when something was found, so an
                                            // empty result leaves it closed.
                                            searchExpanded.value = searchResults.value.isNotEmpty()
                                        }
                                    }
                                },
                            )

                            // Both the flag and a non-empty list are required, so a stale open
                            // flag never shows an empty menu.
                            CoreDropdownMenu(
                                searchExpanded.value && searchResults.value.isNotEmpty(),
                                remember {
                                    { searchExpanded.value = false }
                                },
                                Modifier
                                    .fillMaxWidth(0.65f)
                                    .padding(top = sdp(64))
                            ) {
                                val items = searchResults.value
                                if (items.isNotEmpty()) {
                                    // A divider goes before every item but the first, so dividers
                                    // separate items without a leading line.
                                    items.forEachIndexed { itemIndex, member ->
                                        if (itemIndex > 0) {
                                            HorizontalDivider()
                                        }
                                        // Choosing a member stores it and writes its mobile number
                                        // into both the field and lastSearchText. The equal texts
                                        // keep onValueChange from dropping the member on the next
                                        // identical value.
                                        DropdownMenuItem(
                                            text = {
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    Text(
                                                        text = member.name.orEmpty(),
                                                        color = MaterialTheme.colorScheme.onSurface,
                                                        maxLines = 1,
                                                        overflow = TextOverflow.Ellipsis,
                                                        modifier = Modifier.weight(1f)
                                                    )
                                                    Text(
                                                        text = member.mobile.orEmpty(),
                                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                        maxLines = 1
                                                    )
                                                }
                                            },
                                            onClick = {
                                                selectedMember.value = member
                                                memberSearchText.value = member.mobile.orEmpty()
                                                lastSearchText.value = member.mobile.orEmpty()
                                                searchActive.value = true
                                                searchExpanded.value = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // Shows the current type's label. Like the first field, it fills the width
                        // in portrait and is 280 scaled units wide otherwise.
                        Box(propagateMinConstraints = false) {
                            MemberTransactionDropdownField(
                                text = stringResource(transactionType.labelResId),
                                modifier = if (isPortraitWindow()) Modifier.fillMaxWidth() else Modifier.width(sdp(280f)),
                                onClick = remember(typeMenuExpanded) {
                                    { typeMenuExpanded.value = true }
                                },
                            )

                            // The dropdown shows the filtered type options and marks
                            // transactionType as selected.
                            MemberTransactionTypeDropdown(
                                expanded = typeMenuExpanded.value,
                                transactionTypes = transactionTypes,
                                selectedType = transactionType,
                                modifier = Modifier.width(sdp(280f)),
                                onDismissRequest = remember(typeMenuExpanded) {
                                    { typeMenuExpanded.value = false }
                                },
                                onTypeSelected = remember(
                                    selectedTypeName,
                                    loadEnabled,
                                    searchActive,
                                    isRefreshing,
                                    loadError,
                                    selectedMember,
                                    lastSearchText,
                                    scope,
                                    transactionType,
                                    recordFilter,
                                    context,
                                    localeLanguageTag,
                                    typeMenuExpanded
                                ) {
                                    { type: MemberTransactionType ->
                                        // Picking the current type again reloads; a new type is stored by name.
                                        if (selectedTypeName.value == type.name) {
                                            // Picking the type that is already stored leaves
                                            // selectedTypeName unchanged, so the screen's filter
                                            // effect would not fire; the reload is therefore
                                            // started directly with the current type and date
                                            // range.
                                            loadTransactionRecords(
                                                shouldLoad = loadEnabled,
                                                scope = scope,
                                                loadJob = transactionLoadJob,
                                                isMemberMissing = memberSearchHasNoMatch,
                                                loadRequestVersion = loadRequestVersion,
                                                transactionRecords = transactionRecords,
                                                errorText = loadError,
                                                contentReady = contentReady,
                                                isLoading = isLoadingRecords,
                                                requestedMemberId = selectedMemberId,
                                                requestedMemberName = selectedMemberName,
                                                context = context,
                                                transactionLoadFailedText = transactionLoadFailedText,
                                                selectedType = transactionType,
                                                dateRange = recordFilter,
                                            )
                                        } else {
                                            // Changing the stored name lets the screen's filter
                                            // effect see a new type and start the load itself.
                                            selectedTypeName.value = type.name
                                        }
                                        // The menu closes after either branch.
                                        typeMenuExpanded.value = false
                                    }
                                }
                            )
                        }
}

/**
 * One item per MemberTransactionDatePreset entry, in enum order; the item equal to the stored
 * preset is marked selected. CUSTOM only makes the custom range visible and leaves the stored
 * preset as it is; any other entry is stored at once. Each tap closes the menu first.
 */
@Composable
internal fun ColumnScope.DatePresetMenuItems(
    menuExpanded: MutableState<Boolean>,
    selectedPreset: MutableState<MemberTransactionDatePreset>,
    showCustomRange: MutableState<Boolean>,
) {
    MemberTransactionDatePreset.entries.forEach { preset ->
        val selected = preset == readPreset(selectedPreset)
        val onClick = remember(menuExpanded, preset, selectedPreset) {
            {
                setPresetMenuExpanded(menuExpanded, false)
                if (preset == MemberTransactionDatePreset.CUSTOM) {
                    setCustomRangeVisible(showCustomRange, true)
                } else {
                    setPreset(selectedPreset, preset)
                }
            }
        }
        CoreDropdownMenuItem(
            text = {
                Text(
                    text = stringResource(preset.labelResId),
                    fontSize = ssp(20),
                    lineHeight = ssp(28),
                )
            },
            onClick = onClick,
            selected = selected,
        )
    }
}

/**
 * Starts memberTransactionSearch in a new coroutine from scope and passes every state holder and
 * filter value through unchanged; scope itself is passed on as well.
 */
private fun launchFilter(
    scope: CoroutineScope,
    keywordState: MutableState<String>,
    startDateState: MutableState<String?>,
    endDateState: MutableState<String?>,
    memberIdState: MutableState<Long?>,
    pageState: MutableState<Boolean>,
    reset: Boolean,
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
    scope.launchIsolated {
        memberTransactionSearch(
            keywordState = keywordState,
            startDateState = startDateState,
            endDateState = endDateState,
            memberIdState = memberIdState,
            pageState = pageState,
            reset = reset,
            scope = scope,
            loadingState = loadingState,
            pageIndexState = pageIndexState,
            resultsState = resultsState,
            totalState = totalState,
            errorState = errorState,
            selectedState = selectedState,
            filterState = filterState,
            context = context,
            keyword = keyword,
            transactionType = transactionType,
            dateRange = dateRange,
        )
    }
}

/**
 * One item per member in the list, in list order. A null or blank name shows the unnamed member
 * label. Tapping an item closes the menu, stores the member's id and writes the shown name into
 * both selectedName and selectedDisplay, then hides the picker.
 */
@Composable
internal fun ColumnScope.MemberMenuItems(
    members: MutableState<List<MemUserEntity>>,
    menuExpanded: MutableState<Boolean>,
    selectedMemberId: MutableState<Long?>,
    selectedName: MutableState<String>,
    selectedDisplay: MutableState<String>,
    pickerVisible: MutableState<Boolean>,
) {
    // Read during composition, so a new member list recomposes the items.
    readMembers(members).forEach { entity ->
        val unnamedLabel = stringResource(R.string.pos_unnamed_member)
        // The unnamed label is also what gets stored as the selected name, so a nameless member is
        // saved under that label.
        val displayName = entity.name
            ?.takeIf { name -> name.isNotBlank() }
            ?: unnamedLabel
        val mobile = entity.mobile.orEmpty()
        val userNo = entity.userNo.orEmpty()
        val id = entity.id
        // A null selected id highlights no item.
        val selected = readSelectedMemberId(selectedMemberId).let { current ->
            current != null && id == current
        }
        // Rebuilt when any of these holders or the entity changes, so a tap always writes to the
        // current holders.
        val onClick = remember(
            menuExpanded,
            selectedMemberId,
            entity,
            selectedName,
            displayName,
            selectedDisplay,
        ) {
            {
                setMemberMenuExpanded(menuExpanded, false)
                setSelectedMemberId(selectedMemberId, entity.id)
                setSelectedName(selectedName, displayName)
                setSelectedDisplay(selectedDisplay, displayName)
                setMemberDialogVisible(pickerVisible, false)
            }
        }
        CoreDropdownMenuItem(
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = displayName,
                        color = CoreDropdownMenuDefaults.textColor(
                            readSelectedMemberId(selectedMemberId).let { current ->
                                current != null && entity.id == current
                            },
                        ),
                        fontSize = ssp(18),
                        fontWeight = FontWeight.Medium,
                        lineHeight = ssp(26),
                    )
                    // Joins only the non-blank parts with two spaces. Example: a blank mobile
                    // number and user number "A1" give "A1"; when both are blank the line is
                    // empty.
                    Text(
                        text = listOfNotNull(
                            mobile.takeIf { it.isNotBlank() },
                            userNo.takeIf { it.isNotBlank() },
                        ).joinToString(separator = "  "),
                        color = Color(0xFF6B7280),
                        fontSize = sspAtLeast(14, 8f),
                        lineHeight = ssp(20),
                    )
                }
            },
            onClick = onClick,
            selected = selected,
        )
    }
}

/**
 * A header row, then exactly one body: the loading view before the first load finishes, the empty
 * view when there are no records, or the record list. Every row gets the same scroll state as the
 * header.
 */
@Composable
internal fun MemberTransactionDetailContent(
    headerScrollState: ScrollState,
    isLoadedState: MutableState<Boolean>,
    recordsState: MutableState<List<MemberTransactionRecordUiState>>,
    isFetchingState: MutableState<Boolean>,
    hintState: MutableState<String?>
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MemberTransactionHeaderRow(scrollState = headerScrollState)
        when {
            // Until the first load has finished, only the loading view is shown.
            !isLoadedState.value -> CoreContentLoadingView(
                modifier = Modifier.fillMaxWidth().weight(1f),
                backgroundColor = Color.White
            )
            // An empty list during a reload shows the loading title rather than "no matching
            // records". The subtitle carries the last error text, or nothing.
            recordsState.value.isEmpty() -> CoreEmptyView(
                modifier = Modifier.fillMaxWidth().weight(1f),
                title = if (isFetchingState.value) {
                    stringResource(id = R.string.pos_transaction_details_loading)
                } else {
                    stringResource(id = R.string.pos_no_matching_records)
                },
                subtitle = hintState.value ?: ""
            )
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by record id. Ids must be unique within the list, because Compose
                // lazy lists reject duplicate keys.
                items(
                    items = recordsState.value,
                    key = { item -> item.id }
                ) { record ->
                    MemberTransactionTableRow(record = record, scrollState = headerScrollState)
                }
            }
        }
    }
}

/**
 * Only these four types have a remote type. ALL, CONSUME and any other type map to null; CONSUME
 * is sent through the action parameter in loadTransactionRecords instead.
 */
private fun MemberTransactionType.toBalanceRemoteType(): String? = when (this) {
    MemberTransactionType.RECHARGE -> "RECHARGE"
    MemberTransactionType.REFUND -> "REFUND"
    MemberTransactionType.GIFT -> "GIFT"
    MemberTransactionType.POINT -> "POINT"
    else -> null
}

/**
 * A clickable field of fixed scaled height with a rounded white bordered box. An optional label
 * comes before the text, the text takes the remaining width and is cut with an ellipsis, an
 * optional subtitle follows after " - ", and a down arrow ends the row. A null label or subtitle
 * is simply left out.
 */
@Composable
internal fun MemberTransactionDropdownField(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    subtitle: String? = null
) {
    Row(
        modifier = modifier
            .height(sdp(64))
            .background(Color.White, RoundedCornerShape(sdp(10)))
            .border(sdp(1), Color(0xFFDEDEDE), RoundedCornerShape(sdp(10)))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (label != null) {
            Text(text = label, color = Color(0xFF0A0A0A), fontSize = ssp(20))
            Spacer(modifier = Modifier.width(sdp(8)))
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = Color(0xFF0A0A0A),
            fontSize = ssp(20),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (subtitle != null) {
            Text(text = " - ", color = Color(0xFF0A0A0A), fontSize = ssp(20))
            Text(text = subtitle, color = Color(0xFF0A0A0A), fontSize = ssp(20))
        }
        Spacer(modifier = Modifier.width(sdp(12)))
        Icon(
            imageVector = Icons.Outlined.KeyboardArrowDown,
            contentDescription = null,
            tint = Color(0xFF6B7280),
            modifier = Modifier.size(sdp(24))
        )
    }
}

// Search field of the member transaction screen: a text input with a placeholder
// on the left and a tappable search button on the right.
@Composable
internal fun MemberTransactionMemberSearchField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    onClick: () -> Unit
) {
    // Built on each composition and used for the typed text; the placeholder sets its own size and
    // a half-transparent color.
    val textStyle = TextStyle(
        color = MemberCenterStyle.bodyTextColor,
        fontSize = ssp(18),
    )
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the left corners are rounded here and only the right corners on the button
            // below, so the two join into one control.
            CoreManagedBasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = textStyle,
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(sdp(64))
                            .background(
                                color = Color.White,
                                shape = RoundedCornerShape(
                                    topStart = sdp(10),
                                    bottomStart = sdp(10)
                                )
                            )
                            .border(
                                width = sdp(1),
                                color = Color(0xFFDEDEDE),
                                shape = RoundedCornerShape(topStart = sdp(10), bottomStart = sdp(10))
                            )
                            .padding(horizontal = sdp(20)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The placeholder sits under the inner text field in the same box and
                            // shows only while the value is blank.
                            if (value.isBlank()) {
                                Text(
                                    text = placeholder,
                                    fontSize = ssp(18),
                                    color = Color(0x800A0A0A)
                                )
                            }
                            innerTextField()
                        }
                    }
                }

            )
        }
        // The button is the only place that calls onClick; typing alone never starts a search.
        Box(
            modifier = Modifier
                .size(
                    width = sdp(86),
                    height = sdp(64)
                )
                .background(
                    color = MemberCenterStyle.brandOrange,
                    shape = RoundedCornerShape(topEnd = sdp(10), bottomEnd = sdp(10))
                )
                .border(
                    width = sdp(1),
                    color = MemberCenterStyle.brandOrange,
                    shape = RoundedCornerShape(topEnd = sdp(10), bottomEnd = sdp(10))
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(sdp(24)),
                tint = Color.White
            )
        }
    }
}

// Preview wrapper and small state setters that the screen's lambdas call to update their values.

@Preview
@Composable
private fun MemberTransactionDetailScreenPreview() {
    // No remote load runs, so only the values passed here are shown.
    OrderSystemTheme {
        // One sample consumption record; its negative amount is a balance deduction.
        MemberTransactionDetailScreen(
            MemberTransactionUiState(
                breadcrumbText = "示例门店",
                pageTitle = "交易明细",
                datePreset = com.selvero.xyxpos.pos.bean.member.MemberTransactionDatePreset.TODAY,
                searchPlaceholder = "会员(会员名)",
                transactionTypes = listOf(
                    MemberTransactionType.ALL,
                    MemberTransactionType.CONSUME,
                    MemberTransactionType.RECHARGE,
                ),
                records = listOf(
                    MemberTransactionRecordUiState(
                        id = 1L,
                        transactionTime = "2026-05-12 22:21:56",
                        transactionType = MemberTransactionType.CONSUME,
                        memberName = "会员_32830",
                        phone = "13800000000",
                        memberCode = "0300590960183936932830",
                        payMethod = "开单",
                        topUpBalanceChangeAmount = "-164.40",
                        actions = emptyList(),
                        detailFields = emptyList()
                    )
                )
            ),
            loadRemote = false
        )
    }
}

/**
 * Writes the preset into the state holder, so every composable that reads it recomposes.
 */
private fun setDatePreset(
    state: MutableState<MemberTransactionDatePreset>,
    value: MemberTransactionDatePreset
) {
    state.value = value
}

/**
 * Writes the string into the holder; the numbered setText variants below do the same.
 */
private fun setText(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText2(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

/**
 * Stores or clears the job handle without cancelling the job it replaces.
 */
private fun setJob(
    state: MutableState<Job?>,
    value: Job?
) {
    state.value = value
}

/**
 * Replaces the whole list; readers recompose because a new value is set.
 */
private fun setRecords(
    state: MutableState<List<MemberTransactionRecordUiState>>,
    value: List<MemberTransactionRecordUiState>
) {
    state.value = value
}

/**
 * Writes a nullable id; null clears the selection the holder represents.
 */
private fun setLongValue(
    state: MutableState<Long?>,
    value: Long?
) {
    state.value = value
}

private fun setLongValue2(
    state: MutableState<Long?>,
    value: Long?
) {
    state.value = value
}

private fun setLongValue3(
    state: MutableState<Long?>,
    value: Long?
) {
    state.value = value
}

private fun setDatePreset2(
    state: MutableState<MemberTransactionDatePreset>,
    value: MemberTransactionDatePreset
) {
    state.value = value
}

/**
 * Writes through intValue, which stores the Int without boxing.
 */
private fun setIntValue(
    state: MutableIntState,
    value: Int
) {
    state.intValue = value
}

private fun setLongValue4(
    state: MutableState<Long?>,
    value: Long?
) {
    state.value = value
}

private fun setLongValue5(
    state: MutableState<Long?>,
    value: Long?
) {
    state.value = value
}

private fun setText3(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText4(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText5(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText6(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

/**
 * Replaces the member list, for example the options shown by MemberMenuItems.
 */
private fun setMemUsers(
    state: MutableState<List<MemUserEntity>>,
    value: List<MemUserEntity>
) {
    state.value = value
}

private fun setText7(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText8(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText9(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

/**
 * Returns state.value. Called during composition, it subscribes the caller to later changes of
 * that state.
 */
private fun <T> readMembers(state: State<T>): T = state.value

/**
 * Same read as readMembers; DatePresetMenuItems uses it to compare each entry with the stored
 * preset.
 */
private fun <T> readPreset(state: State<T>): T = state.value

/**
 * Generic write used by DatePresetMenuItems to show the custom date range.
 */
private fun <T> setCustomRangeVisible(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Generic write used by MemberMenuItems to hide the member picker after a choice.
 */
private fun <T> setMemberDialogVisible(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Generic write used by MemberMenuItems to close the member menu.
 */
private fun <T> setMemberMenuExpanded(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Generic write used by DatePresetMenuItems to store a non-custom preset.
 */
private fun <T> setPreset(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Generic write used by DatePresetMenuItems to close the preset menu before acting on the choice.
 */
private fun <T> setPresetMenuExpanded(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Generic write for the shown member text, set by MemberMenuItems to the same name as
 * selectedName.
 */
private fun <T> setSelectedDisplay(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Generic write for the stored member name, which becomes the unnamed label when the member has no
 * name.
 */
private fun <T> setSelectedName(state: MutableState<T>, value: T) {
    state.value = value
}
