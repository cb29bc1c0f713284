/*
 * Maps each group to 1 if any of its tables is core_key_value, else 0, and compares those flags,
 * so all other groups tie.
 */
package com.selvero.xyxpos.sync.masterdata

/** 包含 core_key_value 的表组排在其他表组之后。 */
class CoreKeyValueLastComparator : Comparator<List<MasterDataTableSnapshot>> {
    override fun compare(
        left: List<MasterDataTableSnapshot>,
        right: List<MasterDataTableSnapshot>,
    ): Int {
        val leftValue = if (left.any { it.tableName == "core_key_value" }) 1 else 0
        val rightValue = if (right.any { it.tableName == "core_key_value" }) 1 else 0
        return compareValues(leftValue, rightValue)
    }
}
