/*
 * Lists the four terminals that a PermissionMenuNode can be tagged with.
 */
package com.selvero.xyxpos.core.data.permission

enum class PermissionMenuTerminal {
    POS,
    WAITER,
    KDS,
    KIOSK,
}
