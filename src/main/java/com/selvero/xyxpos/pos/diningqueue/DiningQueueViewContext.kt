package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession

/** 将数值与登录会话组合成一对。 */
private suspend fun toViewContext(value: Long, session: PosStaffLoginSession): Pair<Long, PosStaffLoginSession> = value to session
