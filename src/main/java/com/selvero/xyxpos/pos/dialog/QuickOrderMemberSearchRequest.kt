/*
 * Runs one member lookup for the quick-order dialog and writes the outcome into shared Compose
 * state. With autoLogin, the keyword is treated as a scanned code and resolved to at most one
 * member, who is selected if found and enabled. Otherwise a keyword search fills the results.
 */
package com.selvero.xyxpos.pos.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.selvero.xyxpos.pos.member.PosMemberSelectionRepository
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException

private class QuickOrderMemberSearchRequest(
    private val autoLogin: Boolean,
    private val normalizedKeyword: String,
    private val context: Context,
    private val loadingState: MutableState<Boolean>,
    private val membersState: MutableState<List<OpenDeskMemberUiState>>,
    private val showMemberResultsState: MutableState<Boolean>,
    private val keywordState: MutableState<String>,
    private val latestOnSelect: State<(OpenDeskMemberUiState) -> Unit>,
) {
    suspend operator fun invoke() {
        // Loading stays raised for the whole call and is lowered in finally on every exit.
        loadingState.value = true
        try {
            // Only autoLogin scans. listOfNotNull turns a missing scan into an empty list, so the
            // results panel still opens, just empty.
            val scannedMember = if (autoLogin) PosMemberSelectionRepository.scan(normalizedKeyword) else null
            val members = if (autoLogin) listOfNotNull(scannedMember) else PosMemberSelectionRepository.search(normalizedKeyword)
            // Members without an id are dropped because selection matching compares ids.
            val visibleMembers = members.filter { it.id != null }
            membersState.value = visibleMembers
            showMemberResultsState.value = true
            if (autoLogin) {
                if (scannedMember == null) {
                    Toaster.show(context.getString(R.string.pos_member_not_found))
                } else if (!scannedMember.enabled) {
                    Toaster.show(context.getString(R.string.pos_disabled))
                } else {
                    // Marks the scanned member selected before the keyword is cleared and the
                    // callback runs.
                    membersState.value = visibleMembers.map { member -> member.copy(selected = member.id == scannedMember.id) }
                    keywordState.value = ""
                    // Reading latestOnSelect here runs the newest callback, not one captured when
                    // the request was built.
                    latestOnSelect.value(scannedMember)
                    Toaster.show(context.getString(R.string.pos_member_signed_in))
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Toaster.show(
                error.requestFailureTextOrNull()?.resolve(context) ?: context.getString(R.string.pos_member_lookup_failed),
            )
        } finally {
            loadingState.value = false
        }
    }
}
