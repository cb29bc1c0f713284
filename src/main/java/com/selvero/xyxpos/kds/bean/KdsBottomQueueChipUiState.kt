/*
 * Data class holding one bottom-queue chip's codes, priority, selection and completion flags, and
 * card key.
 */
package com.selvero.xyxpos.kds.bean

data class KdsBottomQueueChipUiState(
    val orderCode: String,
    val tableCode: String,
    val priorityLevel: KdsPriorityLevel,
    val selected: Boolean,
    val completed: Boolean = false,
    val cardKey: KdsOrderCardKey = KdsOrderCardKey(0, 0),
)
