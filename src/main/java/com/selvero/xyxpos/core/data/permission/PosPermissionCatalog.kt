/*
 * Builds each terminal's list of permission menu nodes once, when the object is first used, and
 * serves the cached list through nodes(). A node is either a module, with no parent, or an action
 * whose parent is a module code, and build always adds a module before its actions. The KIOSK
 * terminal gets one module, and KDS gets the settings module with three settings actions. Every
 * other terminal gets table ordering and settings. POS alone adds order management and pickup, and
 * the waiter subset and the per-terminal settings rules trim the rest.
 */
package com.selvero.xyxpos.core.data.permission

object PosPermissionCatalog {
    /**
     * The six settings action codes, without Settings.MENU; build does not read this set.
     */
    val settingOperationCodes: Set<String> = setOf(
        PosPermissionCode.Settings.BUSINESS,
        PosPermissionCode.Settings.KDS,
        PosPermissionCode.Settings.DEVICES,
        PosPermissionCode.Settings.PRINTER,
        PosPermissionCode.Settings.OPEN_CASH_DRAWER,
        PosPermissionCode.Settings.EDIT_CASH_RESERVE
    )

    /**
     * Pairs each code with its display label; being a list, it fixes the order in which table
     * actions are added.
     */
    private val tableActions = listOf(
        PosPermissionCode.TableOrder.OPEN_DESK to "开台",
        PosPermissionCode.TableOrder.CANCEL_OPEN_DESK to "取消开台",
        PosPermissionCode.TableOrder.MOVE_DESK to "换台",
        PosPermissionCode.TableOrder.EDIT_ORDER_INFO to "修改订单信息",
        PosPermissionCode.TableOrder.SUBMIT_ORDER to "下单",
        PosPermissionCode.TableOrder.SUBMIT_ADDED_DISH to "加菜",
        PosPermissionCode.TableOrder.RESTRUCTURE_ORDER to "拆合单",
        PosPermissionCode.TableOrder.VOID_ORDER to "撤单",
        PosPermissionCode.TableOrder.REFUND_DISH to "退菜",
        PosPermissionCode.TableOrder.DISCOUNT_ORDER to "整单折扣",
        PosPermissionCode.TableOrder.FREE_ORDER to "免单",
        PosPermissionCode.TableOrder.SET_ADDITIONAL_FEE to "附加费",
        PosPermissionCode.TableOrder.ERASE_AMOUNT to "抹零",
        PosPermissionCode.TableOrder.PAY_ORDER to "收款",
        PosPermissionCode.TableOrder.CANCEL_PAYMENT to "取消支付",
        PosPermissionCode.TableOrder.REFUND_PAYMENT to "撤销收款",
        PosPermissionCode.TableOrder.APPROVE_ORDER to "同意审核",
        PosPermissionCode.TableOrder.REJECT_ORDER to "拒绝审核",
        PosPermissionCode.TableOrder.COMPLETE_ORDER to "完成结算"
    )

    /**
     * The table action codes that a non-POS terminal in the else branch of build keeps; of the 19
     * table actions, the 8 payment, discount, fee and completion actions are left out.
     */
    private val waiterActions = setOf(
        PosPermissionCode.TableOrder.OPEN_DESK,
        PosPermissionCode.TableOrder.CANCEL_OPEN_DESK,
        PosPermissionCode.TableOrder.MOVE_DESK,
        PosPermissionCode.TableOrder.EDIT_ORDER_INFO,
        PosPermissionCode.TableOrder.SUBMIT_ORDER,
        PosPermissionCode.TableOrder.SUBMIT_ADDED_DISH,
        PosPermissionCode.TableOrder.RESTRUCTURE_ORDER,
        PosPermissionCode.TableOrder.VOID_ORDER,
        PosPermissionCode.TableOrder.REFUND_DISH,
        PosPermissionCode.TableOrder.APPROVE_ORDER,
        PosPermissionCode.TableOrder.REJECT_ORDER
    )

    /**
     * Same pairing as tableActions; the order here decides the order of settings nodes on every
     * terminal.
     */
    private val settingActions = listOf(
        PosPermissionCode.Settings.BUSINESS to "营业设置",
        PosPermissionCode.Settings.KDS to "KDS 设置",
        PosPermissionCode.Settings.DEVICES to "设备",
        PosPermissionCode.Settings.PRINTER to "打印机",
        PosPermissionCode.Settings.OPEN_CASH_DRAWER to "手动打开钱箱",
        PosPermissionCode.Settings.EDIT_CASH_RESERVE to "修改备用金"
    )

    /**
     * Calls build once for every enum entry, so getValue in nodes cannot miss a key.
     */
    private val menus = PermissionMenuTerminal.entries.associateWith(::build)

    /**
     * Returns the same precomputed list instance on every call.
     */
    fun nodes(terminal: PermissionMenuTerminal): List<PermissionMenuNode> = menus.getValue(terminal)

    private fun build(terminal: PermissionMenuTerminal): List<PermissionMenuNode> = buildList {
        when (terminal) {
            PermissionMenuTerminal.KIOSK ->
                module(terminal, PosPermissionCode.SelfSettings.MENU, "自助机设置")

            // KDS keeps only BUSINESS, KDS and PRINTER from settingActions, in their order in that
            // list.
            PermissionMenuTerminal.KDS -> {
                module(terminal, PosPermissionCode.Settings.MENU, "系统设置")
                settingActions.filter { it.first in setOf(
                    PosPermissionCode.Settings.BUSINESS,
                    PosPermissionCode.Settings.KDS,
                    PosPermissionCode.Settings.PRINTER
                ) }.forEach { (code, name) ->
                    action(terminal, code, PosPermissionCode.Settings.MENU, name)
                }
            }

            else -> {
                // Reached by POS, WAITER and any other entry not matched above.
                module(terminal, PosPermissionCode.TableOrder.MENU, "桌台点餐")
                tableActions.forEach { (code, name) ->
                    if (terminal == PermissionMenuTerminal.POS || code in waiterActions) {
                        action(terminal, code, PosPermissionCode.TableOrder.MENU, name)
                    }
                }
                // Order management and its two actions exist only on POS.
                if (terminal == PermissionMenuTerminal.POS) {
                    module(terminal, PosPermissionCode.OrderManager.MENU, "订单管理")
                    action(terminal, PosPermissionCode.OrderManager.REFUND, PosPermissionCode.OrderManager.MENU, "整单退款")
                    action(terminal, PosPermissionCode.OrderManager.RE_CHECKOUT, PosPermissionCode.OrderManager.MENU, "重新结算")
                }
                // The settings module is added even for a terminal that ends up with no settings
                // actions under the condition below.
                module(terminal, PosPermissionCode.Settings.MENU, "系统设置")
                // POS gets five settings actions, all except KDS; WAITER gets only BUSINESS; any
                // other terminal in this branch gets none.
                settingActions.forEach { (code, name) ->
                    if ((terminal == PermissionMenuTerminal.POS && code != PosPermissionCode.Settings.KDS) ||
                        (terminal == PermissionMenuTerminal.WAITER && code == PosPermissionCode.Settings.BUSINESS)
                    ) {
                        action(terminal, code, PosPermissionCode.Settings.MENU, name)
                    }
                }
                if (terminal == PermissionMenuTerminal.POS) {
                    // Pickup.SETTINGS is placed under Pickup.MENU even though its value starts
                    // with the settings prefix.
                    module(terminal, PosPermissionCode.Pickup.MENU, "叫号")
                    action(terminal, PosPermissionCode.Pickup.SETTINGS, PosPermissionCode.Pickup.MENU, "叫号设置")
                }
            }
        }
    }

    /**
     * A null parent marks a top-level module node.
     */
    private fun MutableList<PermissionMenuNode>.module(
        terminal: PermissionMenuTerminal,
        code: String,
        name: String
    ) = add(PermissionMenuNode(code, null, name, terminal))

    /**
     * parent must be the code of a module added earlier in the same list.
     */
    private fun MutableList<PermissionMenuNode>.action(
        terminal: PermissionMenuTerminal,
        code: String,
        parent: String,
        name: String
    ) = add(PermissionMenuNode(code, parent, name, terminal))
}
