/*
 * Holds string keys for extras carried along with routes; the auto-dispatch key is a short name,
 * while the other three carry a package-style prefix.
 */
package com.selvero.xyxpos.router

/**
 * 路由 extras 统一常量池。
 */
object RouterExtras {
    const val EXTRA_AUTO_DISPATCH_AFTER_APPLY = "extra_auto_dispatch_after_apply"
    const val EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT =
        "com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT"
    const val EXTRA_SETTING_CONFIRM_LOCAL_MASTER =
        "com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_CONFIRM_LOCAL_MASTER"
    const val EXTRA_SETTING_RETURN_TO_CALLER =
        "com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER"
}
