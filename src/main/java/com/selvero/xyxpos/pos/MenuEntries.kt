package com.selvero.xyxpos.pos

import com.selvero.xyxpos.pos.bean.menu.MenuEntryAction
import com.selvero.xyxpos.pos.bean.menu.MenuEntryUiState

/**
 * 主页入口的数据清单：每个入口的图标 / 文案 / 动作 / 线条图标 / 上下渐变色（ARGB）。
 */
val menuEntries: List<MenuEntryUiState> = listOf(
    MenuEntryUiState(
        iconRes = R.drawable.menu_table,
        label = R.string.pos_menu_table_order,
        action = MenuEntryAction.TableOrder,
        lineVectorRes = R.drawable.menu_line_table,
        topColor = 0xFFC16733,
        bottomColor = 0xFFA64D24
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_quick_order,
        label = R.string.pos_menu_quick_order,
        action = MenuEntryAction.QuickOrder,
        lineVectorRes = R.drawable.menu_line_quick_order,
        topColor = 0xFFB76A36,
        bottomColor = 0xFF9E5026
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_orders,
        label = R.string.pos_menu_orders,
        action = MenuEntryAction.OrderManager,
        lineVectorRes = R.drawable.menu_line_orders,
        topColor = 0xFF486FB0,
        bottomColor = 0xFF36578E
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_goods,
        label = R.string.pos_menu_items,
        action = MenuEntryAction.GoodsManager,
        lineVectorRes = R.drawable.menu_line_goods,
        topColor = 0xFF427F78,
        bottomColor = 0xFF2D665F
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_member,
        label = R.string.pos_menu_member,
        action = MenuEntryAction.MemberCenter,
        lineVectorRes = R.drawable.menu_line_member,
        topColor = 0xFF7662A5,
        bottomColor = 0xFF5D4C87
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_handover,
        label = R.string.pos_menu_handover,
        action = MenuEntryAction.ShiftHandover,
        lineVectorRes = R.drawable.menu_line_handover,
        topColor = 0xFF6F63A6,
        bottomColor = 0xFF57498D
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_shop_settings,
        label = R.string.pos_menu_store,
        action = MenuEntryAction.StoreSettings,
        lineVectorRes = R.drawable.menu_line_shop_settings,
        topColor = 0xFF55728E,
        bottomColor = 0xFF405A75
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_printer,
        label = R.string.pos_menu_printer,
        action = MenuEntryAction.PrinterManager,
        lineVectorRes = R.drawable.menu_line_printer,
        topColor = 0xFF4979AC,
        bottomColor = 0xFF365E8D
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_settings,
        label = R.string.pos_menu_settings,
        action = MenuEntryAction.Settings,
        lineVectorRes = R.drawable.menu_line_settings,
        topColor = 0xFF586981,
        bottomColor = 0xFF43556D
    ),
    // 设备管理（DMS）入口：文案取自 corebase 模块，没有线条图标。
    MenuEntryUiState(
        iconRes = R.drawable.menu_dms,
        label = com.selvero.xyxpos.corebase.R.string.core_dms_name,
        action = MenuEntryAction.DeviceManagement,
        lineVectorRes = null,
        topColor = 0xFF55728E,
        bottomColor = 0xFF405A75
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_pickup,
        label = R.string.pos_menu_pickup,
        action = MenuEntryAction.PickupCall,
        lineVectorRes = R.drawable.menu_line_pickup,
        topColor = 0xFFBA7332,
        bottomColor = 0xFF9A5622
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_queue,
        label = R.string.queue_title,
        action = MenuEntryAction.DiningQueue,
        lineVectorRes = R.drawable.menu_line_queue,
        topColor = 0xFF995669,
        bottomColor = 0xFF6F3C51
    )
)

/** 店员视角的入口：桌台点餐 / 快速点餐 / 设置 / 设备管理 + 退出登录。 */
val waiterMenuEntries: List<MenuEntryUiState> = menuEntries.filter { entry ->
    entry.action == MenuEntryAction.TableOrder ||
        entry.action == MenuEntryAction.QuickOrder ||
        entry.action == MenuEntryAction.Settings ||
        entry.action == MenuEntryAction.DeviceManagement
} + MenuEntryUiState(
    iconRes = R.drawable.menu_logout,
    label = R.string.pos_menu_exit,
    action = MenuEntryAction.Logout,
    lineVectorRes = null,
    topColor = 0xFFB76A36,
    bottomColor = 0xFF9E5026
)
