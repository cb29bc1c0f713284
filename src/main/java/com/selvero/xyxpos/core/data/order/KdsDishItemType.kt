/*
 * Two dish item kinds on the kitchen display: single goods or a package.
 */
package com.selvero.xyxpos.core.data.order

enum class KdsDishItemType {
    GOODS, PACKAGE
}
