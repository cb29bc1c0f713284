/*
 * Looks up a member by a scanned dynamic code and shows that one member as selected. The same
 * values go into the screen's Compose state and into MemberCenterScreenSession. A result is
 * applied only while requestSerial still equals memberSearchRequestSerial, so the reply of an
 * older search is dropped without a message.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestMemberScan(
    requestSerial: Int,
    memberListLoading: MutableState<Boolean>,
    dynamicCode: String,
    context: Context,
    memberSearchRequestSerial: MutableState<Int>,
    runtimeUiState: MutableState<MemberCenterUiState>,
    selectedMemberId: MutableState<Long>,
    selectedTabName: MutableState<String>,
    benefitsRuleExpanded: MutableState<Boolean>,
    memberListContentReady: MutableState<Boolean>,
    memberListEndReached: MutableState<Boolean>,
    currentKeyword: MutableState<String>,
    currentPage: MutableState<Int>
) {
    // The flag is set before the call and cleared only at the end. If a newer request has started
    // by then, its loading flag is left alone.
    memberListLoading.value = true
    // Cancellation is passed on instead of being reported as a lookup failure.
    val result = try {
        Result.success(MemberRemoteRepository.fetchMemberByDynamicCode(dynamicCode))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
    result
        .onSuccess { item ->
            if (requestSerial != memberSearchRequestSerial.value) return@onSuccess
            // A null result means no member matched the code. A toast is shown and the current
            // list stays as it was.
            if (item == null) {
                Toaster.show(context.getString(R.string.pos_member_not_found))
                return@onSuccess
            }
            // The mapping runs on Dispatchers.Default, and the writes below continue in the
            // caller's context.
            val detail = withContext(Dispatchers.Default) { item.toMemberCenterDetailUiState() }
            // Replaces the member list with only the scanned member. The lines below mark the list
            // as ended at page 1 with an empty keyword.
            runtimeUiState.value = runtimeUiState.value.copy(members = listOf(detail))
            selectedMemberId.value = detail.id
            selectedTabName.value = MemberCenterDetailTab.defaultVisibleTab.name
            benefitsRuleExpanded.value = false
            memberListContentReady.value = true
            memberListEndReached.value = true
            currentKeyword.value = ""
            currentPage.value = 1
            // Copies the same values into the session, so the session matches the screen state.
            MemberCenterScreenSession.uiState = runtimeUiState.value
            MemberCenterScreenSession.selectedMemberId = detail.id
            MemberCenterScreenSession.selectedTabName = selectedTabName.value
            MemberCenterScreenSession.benefitsRuleExpanded = false
            MemberCenterScreenSession.contentReady = true
            MemberCenterScreenSession.memberListEndReached = true
            MemberCenterScreenSession.currentKeyword = ""
            MemberCenterScreenSession.currentPage = 1
        }
        .onFailure { throwable ->
            if (requestSerial != memberSearchRequestSerial.value) return@onFailure
            // Logs only the length of the code, not the code itself.
            CoreLogger.e("mMember", "会员中心扫码查询失败 codeLength=${dynamicCode.length}", throwable)
            // Uses the failure's own text when requestFailureTextOrNull returns one. Otherwise it
            // uses the generic lookup-failed message.
            val message = requestFailureTextOrNull(throwable)?.resolve(context)
                ?: context.getString(R.string.pos_member_lookup_failed)
            Toaster.show(message)
        }
    if (requestSerial == memberSearchRequestSerial.value) {
        memberListLoading.value = false
    }
}
