/*
 * Wraps the failure to save a local order report acknowledgement.
 */
package com.selvero.xyxpos.core.data.order

class OrderReportAcknowledgementPersistenceException(
  cause: Throwable
) : RuntimeException("后台订单已确认，本地确认记录保存失败", cause)
