/*
 * Lists the two KDS views, one by order and one by dish.
 */
package com.selvero.xyxpos.kds.bean

enum class KdsViewTabType {
    ORDER,
    DISH
}
