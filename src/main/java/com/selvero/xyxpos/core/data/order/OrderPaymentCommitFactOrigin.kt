/*
 * Marks whether a payment commit fact was confirmed remotely or offline.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderPaymentCommitFactOrigin { REMOTE_CONFIRMED, OFFLINE_CONFIRMED }
