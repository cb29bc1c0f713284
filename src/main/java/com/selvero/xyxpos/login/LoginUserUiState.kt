/*
 * Holds one login user's display name, avatar initials, two avatar gradient colors and optional
 * avatar image URL.
 */
package com.selvero.xyxpos.login

import androidx.compose.ui.graphics.Color

data class LoginUserUiState(
    val name: String,
    val avatarText: String,
    val avatarStartColor: Color,
    val avatarEndColor: Color,
    val avatarUrl: String? = null
)
