/*
 * Builds 63-bit payment ids from milliseconds since EPOCH, a data-center part, a worker part and a
 * per-millisecond counter. nextId is synchronized because it reads and updates lastTimestamp and
 * sequence.
 */
package com.selvero.xyxpos.core.util

class CateringXPaymentSequence(
    private val dataCenterId: Long,
    private val workerId: Long,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private var lastTimestamp: Long = -1L
    private var sequence: Long = 0L

    init {
        // Each node part gets 5 bits, so it must lie in 0..31.
        require(dataCenterId in 0L until MAX_NODE_PART)
        require(workerId in 0L until MAX_NODE_PART)
    }

    @Synchronized
    fun nextId(): Long {
        var timestamp = clock()
        require(timestamp >= EPOCH && timestamp - EPOCH <= MAX_TIMESTAMP) {
            "支付雪花时间戳超出后台范围"
        }
        check(timestamp >= lastTimestamp) {
            "支付雪花时钟回拨 last=$lastTimestamp actual=$timestamp"
        }

        // In the same millisecond the counter goes up modulo 4096, so 4095 wraps to 0. A new
        // millisecond starts again at 0.
        val nextSequence = if (timestamp == lastTimestamp) {
            (sequence + 1L) and SEQUENCE_MASK
        } else {
            0L
        }
        // Sequence exhausted within this millisecond: wait (bounded) for the clock to advance.
        if (timestamp == lastTimestamp && nextSequence == 0L) {
            // Sleeps 1 ms per round and throws once 5 ms have passed.
            val deadline = System.nanoTime() + 5_000_000L
            do {
                check(System.nanoTime() < deadline) {
                    "支付雪花同毫秒序号已耗尽，等待下次操作"
                }
                Thread.sleep(1L)
                timestamp = clock()
            } while (timestamp <= lastTimestamp)
            require(timestamp - EPOCH <= MAX_TIMESTAMP) {
                "支付雪花时间戳超出后台范围"
            }
        }
        sequence = nextSequence
        lastTimestamp = timestamp
        // Bit layout: 41 bits of time offset, 5 for data center, 5 for worker and 12 for sequence,
        // which leaves the sign bit clear.
        return ((timestamp - EPOCH) shl 22) or
            (dataCenterId shl 17) or
            (workerId shl 12) or
            sequence
    }

    companion object {
        const val EPOCH: Long = 1_288_834_974_657L
        private const val MAX_TIMESTAMP = (1L shl 41) - 1L
        private const val MAX_NODE_PART = 32L
        private const val SEQUENCE_MASK = 0xFFFL

        fun dataCenterId(mac: ByteArray?): Long {
            if (mac == null || mac.size < 2) return 1L
            val last = (mac[mac.size - 2].toLong() and 0xFFL) or
                ((mac[mac.size - 1].toLong() and 0xFFL) shl 8)
            // Reads the last two bytes little-endian: 0x40 then 0x01 gives 320, and 320 shr 6 is
            // 5, which modulo 32 stays 5.
            return (last shr 6) % MAX_NODE_PART
        }

        fun workerId(dataCenterId: Long, processId: Int): Long {
            // Masking to 16 bits turns a negative hash non-negative before the modulo.
            return ("$dataCenterId$processId".hashCode().toLong() and 0xFFFFL) % MAX_NODE_PART
        }
    }
}
