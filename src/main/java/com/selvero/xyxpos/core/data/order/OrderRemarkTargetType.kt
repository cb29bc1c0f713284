/*
 * Selects whose remark OrderRemarkCommand rewrites; ORDER also rewrites the linked desk record's
 * remark.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderRemarkTargetType {
    ORDER,
    GOODS_ITEM,
    PACKAGE_ITEM
}
