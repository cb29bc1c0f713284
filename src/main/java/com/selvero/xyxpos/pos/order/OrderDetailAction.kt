/*
 * Lists the order-detail actions, each paired with a permission code string; RUSH has null instead
 * of a code, so readers of permissionCode must handle null.
 */
package com.selvero.xyxpos.pos.order

enum class OrderDetailAction(val permissionCode: String?) {
    ORDER_REMARK(permissionCode = "pos_tableOrder_editOrderInfo"),
    MOVE_TABLE(permissionCode = "pos_tableOrder_moveDesk"),
    SPLIT_ORDER(permissionCode = "pos_tableOrder_restructureOrder"),
    REPRINT(permissionCode = "pos_settings_printer"),
    RUSH(permissionCode = null),
    OPEN_CASH_DRAWER(permissionCode = "pos_settings_cashDrawer"),
    VOID_ORDER(permissionCode = "pos_tableOrder_voidOrder"),
}
