/*
 * Selects the notes of one type and returns them ordered and de-duplicated by trimmed text. Every
 * other helper here builds on toShopNotes.
 */
@file:JvmName("ShopNoteEntityKt")

package com.selvero.xyxpos.core.data.shop

fun List<ShopNoteEntity>.toShopNotes(type: ShopNoteType): List<ShopNoteEntity> {
    return asSequence()
        .filter { it.code == type.code && !it.details.isNullOrBlank() }
        .sortedWith(
            compareByDescending<ShopNoteEntity> { it.isDefault }
                .thenBy { it.id }
        )
        .distinctBy { it.details.orEmpty().trim() }
        .toList()
}

fun List<ShopNoteEntity>.toShopNoteTexts(type: ShopNoteType): List<String> {
    return toShopNotes(type).map { it.details.orEmpty().trim() }
}

fun List<ShopNoteEntity>.toDefaultShopNoteText(type: ShopNoteType): String? {
    return toShopNotes(type)
        .firstOrNull { it.isDefault }
        ?.details
        ?.trim()
        ?.takeIf { it.isNotBlank() }
}

fun List<ShopNoteEntity>.toTableOrOrderNotes(): List<ShopNoteEntity> {
    return toShopNotes(ShopNoteType.TABLE_OR_ORDER_NOTE)
}
