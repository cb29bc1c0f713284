package com.selvero.xyxpos.pos

import com.selvero.xyxpos.pos.bean.menu.MenuEntryAction
import com.selvero.xyxpos.pos.bean.menu.MenuEntryUiState

/**
 * 主页入口的数据清单：每个入口的图标 / 文案 / 动作 / 线条图标 / 上下渐变色（ARGB）。
 */
val menuEntries: List<MenuEntryUiState> = listOf(
    MenuEntryUiState(
        iconRes = R.drawable.menu_table,
        labelResId = R.string.pos_menu_table_order,
        action = MenuEntryAction.TableOrder,
        outlineIconRes = R.drawable.menu_line_table,
        gradientStart = 0xFFC16733,
        gradientEnd = 0xFFA64D24
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_quick_order,
        labelResId = R.string.pos_menu_quick_order,
        action = MenuEntryAction.QuickOrder,
        outlineIconRes = R.drawable.menu_line_quick_order,
        gradientStart = 0xFFB76A36,
        gradientEnd = 0xFF9E5026
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_orders,
        labelResId = R.string.pos_menu_orders,
        action = MenuEntryAction.OrderManager,
        outlineIconRes = R.drawable.menu_line_orders,
        gradientStart = 0xFF486FB0,
        gradientEnd = 0xFF36578E
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_goods,
        labelResId = R.string.pos_menu_items,
        action = MenuEntryAction.GoodsManager,
        outlineIconRes = R.drawable.menu_line_goods,
        gradientStart = 0xFF427F78,
        gradientEnd = 0xFF2D665F
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_member,
        labelResId = R.string.pos_menu_member,
        action = MenuEntryAction.MemberCenter,
        outlineIconRes = R.drawable.menu_line_member,
        gradientStart = 0xFF7662A5,
        gradientEnd = 0xFF5D4C87
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_handover,
        labelResId = R.string.pos_menu_handover,
        action = MenuEntryAction.ShiftHandover,
        outlineIconRes = R.drawable.menu_line_handover,
        gradientStart = 0xFF6F63A6,
        gradientEnd = 0xFF57498D
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_shop_settings,
        labelResId = R.string.pos_menu_store,
        action = MenuEntryAction.StoreSettings,
        outlineIconRes = R.drawable.menu_line_shop_settings,
        gradientStart = 0xFF55728E,
        gradientEnd = 0xFF405A75
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_printer,
        labelResId = R.string.pos_menu_printer,
        action = MenuEntryAction.PrinterManager,
        outlineIconRes = R.drawable.menu_line_printer,
        gradientStart = 0xFF4979AC,
        gradientEnd = 0xFF365E8D
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_settings,
        labelResId = R.string.pos_menu_settings,
        action = MenuEntryAction.Settings,
        outlineIconRes = R.drawable.menu_line_settings,
        gradientStart = 0xFF586981,
        gradientEnd = 0xFF43556D
    ),
    // 设备管理（DMS）入口：文案取自 corebase 模块，没有线条图标。
    MenuEntryUiState(
        iconRes = R.drawable.menu_dms,
        labelResId = com.selvero.xyxpos.corebase.R.string.core_dms_name,
        action = MenuEntryAction.DeviceManagement,
        outlineIconRes = null,
        gradientStart = 0xFF55728E,
        gradientEnd = 0xFF405A75
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_pickup,
        labelResId = R.string.pos_menu_pickup,
        action = MenuEntryAction.PickupCall,
        outlineIconRes = R.drawable.menu_line_pickup,
        gradientStart = 0xFFBA7332,
        gradientEnd = 0xFF9A5622
    ),
    MenuEntryUiState(
        iconRes = R.drawable.menu_queue,
        labelResId = R.string.queue_title,
        action = MenuEntryAction.DiningQueue,
        outlineIconRes = R.drawable.menu_line_queue,
        gradientStart = 0xFF995669,
        gradientEnd = 0xFF6F3C51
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
    labelResId = R.string.pos_menu_exit,
    action = MenuEntryAction.Logout,
    outlineIconRes = null,
    gradientStart = 0xFFB76A36,
    gradientEnd = 0xFF9E5026
)
