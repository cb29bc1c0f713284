/*
 * Function object passing a possibly null RealDataSyncTask straight to the activity's
 * retryStoreConfigurationItem.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask

private class RetryStoreConfigurationItemReference(
    private val receiver: SettingActivity
) : (RealDataSyncTask?) -> Unit {
    override fun invoke(p1: RealDataSyncTask?) {
        receiver.retryStoreConfigurationItem(p1)
    }
}
