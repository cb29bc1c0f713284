/*
 * Names the actions main menu entries trigger; MenuEntryUiState pairs each entry with one.
 */
package com.selvero.xyxpos.pos.bean.menu

/**
 * 主菜单入口动作
 */
enum class MenuEntryAction {
    TableOrder,
    QuickOrder,
    OrderManager,
    GoodsManager,
    MemberCenter,
    ShiftHandover,
    StoreSettings,
    PrinterManager,
    Settings,
    DeviceManagement,
    PickupCall,
    DiningQueue,
    Logout
}
