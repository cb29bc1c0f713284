/*
 * An IllegalStateException carrying a fixed user-facing message and no other state.
 */
package com.selvero.xyxpos.core.data.order

class DeskEditingRejectedException : IllegalStateException("开桌记录已变化，请刷新后重试")
