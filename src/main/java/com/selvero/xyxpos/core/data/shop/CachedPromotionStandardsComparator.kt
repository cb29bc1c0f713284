/*
 * Orders member promotions by ascending standards; compareValues places a null standards before
 * any non-null one.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.member.MemberPromotionEntity

class CachedPromotionStandardsComparator : Comparator<MemberPromotionEntity> {
    override fun compare(first: MemberPromotionEntity, second: MemberPromotionEntity): Int =
        compareValues(first.standards, second.standards)
}
