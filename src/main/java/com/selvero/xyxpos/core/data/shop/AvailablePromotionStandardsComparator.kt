/*
 * Supplies a Comparator that sorts member promotions by standards alone; compareValues places a
 * null before any value.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.member.MemberPromotionEntity

/**
 * Orders promotions by standards, ascending, using compareValues.
 */
class AvailablePromotionStandardsComparator : Comparator<MemberPromotionEntity> {
    override fun compare(first: MemberPromotionEntity, second: MemberPromotionEntity): Int =
        compareValues(first.standards, second.standards)
}
