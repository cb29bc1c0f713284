package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart

/**
 * 设置中心某个本地快照读取动作。
 *
 * part 标记该读取所属的快照分区。
 */
class SettingLocalSnapshotRead(
    val part: SettingLocalSnapshotPart,
    val readAndPublish: suspend () -> Unit,
)
