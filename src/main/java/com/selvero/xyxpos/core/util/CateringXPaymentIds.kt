/*
 * Provides payment ids from one lazily built CateringXPaymentSequence, whose parameters come from
 * a network hardware address and the process id.
 */
package com.selvero.xyxpos.core.util

import android.os.Process
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import java.net.InetAddress
import java.net.NetworkInterface

object CateringXPaymentIds {
    /**
     * Built on first use; the first LAN address from connectivity state picks the interface, else
     * eth0, then wlan0.
     */
    private val sequence by lazy {
        val hardwareAddress = try {
            val lanAddress =
                CoreConnectivityMonitor.state.value.lanAddresses.firstOrNull()?.address
            val networkInterface = lanAddress?.let {
                NetworkInterface.getByInetAddress(InetAddress.getByName(it))
            } ?: NetworkInterface.getByName("eth0")
            ?: NetworkInterface.getByName("wlan0")
            networkInterface?.hardwareAddress
        } catch (exception: Exception) {
            // On any error the hardware address is passed on as null.
            CoreLogger.e("PaymentIds", "支付雪花节点硬件地址读取失败，按后台默认节点规则生成", exception)
            null
        }
        val dataCenterId = CateringXPaymentSequence.dataCenterId(hardwareAddress)
        CateringXPaymentSequence(
            dataCenterId,
            CateringXPaymentSequence.workerId(dataCenterId, Process.myPid())
        )
    }

    @JvmStatic
    fun nextId(): Long = sequence.nextId()

    @JvmStatic
    fun nextPayNo(): String = "P.${sequence.nextId()}"
}
