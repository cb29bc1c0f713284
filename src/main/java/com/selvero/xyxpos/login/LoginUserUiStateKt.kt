/*
 * Builds login user state from staff accounts, wrapping their stored color values in Compose
 * Color. For a forced-logout notice, the notice's staffId picks the matching account, which
 * supplies colors and avatar URL; with no match, fixed fallback colors are used. Initials are
 * derived from the resolved name rather than taken from the account's avatarText.
 */
package com.selvero.xyxpos.login

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.StaffForcedLogoutNotice

fun PosStaffAccount.toLoginUserUiState(): LoginUserUiState {
    return LoginUserUiState(
        name = name,
        avatarText = avatarText,
        avatarStartColor = Color(avatarStartColor),
        avatarEndColor = Color(avatarEndColor),
        avatarUrl = avatarUrl
    )
}

fun resolveForcedLogoutUser(
    notice: StaffForcedLogoutNotice,
    accounts: List<PosStaffAccount>
): LoginUserUiState {
    val staffId = notice.staffId
    val accountById = accounts.firstOrNull { it.id == staffId }
    // Name priority is the trimmed notice name, then the trimmed account name, then "--"; a blank
    // notice name with account "Ana Ruiz" gives "Ana Ruiz".
    val prefillName = notice.staffName.trim().ifBlank { accountById?.name?.trim().orEmpty().ifBlank { "--" } }
    val prefillStartColor = accountById?.avatarStartColor?.let(::Color) ?: Color(0xFFF6C4B0)
    val prefillEndColor = accountById?.avatarEndColor?.let(::Color) ?: Color(0xFF7F5447)
    val prefillAvatar = accountById?.avatarUrl
    return LoginUserUiState(
        name = prefillName,
        avatarText = prefillName.toLoginAvatarText(),
        avatarStartColor = prefillStartColor,
        avatarEndColor = prefillEndColor,
        avatarUrl = prefillAvatar
    )
}

private fun String.toLoginAvatarText(): String {
    val trimmed = trim()
    if (trimmed.isBlank()) return "--"
    // Names with two or more parts give their first letters, so "mary-jo lee" becomes "MJ"; single
    // words give their first two characters uppercased, so "bob" becomes "BO".
    val parts = trimmed.split(' ', '-', '_').filter { it.isNotBlank() }
    return if (parts.size >= 2) {
        parts.take(2).joinToString("") { it.first().uppercaseChar().toString() }
    } else {
        trimmed.take(2).uppercase()
    }
}
