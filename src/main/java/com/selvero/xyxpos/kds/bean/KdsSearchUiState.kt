/*
 * Immutable search state in which each transition returns a copy. The applied query stays separate
 * from the draft being typed until submit commits it, and dismiss throws the draft away.
 */
package com.selvero.xyxpos.kds.bean

data class KdsSearchUiState(
    val inputVisible: Boolean = false,
    val appliedQuery: String = "",
    val draftQuery: String = ""
) {
    val hasAppliedQuery: Boolean
        get() = appliedQuery.isNotBlank()

    fun open(): KdsSearchUiState = copy(
        inputVisible = true,
        draftQuery = appliedQuery
    )

    fun updateDraft(query: String): KdsSearchUiState = copy(
        draftQuery = query
    )

    /**
     * Trims the draft, so input made only of spaces applies as an empty query and hasAppliedQuery
     * becomes false.
     */
    fun submit(): KdsSearchUiState {
        val normalized = draftQuery.trim()
        return copy(
            inputVisible = false,
            appliedQuery = normalized,
            draftQuery = normalized
        )
    }

    fun dismiss(): KdsSearchUiState = copy(
        inputVisible = false,
        draftQuery = appliedQuery
    )

    fun clear(): KdsSearchUiState = KdsSearchUiState()
}
