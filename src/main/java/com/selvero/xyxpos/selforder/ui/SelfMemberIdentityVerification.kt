/*
 * Checks the member's input with the server according to the mode: a code is checked against the
 * email, and a password against the member id.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState

internal suspend fun verifySelfMemberIdentity(
    state: SelfMemberVerificationUiState,
    failureMessage: String,
) {
    val success = when (state.mode) {
        "email_code" -> MemberRemoteRepository.verifyMemberEmailCode(
            email = state.memberEmail,
            code = state.inputText,
        )

        "password" -> MemberRemoteRepository.verifyMemberPassword(
            memberId = state.memberId,
            password = state.inputText,
        )

        else -> error(failureMessage)
    }
    requireSuccessfulMemberVerification(
        successful = success,
        failureMessage = failureMessage,
    )
}
