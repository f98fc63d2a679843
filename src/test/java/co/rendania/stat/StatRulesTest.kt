/*
 * Checks the order rules of the statistics path. Events and a user given before sdkInit are
 * dropped, a second sdkInit is ignored, and StatTracker sends nothing until StatServiceFactory has
 * a service. Two receivers tell the first sdkInit's URL apart from the second's.
 */
package co.rendania.stat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One test in its own JVM (surefire forks one per class), so FTStatManager and StatServiceFactory
 * start unset whatever order the tests run in.
 */
@RunWith(RobolectricTestRunner::class)
class StatRulesTest {

    @Test
    fun callsBeforeSetupAreDroppedAndOnlyTheFirstSdkInitApplies() {
        DatawayReceiver().use { first ->
            DatawayReceiver().use { second ->
                FTStatManager.onTrackEvent("before-init", "click", null)
                FTStatManager.onLongTrackEvent("before-init-task", 10L, null)
                FTStatManager.bindUser("early-user", null, null)

                FTStatManager.sdkInit(false, first.url, "token", "rum-app", false, false)
                FTStatManager.sdkInit(false, second.url, "other-token", "other-app", false, false)
                // This event is tracked before StatServiceFactory.set, so it is lost even though
                // sdkInit has run.
                StatTracker.trackEvent("no-service", "click")

                StatServiceFactory.set(FTStatManager)
                StatTracker.trackEvent("after-init", "click")
                FTStatManager.sendStat()

                val sent = first.records(0)
                assertEquals(listOf("after-init"), sent.map { it.getString("name") })
                assertEquals("rum-app", sent[0].getString("app_id"))
                // The early bindUser left no user on the record.
                assertFalse(sent[0].has("user_id"))
                // The second receiver gets nothing, so the second sdkInit's URL, token and app id
                // are all ignored.
                assertTrue(second.bodies.isEmpty())
            }
        }
    }
}
