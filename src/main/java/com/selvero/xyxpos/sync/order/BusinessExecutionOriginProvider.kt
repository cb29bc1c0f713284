/*
 * Points OrderSyncBridge's mutation-origin capture hook at this service's
 * captureBusinessExecutionOrigin function.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge

/** 注册按店铺作用域捕获业务执行来源的函数。 */
internal fun OrderSyncTaskService.initializeTaskBusinessExecutionOriginProvider() {
    OrderSyncBridge.captureMutationExecutionOrigin = ::captureBusinessExecutionOrigin
}
