/*
 * After a successful login, clears the consecutive-failure count for the matched staff account,
 * keyed by its id.
 */
package com.selvero.xyxpos.login

import android.content.Context
import com.selvero.xyxpos.core.data.staff.PosStaffAccount

/**
 * 作用：登录成功后清理连续失败状态。
 * 输入：上下文和匹配到的本地员工。
 * 输出：无直接返回值。
 * 主要逻辑：按员工 ID 记录登录成功。
 */
internal fun recordLoginSuccess(context: Context, selectedStaff: PosStaffAccount) {
    LoginAttemptLimiter.recordSuccess(context, selectedStaff.id)
}
