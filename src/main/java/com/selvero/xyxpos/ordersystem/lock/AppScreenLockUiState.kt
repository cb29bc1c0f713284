/*
 * Immutable lock-screen state whose defaults describe a LOADING screen with no user, an empty
 * password and Idle verification.
 */
package com.selvero.xyxpos.ordersystem.lock

import com.selvero.xyxpos.login.LoginUserUiState
import com.selvero.xyxpos.login.PasswordVerifyState

data class AppScreenLockUiState(
    val user: LoginUserUiState? = null,
    val password: String = "",
    val authenticationMode: AppScreenLockAuthenticationMode = AppScreenLockAuthenticationMode.LOADING,
    val verifyState: PasswordVerifyState = PasswordVerifyState.Idle,
)
