/*
 * Two debug loggers that share the mMember tag and differ only in their bracketed prefix, which
 * tells search-flow lines apart from left pane lines.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.log.CoreLogger

/**
 * 会员中心搜索流程的调试轨迹，写入会员日志标签。
 */
internal object MemberCenterDebugTrace {
    fun trace(message: String) {
        CoreLogger.d("mMember", "[MemberCenter] $message")
    }
}

/**
 * 会员中心左栏（搜索框与会员列表）的调试轨迹，写入会员日志标签。
 */
internal object MemberCenterLeftPaneTrace {
    fun trace(message: String) {
        CoreLogger.d("mMember", "[MemberCenterLeftPane] $message")
    }
}
