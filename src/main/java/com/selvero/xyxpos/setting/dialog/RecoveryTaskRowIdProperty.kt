/*
 * Exposes the row id property as a function value, for example as a per-item key.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState

internal val recoveryTaskRowIdProperty = RecoveryTaskRowUiState::id
