/*
 * Bundles order-link records with the single upload task they accompany.
 */
package com.selvero.xyxpos.core.data.order

internal data class OrderPreparedProcessPersistence(
    val links: List<OrderProcessOrderLinkEntity>,
    val task: OrderProcessUploadTaskEntity,
)
