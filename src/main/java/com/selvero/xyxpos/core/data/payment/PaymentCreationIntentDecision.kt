/*
 * Result of one state-machine transition: the decision type, the intent it refers to, and a reason
 * that init requires exactly when the type is CONFLICT.
 */
package com.selvero.xyxpos.core.data.payment

data class PaymentCreationIntentDecision(
    val type: PaymentCreationIntentDecisionType,
    val intent: PaymentCreationIntent,
    val conflictReason: PaymentCreationIntentConflictReason? = null,
) {
    init {
        require((type == PaymentCreationIntentDecisionType.CONFLICT) == (conflictReason != null)) {
            "支付创建意图裁决类型与冲突原因不一致"
        }
    }

    /** CONFLICT 以外的裁决均视为接受。 */
    val accepted: Boolean
        get() = type != PaymentCreationIntentDecisionType.CONFLICT

    /** 只有 APPLIED 表示意图发生了变化。 */
    val changed: Boolean
        get() = type == PaymentCreationIntentDecisionType.APPLIED

    /**
     * True only for a freshly applied move into REQUESTING. A replay of an intent already in
     * REQUESTING does not authorize another remote create.
     */
    val remoteCreateAuthorized: Boolean
        get() = type == PaymentCreationIntentDecisionType.APPLIED &&
            intent.state == PaymentCreationIntentState.REQUESTING
}
