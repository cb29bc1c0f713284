package com.selvero.xyxpos.ordersystem

import android.content.Context
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService

/**
 * 配送单实时刷新：与实时数据共用云端推送连接，由推送角色策略决定本机是否监听。
 */
internal object DeliveryMqttRefreshService {
    /**
     * Starts the shared cloud listener where the push role policy allows it and stops it
     * elsewhere.
     */
    fun startListening(context: Context) {
        RealDataMqttRefreshService.reconcile(context)
    }
}
