/*
 * Runs one member lookup for the open-desk dialog and writes the outcome into the passed Compose
 * state. Auto-login scans the keyword for one member; if that member is found and enabled, it is
 * selected, shown on the customer display and announced by toast. Otherwise a keyword search fills
 * the list. Failures other than cancellation become a toast.
 */
package com.selvero.xyxpos.pos.dialog

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode
import com.selvero.xyxpos.pos.member.PosMemberSelectionRepository
import com.selvero.xyxpos.pos.member.publishToCustomerDisplay
import com.hjq.toast.Toaster

import java.util.concurrent.CancellationException

internal suspend fun requestMemberSearch(
    autoLogin: Boolean,
    keyword: String,
    context: Context,
    customerDisplayOwnerToken: Long,
    memberSearchLoading: MutableState<Boolean>,
    memberResults: MutableState<List<OpenDeskMemberUiState>>,
    memberResultsLoaded: MutableState<Boolean>,
    memberPanelModeOverride: MutableState<OpenDeskRightPanelMode?>,
    memberSearchKeyword: MutableState<String>,
    latestOnSelectMember: State<(OpenDeskMemberUiState) -> Unit>,
) {
    memberSearchLoading.value = true
    try {
        val scannedMember = if (autoLogin) {
            PosMemberSelectionRepository.scan(keyword)
        } else {
            null
        }
        // Auto-login lists at most the one scanned member, and a miss yields an empty list.
        val members = if (autoLogin) {
            listOfNotNull(scannedMember)
        } else {
            PosMemberSelectionRepository.search(keyword)
        }
        memberResults.value = members
        memberResultsLoaded.value = true
        // Results are published and the panel switched to the member list before the auto-login
        // checks, so a miss or a disabled member still shows the list.
        memberPanelModeOverride.value = OpenDeskRightPanelMode.MemberList

        if (autoLogin) {
            when {
                scannedMember == null -> {
                    Toaster.show(context.getString(R.string.pos_member_not_found))
                }
                !scannedMember.enabled -> {
                    Toaster.show(context.getString(R.string.pos_disabled))
                }
                else -> {
                    // Marks only the scanned member as selected by comparing ids, replacing the
                    // list just published.
                    val selectedMembers = members.map { member ->
                        member.copy(selected = member.id == scannedMember.id)
                    }
                    memberResults.value = selectedMembers
                    memberSearchKeyword.value = ""
                    latestOnSelectMember.value.invoke(scannedMember)
                    scannedMember.publishToCustomerDisplay(context, customerDisplayOwnerToken)
                    Toaster.show(context.getString(R.string.pos_member_signed_in))
                }
            }
        }
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a failure toast.
        throw throwable
    } catch (throwable: Throwable) {
        // Uses the request's own failure text when one resolves, else a generic lookup-failed
        // message.
        val message = throwable.requestFailureTextOrNull()?.resolve(context)
            ?: context.getString(R.string.pos_member_lookup_failed)
        Toaster.show(message)
    } finally {
        memberSearchLoading.value = false
    }
}
