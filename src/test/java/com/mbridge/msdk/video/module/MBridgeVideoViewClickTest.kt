/*
 * Checks that a click on the label sets the trigger view's click source to 1 and a click on the
 * trigger view sets it to 2. It also checks that each click logs one video_play_click event under
 * the MBridgeVideoView tag.
 */
package com.mbridge.msdk.video.module

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MBridgeVideoViewClickTest {
    @Test
    fun labelClickIsSourceOneOtherViewTwoAndEachTracksThePlayClick() {
        val view = MBridgeVideoView(RuntimeEnvironment.getApplication())
        view.label.performClick()
        assertEquals(1, view.triggerView.triggerClickSource)
        view.triggerView.performClick()
        assertEquals(2, view.triggerView.triggerClickSource)
        // Two clicks give two identical log lines, in order.
        assertEquals(listOf("trackEvent: video_play_click", "trackEvent: video_play_click"),
            ShadowLog.getLogsForTag("MBridgeVideoView").map { it.msg })
    }
}
