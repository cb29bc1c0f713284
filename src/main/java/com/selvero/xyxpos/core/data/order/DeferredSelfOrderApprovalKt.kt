/*
 * Defines a private file-level constant naming the quick-order action type.
 */
package com.selvero.xyxpos.core.data.order

private const val QUICK_ORDER_ACTION_TYPE = "createQuickOrder"
