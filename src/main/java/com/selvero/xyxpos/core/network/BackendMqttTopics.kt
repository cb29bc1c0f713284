package com.selvero.xyxpos.core.network

/**
 * MQTT topics on which the backend pushes a shop's changes: one for the shop's terminals and one
 * tree with a topic per desk.
 */
object BackendMqttTopics {
    private const val ROOT = "/CATERINGX"

    fun pad(shopId: Long): String = "$ROOT/PAD/$shopId"

    /** Subscription for all desks of the shop. */
    fun desk(shopId: Long): String = "${deskPrefix(shopId)}#"

    /** The desk id of a desk topic of this shop, or null for any other topic. */
    fun deskId(shopId: Long, topic: String): Long? =
        topic.removePrefix(deskPrefix(shopId))
            .takeIf { it != topic }
            ?.toLongOrNull()
            ?.takeIf { it > 0L }

    private fun deskPrefix(shopId: Long) = "$ROOT/DESK/$shopId/"
}
