/*
 * Member lookup input state; a query is allowed only when the input is not blank and no load is
 * running.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfMemberLoginUiState(
    val inputText: String = "",
    val loading: Boolean = false,
    val errorMessage: String? = null,
) {
    val canQuery: Boolean get() = inputText.isNotBlank() && !loading
}
