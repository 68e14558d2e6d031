/*
 * Feeds VoiceGuidanceEngine made-up fixes and nearest-corner results and checks which phrases each
 * update returns. It also runs VoiceNoteRecorder against a path it cannot write.
 * PlatformMediaRecorder is installed as the MediaRecorder shadow, so prepare() throws, as it does
 * on a device, when the output file cannot be opened.
 */
package com.selralin.mtoviewer

import android.media.MediaRecorder
import com.selralin.mtoviewer.audio.VoiceNoteRecorder
import com.selralin.mtoviewer.geo.LatLon
import com.selralin.mtoviewer.geo.NearestCornerResult
import com.selralin.mtoviewer.voice.VoiceGuidanceEngine
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** Robolectric's MediaRecorder skips what the platform's prepare() does first: open the output path for writing. */
@Implements(MediaRecorder::class)
class PlatformMediaRecorder : ShadowMediaRecorder() {
    @Implementation override fun prepare() {
        // Opening with "rw" creates the file when it can and throws when its folder is missing,
        // before the shadow's own prepare runs.
        RandomAccessFile(outputPath, "rw").close()
        super.prepare()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlatformMediaRecorder::class])
class VoiceTest {
    private val engine = VoiceGuidanceEngine()
    private val none = emptyList<String>()

    /**
     * Builds a fix at (0,0) with an optional speed. When meters is given it becomes a nearest
     * corner at that distance; the 90.4 and "7" show up in phrases as bearing 90 and tenure 7.
     */
    private fun update(speed: Float? = null, meters: Double? = null, at: Long = 0) = engine.update(
        LatLon(0.0, 0.0, speedMps = speed), meters?.let { NearestCornerResult(LatLon(0.0, 0.0), it, 90.4, "7", false) }, at)

    /**
     * With speeds 1, 0.1, 1, 1, 0.1, 0.1, Walking comes only on the second fast fix in a row and
     * Stopped on the second slow one. The lone fast fix between slow ones says nothing.
     */
    @Test fun walkingAndStoppedNeedTwoConsecutiveFixes() = assertEquals(
        listOf(none, none, none, listOf("Walking"), none, listOf("Stopped")),
        listOf(1f, 0.1f, 1f, 1f, 0.1f, 0.1f).map { update(speed = it) })

    @Test fun arrivalFiresOnceAndReArmsBeyond15m() {
        val arrived = listOf("Arrived at claim corner, tenure 7")
        // 9 m announces arrival. 12 m and 9 m stay silent because the alert is not re-armed until
        // beyond 15 m. 16 m re-arms it, so 10 m announces again.
        assertEquals(listOf(arrived, none, none, none, arrived), listOf(9.0, 12.0, 9.0, 16.0, 10.0).map { update(meters = it) })
    }

    @Test fun distanceCalloutsComeEvery20Seconds() {
        // Two fast fixes first, so the engine has reported Walking before the distance updates.
        repeat(2) { update(speed = 1f) }
        val callout = listOf("120 meters, bearing 90 degrees")
        // At 120 m the callout comes at 20 000 ms and at 40 000 ms, and not 1 ms before either.
        assertEquals(listOf(none, callout, none, callout),
            listOf(19_999L, 20_000L, 39_999L, 40_000L).map { update(meters = 120.0, at = it) })
    }

    @Test fun recorderStopWithoutRecordingAndFailedStartLeaveNothing() {
        val recorder = VoiceNoteRecorder(app)
        val file = File(app.cacheDir, "missing/memo.m4a")
        // The elements are evaluated left to right. Stopping before any start returns false.
        // Starting into a missing folder fails. No file is left and isRecording stays false, and
        // stopping after the failed start returns false too.
        assertEquals(listOf(false, false, false, false, false),
            listOf(recorder.stopRecording(), recorder.startRecording(file), file.exists(), recorder.isRecording, recorder.stopRecording()))
    }
}
