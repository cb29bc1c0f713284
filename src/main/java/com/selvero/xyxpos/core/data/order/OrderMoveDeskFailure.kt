package com.selvero.xyxpos.core.data.order

/** 转台领域失败；界面文案由 reason 映射到资源，而不是解析 message。 */
class OrderMoveDeskFailure(
    val reason: OrderMoveDeskFailureReason,
    message: String,
) : IllegalStateException(message)
