/*
 * Possible launch targets; LoginRuntimeUiState defaults to LOGIN.
 */
package com.selvero.xyxpos.login.bean

enum class LoginLaunchDestination {
    DEVICE_ASSIGNMENT,
    POS_HOME,
    WAITER_HOME,
    SELF_ORDER_HOME,
    KDS_HOME,
    AD_HOME,
    DINING_QUEUE_HOME,
    LOGIN
}
