/*
 * Three tab choices for goods management: Goods, Ingredient and Practice.
 */
package com.selvero.xyxpos.pos.bean.goods

enum class GoodsManageTab {
    Goods,
    Ingredient,
    Practice
}
