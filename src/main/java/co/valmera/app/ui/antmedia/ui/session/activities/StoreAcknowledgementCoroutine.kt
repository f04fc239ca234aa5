/*
 * Wraps storeAcknowledgements in a coroutine body, capturing the mapped metadata so it is stored
 * when the coroutine runs.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.hms.HMSMetaDataValues
import kotlinx.coroutines.CoroutineScope

internal fun StoreAcknowledgementCoroutine(
    activity: LiveSessionActivity,
    mappedData: HMSMetaDataValues
): suspend CoroutineScope.() -> Unit {

    return {
        activity.storeAcknowledgements(mappedData)
    }
}
