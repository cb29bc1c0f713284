/*
 * Turns shop notes into remark labels or selectable tag states; both first pass the notes through
 * toTableOrOrderNotes, then trim each note's details, with null details read as empty.
 */
package com.selvero.xyxpos.pos.bean.opendesk

import com.selvero.xyxpos.core.data.shop.ShopNoteEntity
import com.selvero.xyxpos.core.data.shop.toTableOrOrderNotes

fun List<ShopNoteEntity>.toOpenDeskRemarkLabels(): List<String> {
    return toTableOrOrderNotes()
        .map { note -> note.details.orEmpty().trim() }
}

fun createOpenDeskRemarkTags(
    shopNotes: List<ShopNoteEntity>,
    selectedLabels: Set<String> = emptySet(),
    selectDefaultWhenEmpty: Boolean = false
): List<OpenDeskRemarkTagUiState> {
    val tags = shopNotes.toTableOrOrderNotes()
    // Note details are trimmed before matching, but selectedLabels is used as given, so a label
    // with surrounding spaces matches nothing.
    val hasSelectedTag = tags.any { it.details.orEmpty().trim() in selectedLabels }
    // Preselect the default note only when none of the given labels matches a note
    val defaultLabel =
        if (selectDefaultWhenEmpty && !hasSelectedTag) {
            // With no default note or null details this yields empty; example: selected {"Spicy"}
            // matches nothing, default note " Quiet " preselects "Quiet".
            tags.firstOrNull { it.isDefault }
                ?.details
                .orEmpty()
                .trim()
        } else {
            ""
        }
    // Notes sharing the same trimmed label are all selected or unselected together.
    return tags.map { note ->
        val label = note.details.orEmpty().trim()
        OpenDeskRemarkTagUiState(
            label = label,
            selected = label in selectedLabels || label == defaultLabel
        )
    }
}
