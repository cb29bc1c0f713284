/*
 * Maps a desk's raw use status and remark to what a table card shows: guest text, start time,
 * colors and a relation badge. Most functions first parse the status with useStatusEnum, so every
 * style decision comes from the same enum. Filter chips reuse the card colors for RESERVED by
 * building a temporary sample desk.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.card.inUseTableColor
import com.selvero.xyxpos.core.ui.card.mutedTableColor
import com.selvero.xyxpos.core.ui.card.neutralCardColor
import com.selvero.xyxpos.core.ui.card.pendingOrderTableColor
import com.selvero.xyxpos.core.ui.card.reservedTableColor
import com.selvero.xyxpos.pos.bean.table.TableStatusFilter
import com.selvero.xyxpos.pos.bean.table.TableUseStatus
import kotlin.ranges.coerceAtLeast

/**
 * A null status counts as enabled; only an explicit false hides the desk.
 */
fun DeskInfoEntity.isEnabledForTablePage(): Boolean = status != false

fun DeskInfoEntity.useStatusEnum(): TableUseStatus = TableUseStatus.fromValue(useStatus)

fun DeskInfoEntity.isPendingCleanupCard(): Boolean {
    return useStatusEnum() == TableUseStatus.TO_BE_CLEANED
}

fun DeskInfoEntity.guestText(record: DeskRecordEntity?): String {
    // Falls back to "--" when the model, its standard or a non-positive standard is missing, so a
    // standard of 4 gives "4" and 0 gives "--".
    val capacity = deskModel?.standard?.takeIf { it > 0 }?.toString() ?: "--"
    // Negative diner counts are clamped to 0, and a missing record counts as 0 guests.
    val currentCount = record?.dinerNumber?.coerceAtLeast(0) ?: 0
    // Free and to-be-cleaned tables show capacity only, while any other status shows occupancy,
    // for example 3 diners at standard 4 gives "3/4".
    return when (useStatusEnum()) {
        TableUseStatus.EMPTY,
        TableUseStatus.TO_BE_CLEANED -> capacity

        else -> "$currentCount/$capacity"
    }
}

/**
 * No timer runs for empty, reserved or to-be-cleaned tables, and the start time is null whenever
 * no record is passed.
 */
fun DeskInfoEntity.durationStartTime(record: DeskRecordEntity?): String? {
    if (
        useStatusEnum() == TableUseStatus.EMPTY ||
        useStatusEnum() == TableUseStatus.RESERVED ||
        isPendingCleanupCard()
    ) {
        return null
    }
    return record?.createTime
}

fun DeskInfoEntity.cardBackgroundColor(
    backgroundLevel: AppCardBackgroundLevel = AppCardBackgroundLevel.DEFAULT
): Color {
    // Each branch tests a different status, so the order never changes the result, and any status
    // not listed falls back to the in-use color.
    return when {
        useStatusEnum() == TableUseStatus.EMPTY -> backgroundLevel.neutralCardColor()
        useStatusEnum() == TableUseStatus.USING -> backgroundLevel.pendingOrderTableColor()
        useStatusEnum() == TableUseStatus.DINING -> backgroundLevel.inUseTableColor()
        isPendingCleanupCard() -> backgroundLevel.mutedTableColor()
        useStatusEnum() == TableUseStatus.RESERVED -> backgroundLevel.reservedTableColor()
        else -> backgroundLevel.inUseTableColor()
    }
}

fun DeskInfoEntity.cardTitleColor(): Color {
    // Uses the same status branches as cardBackgroundColor, so the title and background for a
    // status stay paired.
    return when {
        useStatusEnum() == TableUseStatus.EMPTY -> Color(0xFF191919)
        useStatusEnum() == TableUseStatus.USING -> Color(0xFFFF5C00)
        useStatusEnum() == TableUseStatus.DINING -> Color(0xFF3395F0)
        isPendingCleanupCard() -> Color(0xFF6B7A90)
        useStatusEnum() == TableUseStatus.RESERVED -> Color(0xFF24C52E)
        else -> Color(0xFF3395F0)
    }
}

fun DeskInfoEntity.cardInfoColor(): Color {
    return when {
        useStatusEnum() == TableUseStatus.RESERVED -> Color(0xFF3F3F46)
        else -> Color(0xFF19191C)
    }
}

fun DeskInfoEntity.relationBadgeType(): TableRelationBadgeType? {
    // Trimming and upper-casing let English remarks such as " merged " match regardless of case or
    // padding; any other remark gives no badge.
    return when (remark?.trim()?.uppercase()) {
        "MERGED", "并台" -> TableRelationBadgeType.MERGED
        "LINKED", "联台" -> TableRelationBadgeType.LINKED
        "SHARED", "拼桌" -> TableRelationBadgeType.SHARED
        else -> null
    }
}

fun TableRelationBadgeType?.textColor(): Color {
    // A null badge and SHARED both take the default text color.
    return when (this) {
        TableRelationBadgeType.MERGED -> Color(0xFFFFBC36)
        TableRelationBadgeType.LINKED -> Color(0xFF8F63FF)
        else -> Color(0xFF3F3F46)
    }
}

fun TableRelationBadgeType?.backgroundColor(): Color {
    // Only MERGED gets a filled background; the other badges and null stay transparent.
    return when (this) {
        TableRelationBadgeType.MERGED -> Color(0xFFFFF2D9)
        else -> Color.Transparent
    }
}

fun TableRelationBadgeType?.dotColors(): List<Color> {
    // Only SHARED draws its two dots; every other case returns an empty list, so callers can skip
    // drawing.
    return when (this) {
        TableRelationBadgeType.SHARED -> listOf(Color(0xFF43A6FF), Color(0xFFFF6B1A))
        else -> emptyList()
    }
}

fun DeskInfoEntity.matchesStatusFilter(selectedStatusFilter: TableStatusFilter): Boolean {
    // ALL matches every desk; any other filter requires an exact enum match with the desk's parsed
    // status.
    return selectedStatusFilter == TableStatusFilter.ALL ||
        this.useStatusEnum() == selectedStatusFilter.useStatus
}

fun TableStatusFilter.toCardToneColor(): Color? {
    return when (this) {
        TableStatusFilter.ALL -> null
        TableStatusFilter.EMPTY -> Color(0xFFD9D9D9)
        TableStatusFilter.USING -> Color(0x29F97316)
        TableStatusFilter.DINING -> Color(0x293395F0)
        // Reuses the real card background at the default level, so this chip always matches a
        // reserved card; it is null if the filter carries no status.
        TableStatusFilter.RESERVED -> toSampleDeskInfo()?.cardBackgroundColor()
        TableStatusFilter.TO_BE_CLEANED -> Color(0x296B7A90)
    }
}

fun TableStatusFilter.toCardAccentColor(): Color? {
    return when (this) {
        TableStatusFilter.ALL -> null
        TableStatusFilter.EMPTY -> Color(0xFFFFFFFF)
        TableStatusFilter.USING -> Color(0xFFFF5C00)
        TableStatusFilter.DINING -> Color(0xFF3395F0)
        TableStatusFilter.RESERVED -> toSampleDeskInfo()?.cardTitleColor()
        TableStatusFilter.TO_BE_CLEANED -> Color(0xFF6B7A90)
    }
}

/**
 * Builds a temporary desk with id -1 so the status-based styling functions can be reused; returns
 * null when the filter has no use status.
 */
private fun TableStatusFilter.toSampleDeskInfo(): DeskInfoEntity? {
    val rawValue = useStatus?.storageValue ?: return null
    return DeskInfoEntity(
        id = -1L,
        name = null,
        modelId = null,
        status = true,
        useStatus = rawValue,
        remark = null
    )
}
