/*
 * Orders package-goods entities by ascending id; compareValues ranks a null id before any non-null
 * one.
 */
package com.selvero.xyxpos.core.data.goods

import java.util.Comparator

class PackageGoodsIdComparator : Comparator<AssPackageGoodsEntity> {
    override fun compare(o1: AssPackageGoodsEntity, o2: AssPackageGoodsEntity): Int{
        return compareValues(o1.id, o2.id)
    }
}
