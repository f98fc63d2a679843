/*
 * Follows events from StatTracker through FTStatManager to a loopback receiver. Tracked events
 * wait in a queue until sendStat posts them as one body, each stamped with the app id and the user
 * bound when it was tracked. After unbindUser, later records carry no user.
 */
package co.rendania.stat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatTrackingTest {

    @Test
    fun trackedEventsReachTheDatawayWithTheBoundUser() {
        DatawayReceiver().use { dataway ->
            FTStatManager.sdkInit(true, dataway.url, "client-token", "rum-app", false, false)
            StatServiceFactory.set(FTStatManager)
            FTStatManager.bindUser("user-7", null, null)
            StatTracker.trackEvent("translate", "click", hashMapOf("result" to "ok"))
            // The long-task record carries duration where the action record carries action_type.
            StatTracker.trackLongTask("license", 250L)
            FTStatManager.sendStat()

            val sent = dataway.records(0)
            assertEquals(listOf("translate", "license"), sent.map { it.getString("name") })
            assertEquals("click", sent[0].getString("action_type"))
            assertEquals("ok", sent[0].getJSONObject("properties").getString("result"))
            assertEquals(250L, sent[1].getLong("duration"))
            sent.forEach {
                assertEquals("user-7", it.getString("user_id"))
                assertEquals("rum-app", it.getString("app_id"))
            }
            // The client token given to sdkInit travels in the X-Client-Token header.
            assertEquals("client-token", dataway.tokens[0])

            FTStatManager.unbindUser()
            StatTracker.trackEvent("close", "click")
            FTStatManager.sendStat()

            // records(1) is the second POST. The first upload's records were removed from the
            // queue after its 200, so only "close" is sent again.
            val later = dataway.records(1)
            assertEquals(listOf("close"), later.map { it.getString("name") })
            assertFalse(later[0].has("user_id"))
        }
    }
}
