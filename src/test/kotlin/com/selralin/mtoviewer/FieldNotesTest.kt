/*
 * Exercises field notes on a downloaded region's map: placing a note at the current GPS fix,
 * recording, replaying and deleting its voice memo, and spoken guidance to a note. openMap
 * launches straight into the map, fix feeds positions through the shadow LocationManager, and tap
 * projects a coordinate to screen pixels. Results are read from NotesIndex, from the audio
 * directory on disk and from the map's field-notes source.
 */
package com.selralin.mtoviewer

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.selralin.mtoviewer.data.NotesIndex
import com.selralin.mtoviewer.geo.LatLon
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

private const val R = "BC_OK"
private const val LON = -119.5
/**
 * Latitude of the note; every point shares LON, so a tap at NOTE lands on the note's marker.
 */
private const val NOTE = 49.9

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlatformMediaRecorder::class])
class FieldNotesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var mapView: MapView
    private lateinit var map: MapLibreMap
    private lateinit var audioDir: File
    /**
     * Fix counter: fix n gets time n·3000 ms and elapsedRealtimeNanos n·3 s, so successive fixes
     * are strictly later; for example, the third is at 9000 ms.
     */
    private var n = 0L
    private val notes get() = NotesIndex(app).notesForRegion(R)

    private fun openMap() {
        audioDir = markDownloaded(R, featureCollection(claimFeature("1", "A", 49.8, LON))).notesAudioDir(R)
        grantLocation()
        // With last_region set to R, the launch lands on R's map, so no home-screen taps are
        // needed before the map view is looked up.
        app.getSharedPreferences("mto_prefs", 0).edit().putString("last_region", R).commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        scenario.onActivity { mapView = it.window.decorView.findMapView()!! }
        map = mapView.map()
    }

    private fun fix(lat: Double, speed: Float = 0f) {
        n++
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = lat; longitude = LON; time = n * 3000; elapsedRealtimeNanos = n * 3_000_000_000; this.speed = speed
        })
        rule.waitForIdle()
    }

    private fun tap(lat: Double) {
        val p = map.projection.toScreenLocation(LatLng(lat, LON))
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            .forEach { mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, p.x, p.y, 0)) }
        idle()
        rule.waitForIdle()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }

    private fun recordInNewNote(): File {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Add note")
        click("Record voice memo")
        // Precondition: the audio directory is empty before this note, so the single file there is
        // the memo just started.
        return audioDir.listFiles()!!.single()
    }

    @Test fun noteWithMemoIsSavedDrawnPlayedAndDeleted() {
        openMap()
        click("Add note")
        // With no fix yet, Add note only shows the GPS-needed message; the fix below is what lets
        // the note be placed.
        rule.onNodeWithText("A GPS fix is needed to add a note here.").assertIsDisplayed()
        fix(NOTE)
        // The 64 bytes give the memo content; the re-record test writes zero bytes instead, and
        // its note then saves without audio.
        val memo = recordInNewNote().apply { writeBytes(ByteArray(64)) }
        rule.onNodeWithText("What did you see here?").performTextInput("Quartz vein")
        click("Stop recording")
        click("Save")
        rule.onNodeWithText("What did you see here?").assertDoesNotExist()
        val note = notes.single()
        assertEquals(listOf(LatLon(NOTE, LON), "Quartz vein", memo.absolutePath), listOf(note.position, note.text, note.audioPath))
        // GeoJSON coordinates are [lon, lat], so the point reads [LON, NOTE] while LatLon is built
        // latitude first.
        assertEquals("""{"type":"FeatureCollection","features":[{"type":"Feature","properties":{"id":${note.id}},""" +
            """"geometry":{"type":"Point","coordinates":[$LON,$NOTE]}}]}""", map.geoJson("field-notes"))

        tap(NOTE)
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, p -> player = p }
        // Registers a 60-second duration for the memo path; ShadowMediaPlayer needs media info for
        // a data source before it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        click("Play voice memo")
        rule.onNodeWithText("Stop playback").assertIsDisplayed()
        click("Close")
        tap(NOTE)
        click("Play voice memo")
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        click("Delete")
        assertEquals(listOf(false, emptyList<Any>()), listOf(memo.exists(), notes))
        assertEquals("""{"type":"FeatureCollection","features":[]}""", map.geoJson("field-notes"))
    }

    @Test fun dismissingTheNoteSheetWhileRecordingDiscardsTheTake() {
        openMap()
        fix(NOTE)
        val memo = recordInNewNote()
        // Back dismisses the sheet mid-recording; reopening must show a sheet that is not
        // recording, and the partly made file must be gone.
        Espresso.pressBack()
        click("Add note")
        rule.onNodeWithText("Stop recording").assertDoesNotExist()
        assertFalse(memo.exists())
    }

    @Test fun failedReRecordDropsTheEarlierTake() {
        openMap()
        fix(NOTE)
        val memo = recordInNewNote().apply { writeBytes(ByteArray(64)) }
        click("Stop recording")
        click("Re-record voice memo")
        // Truncating to zero bytes before stopping leaves the second take empty; saving then
        // stores no audio path, not the first take's.
        memo.writeBytes(ByteArray(0))
        click("Stop recording")
        rule.onNodeWithText("What did you see here?").performTextInput("Quartz vein")
        click("Save")
        assertEquals(null, notes.single().audioPath)
    }

    @Test fun voiceGuidesToANoteChosenWithNavigate() {
        NotesIndex(app).addNote(R, LatLon(NOTE, LON), "Cairn", null, null)
        openMap()
        val start = NOTE - 0.001
        fix(start)
        tap(NOTE)
        rule.onNodeWithText("Cairn").assertIsDisplayed()
        click("Navigate")
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The TTS engine is initialised by hand, after the default locale is marked available, so
        // that speech can run.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        repeat(2) { fix(start, 1f) }
        assertEquals(emptyList<String>(), tts.spokenTextList)
        click("Voice")
        repeat(2) { fix(start, 1f) }
        assertEquals("Walking", tts.spokenTextList.first())
        // This point is 0.00005° of latitude, about 5.6 m, short of the note, reached from a start
        // about 111 m south; it is close enough for the arrival phrase.
        fix(NOTE - 0.00005, 1f)
        assertEquals("Arrived at claim corner", tts.lastSpokenText)
    }
}
