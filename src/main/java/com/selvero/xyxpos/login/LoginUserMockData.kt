/*
 * Three fixed sample users, each with a name, an avatarText equal to the name's first character,
 * and two avatar colors.
 */
package com.selvero.xyxpos.login

import androidx.compose.ui.graphics.Color

/**
 * Sample login users for the login previews.
 */
internal object LoginUserMockData {
    val users: List<LoginUserUiState> = listOf(
        LoginUserUiState(
            name = "张三",
            avatarText = "张",
            avatarStartColor = Color(0xFFFF7A1A),
            avatarEndColor = Color(0xFFFFB15C),
        ),
        LoginUserUiState(
            name = "李四",
            avatarText = "李",
            avatarStartColor = Color(0xFF2A2A2A),
            avatarEndColor = Color(0xFFF1C93B),
        ),
        LoginUserUiState(
            name = "王五",
            avatarText = "王",
            avatarStartColor = Color(0xFFF6C4B0),
            avatarEndColor = Color(0xFF7F5447),
        ),
    )
}
