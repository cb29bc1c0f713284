/*
 * Runs a member search for the trimmed keyword and writes the outcome into Compose state holders
 * shared with the caller. A blank keyword clears the results and dropdown, then either requests
 * transaction records through loadTransactionRecords when no member is selected, or only clears
 * the current selection. Otherwise it tries an exact lookup, falls back to the first page of up to
 * 20 listed members, and lets resolveMemberTransactionSearchCandidates choose the candidates. The
 * number of candidates then picks one of three outcomes: a no-match state, automatic selection of
 * the single member, or an open dropdown.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun updateMemberSearch(
    memberSearchKeyword: MutableState<String>,
    memberSearchResults: MutableState<List<MemUserEntity>>,
    showMemberDropdown: MutableState<Boolean>,
    memberSearchHasNoMatch: MutableState<Boolean>,
    selectedMemberId: MutableState<Long?>,
    loadRemote: Boolean,
    coroutineScope: CoroutineScope,
    transactionLoadJob: MutableState<Job?>,
    loadRequestVersion: MutableIntState,
    transactionRecords: MutableState<List<MemberTransactionRecordUiState>>,
    errorText: MutableState<String?>,
    contentReady: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    selectedMemberName: MutableState<String>,
    context: Context,
    transactionLoadFailedText: String,
    selectedType: MemberTransactionType,
    dateRange: Pair<String, String>,
) {
    // The keyword is trimmed once and reused, so "  ann " and "ann" run the same search, and the
    // staleness check below compares trimmed values.
    val keyword = memberSearchKeyword.value.trim()
    if (keyword.isBlank()) {
        memberSearchResults.value = emptyList()
        showMemberDropdown.value = false
        memberSearchHasNoMatch.value = false
        // With a selection present, only its id and name are reset here. With no selection,
        // records are requested again for the null member id.
        if (selectedMemberId.value == null) {
            loadTransactionRecords(
                shouldLoad = loadRemote,
                scope = coroutineScope,
                loadJob = transactionLoadJob,
                isMemberMissing = memberSearchHasNoMatch,
                loadRequestVersion = loadRequestVersion,
                transactionRecords = transactionRecords,
                errorText = errorText,
                contentReady = contentReady,
                isLoading = isLoading,
                requestedMemberId = selectedMemberId,
                requestedMemberName = selectedMemberName,
                context = context,
                transactionLoadFailedText = transactionLoadFailedText,
                selectedType = selectedType,
                dateRange = dateRange,
            )
        } else {
            selectedMemberId.value = null
            selectedMemberName.value = ""
        }
        return
    }

    // Cancellation is rethrown; any other failure becomes a failed result.
    val searchResult = try {
        // A failed exact lookup counts as no exact match instead of failing the whole search, so
        // the listed search still runs.
        val exactMatch = try {
            MemberRemoteRepository.fetchMemberByKeyword(keyword)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // A found exact match skips the list request and passes an empty list along with it.
        val fuzzyResults = if (exactMatch != null) {
            emptyList()
        } else {
            MemberRemoteRepository.fetchMemberList(
                current = 1,
                size = 20,
                keyword = keyword,
            )
        }
        Result.success(
            resolveMemberTransactionSearchCandidates(
                keyword = keyword,
                preciseMember = exactMatch,
                listedMembers = fuzzyResults,
            )
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
    val results = searchResult.getOrNull()
    if (results != null) {
        // Ignore results for a keyword that has changed since the search started.
        if (memberSearchKeyword.value.trim() != keyword) {
            return
        }
        memberSearchResults.value = results
        // For example, a keyword that resolves to one member selects that member directly. Two or
        // more candidates leave the selection unchanged and show the dropdown.
        when (results.size) {
            0 -> {
                showMemberDropdown.value = false
                memberSearchHasNoMatch.value = true
                selectedMemberId.value = null
                selectedMemberName.value = ""
                // Invalidates any pending transaction load by moving the request version on and
                // cancelling and dropping the running job. The records are then shown empty,
                // finished and error-free.
                loadRequestVersion.intValue++
                transactionLoadJob.value?.cancel()
                transactionLoadJob.value = null
                transactionRecords.value = emptyList()
                errorText.value = null
                contentReady.value = true
                isLoading.value = false
            }

            1 -> {
                val member = results.single()
                // A null or blank member name falls back to the text the user typed.
                val resolvedName = member.name.orEmpty().ifBlank { memberSearchKeyword.value }
                memberSearchHasNoMatch.value = false
                selectedMemberId.value = member.id
                selectedMemberName.value = resolvedName
                // Writing the resolved name back into the keyword makes the field show the chosen
                // member, and later searches start from that name.
                memberSearchKeyword.value = resolvedName
                showMemberDropdown.value = false
            }

            else -> {
                memberSearchHasNoMatch.value = false
                showMemberDropdown.value = true
            }
        }
    } else {
        // A failed search clears only the results and the dropdown, and leaves the selection and
        // no-match flag untouched. Unlike success, it is applied without checking whether the
        // keyword has changed.
        memberSearchResults.value = emptyList()
        showMemberDropdown.value = false
    }
}
