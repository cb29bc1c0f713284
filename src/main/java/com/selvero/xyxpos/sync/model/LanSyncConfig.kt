/*
 * Holds the UDP and TCP ports, broadcast target and timeouts used by LAN sync, and checks the
 * connect timeouts whenever an instance is built.
 */
package com.selvero.xyxpos.sync.model

/** 局域网同步的端口与超时配置。 */
data class LanSyncConfig(
    /** UDP 广播端口，用于主机发现和通道协商。 */
    val broadcastPort: Int = 18961,
    /** TCP 业务端口，用于握手、申请任务和结果上报。 */
    val tcpPort: Int = 18962,
    /** 发现阶段的超时时间。 */
    val discoveryTimeoutMillis: Long = 1_200L,
    /** UDP 广播目标地址。 */
    val broadcastAddress: String = "255.255.255.255",
    /** 前台局域网连接超时，必须在 1..3000ms 内。 */
    val connectTimeoutMillis: Int = 3_000,
    /** 后台局域网连接超时，不能小于前台连接超时。 */
    val backgroundConnectTimeoutMillis: Int = 3_000,
) {
    init {
        require(connectTimeoutMillis in 1..3_000) {
            "局域网连接超时必须在 1..3000ms 内"
        }
        // Equal values pass, as with both defaults at 3000; a background 2000 against a foreground
        // 3000 throws.
        require(backgroundConnectTimeoutMillis >= connectTimeoutMillis) {
            "后台局域网连接超时不能小于前台连接超时"
        }
    }
}
