/*
 * Describes who may write inventory for a shop: either a serving master, identified by a node, a
 * revision and a proof digest, or an unavailable result with a reason. Both variants check their
 * fields when built, so invalid input throws IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.goods

sealed interface GoodsInventoryWriteAuthority {
    val shopId: Long
    /**
     * Only ServingMaster overrides this, so Unavailable reports null.
     */
    val leaderSn: String? get() = null

    data class ServingMaster(
        override val shopId: Long,
        override val leaderSn: String,
        val revision: Long,
        val proofDigest: String
    ) : GoodsInventoryWriteAuthority {
        init {
            require(shopId > 0) { "运行主机权威缺少有效店铺" }
            require(leaderSn.isNotBlank()) { "运行主机节点不能为空" }
            require(revision > 0) { "运行主机修订无效" }
            require(proofDigest.isNotBlank()) { "运行主机证明摘要不能为空" }
        }
    }

    data class Unavailable(
        override val shopId: Long,
        val reason: String
    ) : GoodsInventoryWriteAuthority {
        init {
            require(shopId > 0) { "库存权威拒绝结果缺少有效店铺" }
            require(reason.isNotBlank()) { "库存权威拒绝原因不能为空" }
        }
    }
}
