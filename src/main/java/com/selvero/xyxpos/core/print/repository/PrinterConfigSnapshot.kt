package com.selvero.xyxpos.core.print.repository

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig

/**
 * 按数据作用域令牌标记的打印设备配置快照.
 *
 * <p>由{@link PrinterConfigSnapshots} 发布，读取时根据 {@code ShopDataScopeToken} 丢弃不属于当前作用域的数据。
 *
 * @param token 数据作用域令牌.
 * @param devices 打印设备列表.
 */
data class PrinterConfigSnapshot(
    val token: ShopDataScopeToken,
    val devices: List<PrinterDeviceConfig>,
)
