/*
 * Immutable holder for four text fields and an integer seconds value, compared by value.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfNavigationConfirmUiState(
    val title: String,
    val message: String,
    val quitText: String,
    val continueText: String,
    val autoQuitSeconds: Int
)
