/*
 * Decides whether a requested payment-creation intent may replace the stored one. A request for a
 * different attempt or binding is a conflict. Otherwise the remote payment id is checked first,
 * then the state is compared against a fixed forward graph. A request at or behind the current
 * state is replayed with the current intent, so late writes never move state backwards. Only a
 * single forward step is applied.
 */
package com.selvero.xyxpos.core.data.payment

import java.util.ArrayDeque

object PaymentCreationIntentStateMachine {
    /**
     * 仅按状态前进裁决，不比较任何时间。
     */
    fun transition(
        current: PaymentCreationIntent?,
        requested: PaymentCreationIntent,
    ): PaymentCreationIntentDecision =
        if (current == null) {
            // With no stored intent, only a PREPARED request can start the lifecycle. Any other
            // state conflicts and carries the requested intent, since there is no current one.
            if (requested.state == PaymentCreationIntentState.PREPARED) {
                applied(requested)
            } else {
                conflict(requested, PaymentCreationIntentConflictReason.INITIAL_STATE_MUST_BE_PREPARED)
            }
        } else if (current.attemptId != requested.attemptId) {
            // From here on, conflicts and replays carry the current intent, never the requested
            // one.
            conflict(current, PaymentCreationIntentConflictReason.ATTEMPT_ID_CONFLICT)
        } else if (!hasSameAttemptBinding(current, requested)) {
            conflict(current, PaymentCreationIntentConflictReason.ATTEMPT_BINDING_MISMATCH)
        } else {
            val isDirectNextState = requested.state in directNextStates(current.state)
            val isSameState = current.state == requested.state
            // True when the requested state is at or behind the current one along the graph, e.g.
            // current REMOTE_BOUND with requested REQUESTING.
            val isReachableByUnorderedPersistence = canReach(requested.state, current.state)
            // The remote id check comes before state ordering, so even a same-state request with a
            // different remote id is a conflict rather than a replay.
            if (
                hasRemoteBindingConflict(
                    current = current,
                    requested = requested,
                    isDirectNextState = isDirectNextState,
                    isReachableByUnorderedPersistence = isReachableByUnorderedPersistence,
                )
            ) {
                conflict(current, PaymentCreationIntentConflictReason.REMOTE_PAYMENT_BINDING_MISMATCH)
            } else {
                when {
                    // Examples: current REMOTE_BOUND with requested REQUESTING gives a replay, and
                    // current REQUESTING with requested REMOTE_BOUND is applied. Current PREPARED
                    // with requested REMOTE_BOUND skips a step and conflicts. Current SUCCEEDED
                    // with requested CANCELED is neither behind nor next, so it conflicts.
                    isSameState || isReachableByUnorderedPersistence -> replay(current)
                    isDirectNextState -> applied(requested)
                    else -> conflict(current, PaymentCreationIntentConflictReason.ILLEGAL_STATE_TRANSITION)
                }
            }
        }

    /**
     * Amounts compare with compareTo, so 10.0 and 10.00 count as the same binding although
     * BigDecimal equals would tell them apart.
     */
    private fun hasSameAttemptBinding(
        current: PaymentCreationIntent,
        requested: PaymentCreationIntent,
    ): Boolean =
        current.shopId == requested.shopId &&
            current.orderId == requested.orderId &&
            current.orderRevision == requested.orderRevision &&
            current.amount.compareTo(requested.amount) == 0

    private fun hasRemoteBindingConflict(
        current: PaymentCreationIntent,
        requested: PaymentCreationIntent,
        isDirectNextState: Boolean,
        isReachableByUnorderedPersistence: Boolean,
    ): Boolean {
        val currentRemotePaymentId = current.remotePaymentId
        val requestedRemotePaymentId = requested.remotePaymentId
        return when {
            // Two different bound ids always conflict, whatever the states.
            currentRemotePaymentId != null && requestedRemotePaymentId != null ->
                currentRemotePaymentId != requestedRemotePaymentId
            // A new remote id may appear only on the direct step into REMOTE_BOUND. Current
            // REQUESTING without an id and requested REMOTE_BOUND with id 42 passes, while
            // PREPARED to CANCELED carrying an id conflicts.
            currentRemotePaymentId == null && requestedRemotePaymentId != null ->
                !isDirectNextState ||
                    requested.state != PaymentCreationIntentState.REMOTE_BOUND
            /**
             * 当前已有远端绑定而请求缺失绑定时，只有请求状态已被当前状态越过（较旧视图）才不算冲突。
             */
            currentRemotePaymentId != null && requestedRemotePaymentId == null ->
                !isReachableByUnorderedPersistence
            else -> false
        }
    }

    /**
     * Forward graph: PREPARED to REQUESTING, REQUESTING to REMOTE_BOUND, and REMOTE_BOUND to
     * SUCCEEDED or EXPIRED. CANCELED can follow each of the three non-terminal states, and
     * terminal states have no successors.
     */
    private fun directNextStates(state: PaymentCreationIntentState): Set<PaymentCreationIntentState> =
        when (state) {
            PaymentCreationIntentState.PREPARED -> setOf(
                PaymentCreationIntentState.REQUESTING,
                PaymentCreationIntentState.CANCELED,
            )
            PaymentCreationIntentState.REQUESTING -> setOf(
                PaymentCreationIntentState.REMOTE_BOUND,
                PaymentCreationIntentState.CANCELED,
            )
            PaymentCreationIntentState.REMOTE_BOUND -> setOf(
                PaymentCreationIntentState.SUCCEEDED,
                PaymentCreationIntentState.EXPIRED,
                PaymentCreationIntentState.CANCELED,
            )
            PaymentCreationIntentState.SUCCEEDED,
            PaymentCreationIntentState.EXPIRED,
            PaymentCreationIntentState.CANCELED,
            -> emptySet()
        }

    /** 沿 directNextStates 广度遍历，判断 start 能否到达 target。 */
    private fun canReach(
        start: PaymentCreationIntentState,
        target: PaymentCreationIntentState,
    ): Boolean {
        // Equal states count as reachable, so canReach(x, x) is true.
        if (start == target) return true
        val visited = linkedSetOf(start)
        // States are taken with removeFirst, so they are visited in FIFO order, and visited keeps
        // each state enqueued at most once.
        val stack = ArrayDeque<PaymentCreationIntentState>()
        stack.add(start)
        while (stack.isNotEmpty()) {
            val next = stack.removeFirst()
            for (candidate in directNextStates(next)) {
                if (candidate == target) return true
                if (visited.add(candidate)) stack.add(candidate)
            }
        }
        return false
    }

    private fun applied(intent: PaymentCreationIntent): PaymentCreationIntentDecision =
        PaymentCreationIntentDecision(PaymentCreationIntentDecisionType.APPLIED, intent)

    private fun replay(intent: PaymentCreationIntent): PaymentCreationIntentDecision =
        PaymentCreationIntentDecision(PaymentCreationIntentDecisionType.IDEMPOTENT_REPLAY, intent)

    private fun conflict(
        intent: PaymentCreationIntent,
        reason: PaymentCreationIntentConflictReason,
    ): PaymentCreationIntentDecision =
        PaymentCreationIntentDecision(PaymentCreationIntentDecisionType.CONFLICT, intent, reason)
}
