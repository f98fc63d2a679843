/*
 * Forwards events to the service held by StatServiceFactory, and drops them silently while none is
 * set.
 */
package co.rendania.stat

import java.util.HashMap

object StatTracker {

    /**
     * params defaults to null, so callers may omit it.
     */
    fun trackEvent(event: String, actionType: String, params: HashMap<String, Any?>? = null) {
        StatServiceFactory.get()?.onTrackEvent(event, actionType, params)
    }

    fun trackLongTask(event: String, duration: Long, params: HashMap<String, Any?>? = null) {
        StatServiceFactory.get()?.onLongTrackEvent(event, duration, params)
    }
}
