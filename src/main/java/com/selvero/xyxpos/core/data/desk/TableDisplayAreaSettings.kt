/*
 * Holds the set of table-area ids chosen for display, where an empty set means every area is
 * shown, and builds a short label that summarizes the choice.
 */
package com.selvero.xyxpos.core.data.desk

data class TableDisplayAreaSettings(
    val selectedAreaIds: Set<Long> = emptySet(),
) {
    val allAreasEnabled: Boolean
        get() = selectedAreaIds.isEmpty()

    /**
     * Once some areas are selected, a table with a null area id is hidden.
     */
    fun isAreaVisible(areaId: Long?): Boolean =
        allAreasEnabled || (areaId != null && selectedAreaIds.contains(areaId))

    fun buildSummary(
        areas: List<DeskAreaEntity>,
        allAreasText: String,
        unnamedAreaText: (Long) -> String,
    ): String {
        if (allAreasEnabled) return allAreasText

        val areaNameMap = areas.associateBy { it.id }
        // Ids are sorted numerically, and a blank or unknown name falls back to unnamedAreaText
        // for that id.
        val selectedAreaNames =
            selectedAreaIds
                .sorted()
                .map { areaId ->
                    val area = areaNameMap[areaId]
                    area?.name.orEmpty().trim().ifBlank { unnamedAreaText(areaId) }
                }

        if (selectedAreaNames.isEmpty()) return allAreasText

        return when {
            // For the names A, B, C and D, the result is "A, B +2".
            selectedAreaNames.size <= 2 -> selectedAreaNames.joinToString(", ")
            else -> selectedAreaNames.take(2).joinToString(", ") + " +${selectedAreaNames.size - 2}"
        }
    }
}
