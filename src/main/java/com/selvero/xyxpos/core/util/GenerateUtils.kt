package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderType
import java.util.Locale

/**
 * ID 生成工具类
 * 
 * - Long 类型 ID：40位时间戳 + 12位设备哈希/流水 id + 12位序列号
 * - 流水号：String 类型，业务标识
 */
object GenerateUtils {
    private const val MAX_8_BIT_SEQUENCE = 255
    private const val MAX_12_BIT_SEQUENCE = 4095
    private const val MAX_ORDER_SN_SEQUENCE = 9999
    private const val POSITIVE_LONG_MASK = 0x7fffffffffffffffL
    private const val TIMESTAMP_MASK = 0xfffffffffffffffL

    /**
     * Each ID kind keeps its own sequence. Callers read sequence after nextTimestamp, so both must
     * happen under this lock.
     */
    private data class SequenceState(
        var lastTimestamp: Long = 0,
        var sequence: Int = 0,
        val lock: Any = Any(),
    )

    private val orderIdState = SequenceState()
    private val deskRecordState = SequenceState()
    private val orderItemState = SequenceState()
    private val orderProcessState = SequenceState()
    private val orderSnState = SequenceState()
    private val transactionIdState = SequenceState()

    @JvmStatic
    fun generateDeskRecordId(deviceSn: String): Long {
        return synchronized(deskRecordState.lock) {
            // Sequence tops out at 4095 per millisecond so it stays inside its 12-bit field.
            val timestamp = nextTimestamp(deskRecordState, MAX_12_BIT_SEQUENCE)
            val deviceHash = buildDeviceHash(deviceSn)
            (((timestamp and 0xFFFFFFFFFF) shl 24) or
                ((deviceHash and 0xFFF) shl 12) or
                (deskRecordState.sequence.toLong() and 0xFFF)) and POSITIVE_LONG_MASK
        }
    }

    /**
     * 生成订单 ID
     * 
     * 布局：
     * - 40位时间戳（毫秒级）
     * - 12位设备哈希（基于设备SN）
     * - 12位序列号（同毫秒内的递增）
     * 
     * @param deviceSn 设备SN，用于生成设备哈希
     * @return 订单 ID
     */
    @JvmStatic
    fun generateOrderId(deviceSn: String): Long {
        synchronized(orderIdState.lock) {
            val timestamp = nextTimestamp(orderIdState, MAX_12_BIT_SEQUENCE)
            
            // 计算12位设备哈希
            val deviceHash = buildDeviceHash(deviceSn)
            
            // 生成订单 ID：时间戳 (40位) + 设备哈希(12位) + 序列号 (12位)
            return (((timestamp and 0xFFFFFFFFFF) shl 24) or
                ((deviceHash and 0xFFF) shl 12) or
                (orderIdState.sequence.toLong() and 0xFFF)) and POSITIVE_LONG_MASK
        }
    }

    /**
     * 生成订单流水 ID（用于订单项）
     * 
     * 布局：
     * - 28位订单 ID（低28位）
     * - 20位时间戳（毫秒级，低20位）
     * - 8位 lotNum
     * - 8位序列号（同毫秒内的递增）
     * 
     * @param orderId 所属订单 ID
     * @param lotNum 写入 ID 中的 8 位值
     * @return 订单流水 ID
     */
    @JvmStatic
    fun generateOrderItemId(orderId: Long, lotNum: Int): Long {
        synchronized(orderItemState.lock) {
            // The cap is 255 here because the sequence field is only 8 bits wide.
            val timestamp = nextTimestamp(orderItemState, MAX_8_BIT_SEQUENCE)
            
            // 生成订单流水 ID：订单ID(28位) + 时间戳(20位) + lotNum(8位) + 序列号(8位)
            val orderIdPart = (orderId and 0xFFFFFFF) shl 36  // 28位
            val timestampPart = (timestamp and 0xFFFFF) shl 16  // 20位
            val lotNumPart = (lotNum.toLong() and 0xFF) shl 8  // 8位：lotNum
            val sequencePart = orderItemState.sequence.toLong() and 0xFF  // 8位：序列号
            
            return (orderIdPart or timestampPart or lotNumPart or sequencePart) and POSITIVE_LONG_MASK
        }
    }

    /**
     * 生成订单流程 ID
     *
     * 布局：
     * - 40位时间戳（毫秒级）
     * - 12位所属订单流水 id 低12位
     * - 12位序列号（同毫秒内递增）
     */
    @JvmStatic
    fun generateOrderProcessId(recordId: Long?): Long {
        synchronized(orderProcessState.lock) {
            val timestamp = nextTimestamp(orderProcessState, MAX_12_BIT_SEQUENCE)
            // A null recordId leaves this field zero.
            val recordIdPart = ((recordId ?: 0L) and 0xFFF)  // 取所属流水 id 的低12位

            return (((timestamp and 0xFFFFFFFFFF) shl 24) or
                (recordIdPart shl 12) or
                (orderProcessState.sequence.toLong() and 0xFFF)) and POSITIVE_LONG_MASK
        }
    }

    /**
     * 生成流水号（用于业务标识）
     * 
     * 格式：00（业务码，占2位） + 毫秒级时间戳（13位） + 序列部分（4位）
     * 长度：2 + 13 + 4 = 19位
     * 
     * 特点：
     * - 依赖本地时间戳 + 序列号递增，每毫秒最多10000个
     * - 按时间戳自然排序
     * 
     * @return 流水号字符串
     */
    @JvmStatic
    fun generateOrderSn(): String {
        synchronized(orderSnState.lock) {
            val timestamp = nextTimestamp(orderSnState, MAX_ORDER_SN_SEQUENCE)
            
            // 4位序列部分：时间戳后4位加序列号
            val random = ((orderSnState.sequence + timestamp % 10000).toInt() % 10000)
            
            // 业务码（2位，流水号固定为0）
            val businessCode = 0
            
            // 构建流水号：业务码（2位） + 毫秒级时间戳（13位） + 序列部分（4位）
            return String.format(Locale.US, "%02d%013d%04d", businessCode, timestamp, random)
        }
    }

    /**
     * 生成支付流水 ID
     * 
     * 格式：TXN（标识，3位） + 毫秒级时间戳（13位） + 支付ID后缀（6位） + 序列号（4位）
     * 长度：3 + 13 + 6 + 4 = 26位
     * 
     * @param paymentId 支付ID，取其后6位
     * @return 支付流水 ID 字符串
     */
    @JvmStatic
    fun generateTransactionId(paymentId: Long): String {
        synchronized(transactionIdState.lock) {
            val timestamp = nextTimestamp(transactionIdState, MAX_ORDER_SN_SEQUENCE)

            // 支付ID后缀（6位，使用支付ID的后6位）
            val paymentSuffix = paymentId % 1000000

            // 构建支付流水 ID：TXN标识（3位） + 时间戳（13位） + 支付ID后缀（6位） + 序列号（4位）
            return String.format(Locale.US, "TXN%013d%06d%04d", timestamp, paymentSuffix, transactionIdState.sequence)
        }
    }
    
    /**
     * 构建设备哈希
     * 
     * 基于设备SN的 hashCode 与长度，结果限制在16位内，调用方再取低12位
     * 
     * @param deviceSn 设备SN
     * @return 设备哈希值
     */
    private fun buildDeviceHash(deviceSn: String): Long {
        // The unsigned hashCode times 31 plus length is kept to 16 bits; callers keep 12, so
        // different SNs can share a hash.
        return ((deviceSn.hashCode().toLong() and 0xFFFFFFFFL) * 31 + deviceSn.length) and 0xFFFF
    }

    /**
     * 取当前时间戳并更新序列号；同毫秒内序列号超过上限时等待下一毫秒
     *
     * @return 当前时间戳（毫秒）
     */
    private fun nextTimestamp(state: SequenceState, maxSequence: Int): Long {
        var timestamp = currentTimestamp()

        if (timestamp == state.lastTimestamp) {
            state.sequence = state.sequence + 1
            if (state.sequence > maxSequence) {
                // Past the cap, the caller waits for a later millisecond instead of letting the
                // sequence overflow into neighbouring bits.
                timestamp = waitNextMillis(state.lastTimestamp)
                state.sequence = 0
            }
        } else {
            state.sequence = 0
        }

        state.lastTimestamp = timestamp
        return timestamp
    }

    private fun waitNextMillis(lastTimestamp: Long): Long {
        var timestamp = currentTimestamp()
        var interrupted = false
        // Sleeps while the caller holds the state lock, so other callers of the same kind block
        // until the clock moves.
        while (timestamp <= lastTimestamp) {
            try {
                Thread.sleep(1)
            } catch (_: InterruptedException) {
                // The interrupt is held back so the wait can finish, then restored for the caller.
                interrupted = true
            }
            timestamp = currentTimestamp()
        }
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
        return timestamp
    }

    /**
     * 生成取餐单号（#D/T + 后5位）
     *
     * 规则：
     * - 前缀根据订单类型：堂食 → D，外卖 → T
     * - 后5位：取订单 ID 十进制后 5 位，不足 5 位左侧补零
     *   例如：#D55555、#T12345
     *
     * @param orderType 订单类型（决定前缀 D/T）
     * @param orderId 订单 ID（用于提取后5位）
     * @return 完整取餐单号字符串
     */
    @JvmStatic
    fun generateTakeNo(orderType: OrderType, orderId: Long): String {
        // As an expression this when must cover every OrderType, so a new type needs a prefix
        // here.
        val prefix = when (orderType) {
            OrderType.TAKE_OUT -> "T"
            OrderType.DINE_IN, OrderType.NO_TABLE_IN -> "D"
        }
        // 取订单 ID 的后 5 位
        val lastFive = (orderId % 100000).toString().padStart(5, '0')
        return "#$prefix$lastFive"
    }

    private fun currentTimestamp(): Long = System.currentTimeMillis() and TIMESTAMP_MASK

}
