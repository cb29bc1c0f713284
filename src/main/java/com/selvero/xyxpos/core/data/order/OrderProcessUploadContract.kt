/*
 * Gates process uploads: requireAvailable throws IllegalStateException with its message whenever
 * available is false.
 */
package com.selvero.xyxpos.core.data.order

internal object OrderProcessUploadContract {
    // 接口路径以 placeholder/ 开头时视为后端尚未提供该接口
    val available: Boolean
        get() = !"/rest/app/order/process".startsWith("placeholder/")

    fun requireAvailable() {
        check(available) {
            "CateringX 尚未提供独立订单流程上传接口，流程保留在本地待办"
        }
    }
}
