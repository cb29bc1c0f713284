/*
 * Immutable state for picking an operation reason, either a preset from a supplied list or free
 * custom text. Each transition returns a new copy, and resolvedReason turns the state into the
 * final string. The factories rebuild the state from a stored or default reason, and stored text
 * outside the list becomes custom.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy

internal data class OperationReasonSelectionUiState(
    val selectedReason: String? = null,
    val customSelected: Boolean = false,
    val customReason: String = ""
) {

    fun selectPreset(reason: String): OperationReasonSelectionUiState {
        return copy(
            selectedReason = reason,
            customSelected = false,
            customReason = ""
        )
    }

    fun togglePreset(reason: String): OperationReasonSelectionUiState {
        // Tapping the already selected preset clears everything: selected "Damaged" tapped again
        // gives the empty state. While custom is active, the same tap selects the preset instead.
        return if (!customSelected && selectedReason == reason) {
            OperationReasonSelectionUiState()
        } else {
            selectPreset(reason)
        }
    }

    /**
     * customReason is kept, so earlier typed text reappears; only selectPreset clears it.
     */
    fun selectCustom(): OperationReasonSelectionUiState {
        return copy(
            customSelected = true,
            selectedReason = null
        )
    }

    fun updateCustomReason(value: String): OperationReasonSelectionUiState {
        return copy(
            customSelected = true,
            selectedReason = null,
            customReason = OrderProcessDescriptionPolicy.limitReasonInput(value)
        )
    }

    /**
     * An empty preset list forces the custom input, since there is nothing to pick.
     */
    fun isCustomReasonInputVisible(reasons: List<String>): Boolean {
        return reasons.isEmpty() || customSelected
    }

    fun resolvedReason(reasons: List<String>): String {
        return if (isCustomReasonInputVisible(reasons)) {
            customReason.trim()
        } else {
            // A selected preset that is no longer in the list resolves to an empty string.
            selectedReason?.takeIf(reasons::contains).orEmpty().trim()
        }
    }

    companion object {

        fun fromDefaultReason(
            defaultReason: String?,
            reasons: List<String>
        ): OperationReasonSelectionUiState {
            val normalizedDefaultReason = defaultReason.orEmpty().trim()
            // A default that is not in the list gives the empty state, not custom text, unlike
            // fromExistingReason.
            return if (normalizedDefaultReason.isNotBlank() && reasons.contains(normalizedDefaultReason)) {
                OperationReasonSelectionUiState(
                    selectedReason = normalizedDefaultReason
                )
            } else {
                OperationReasonSelectionUiState()
            }
        }

        fun fromExistingReason(
            reason: String?,
            reasons: List<String>,
            defaultReason: String? = null
        ): OperationReasonSelectionUiState {
            val normalizedReason = reason.orEmpty().trim()
            // Only a blank stored reason falls back to the default, so a stored reason takes
            // priority.
            if (normalizedReason.isBlank()) {
                return fromDefaultReason(
                    defaultReason = defaultReason,
                    reasons = reasons
                )
            }
            return if (reasons.contains(normalizedReason)) {
                OperationReasonSelectionUiState(
                    selectedReason = normalizedReason
                )
            } else {
                OperationReasonSelectionUiState(
                    customSelected = true,
                    customReason = OrderProcessDescriptionPolicy.limitReasonInput(normalizedReason)
                )
            }
        }
    }
}
