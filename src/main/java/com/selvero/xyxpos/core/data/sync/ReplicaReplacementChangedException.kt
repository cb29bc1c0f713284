/*
 * Carries the shop id and both revisions of a detected local change. Because it extends
 * IllegalStateException, handlers for that type also catch it.
 */
package com.selvero.xyxpos.core.data.sync

class ReplicaReplacementChangedException(
    val shopId: Long,
    val expectedLocalRevision: Long,
    val actualLocalRevision: Long
) : IllegalStateException(
    "副本下载期间本机共享数据已变化，保留当前数据并重新获取快照 " +
        "shopId=$shopId expectedLocalRevision=$expectedLocalRevision " +
        "actualLocalRevision=$actualLocalRevision"
)
