/*
 * Immutable state for verifying a member by password or emailed code; mode holds one of the
 * companion constants, and derived flags gate sending and verifying.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfMemberVerificationUiState(
    val memberId: Long,
    val memberName: String,
    val memberEmail: String = "",
    val mode: String = MODE_PASSWORD,
    val inputText: String = "",
    val countdownSeconds: Int = 0,
    val sendingCode: Boolean = false,
    val verifying: Boolean = false,
    val errorMessage: String? = null,
) {
    val hasEmail: Boolean
        get() = memberEmail.isNotBlank()

    /**
     * Needs an email and no running countdown: countdownSeconds 0 allows sending, 5 blocks it.
     */
    val canSendCode: Boolean
        get() = hasEmail && countdownSeconds <= 0 && !sendingCode && !verifying

    val canVerify: Boolean
        get() = inputText.isNotBlank() && !sendingCode && !verifying

    companion object {
        const val MODE_PASSWORD = "password"
        const val MODE_EMAIL_CODE = "email_code"
    }
}
