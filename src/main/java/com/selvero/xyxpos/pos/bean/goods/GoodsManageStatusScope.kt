/*
 * Two scopes a status change can cover: the whole goods or one specification.
 */
package com.selvero.xyxpos.pos.bean.goods

enum class GoodsManageStatusScope {
    WHOLE_GOODS,
    SINGLE_SPECIFICATION
}
