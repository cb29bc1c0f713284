package com.selvero.xyxpos.update.base

import com.selvero.xyxpos.update.model.CheckEntity

/**
 * 执行一次更新检查网络请求，返回更新清单的原始响应文本。
 *
 * Runs on the caller's thread; a failure is thrown to the caller.
 */
abstract class CheckWorker {
    abstract fun check(entity: CheckEntity): String
}
