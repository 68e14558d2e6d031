/*
 * Runs the map for one region. The helpers and a MapLibre MapView are created once and remembered,
 * and a region-keyed effect loads the style and fills the claim sources. Only the style's load
 * callback sets styleRef, so every overlay effect waits until it is non-null. Location updates
 * land in shared MutableStates, and keyed effects push those states, the note list and the
 * selection into GeoJSON sources. Map listeners are added in DisposableEffects that remove them
 * again, and four bottom sheets open on their own state values.
 */
package com.selralin.mtoviewer.ui

import android.content.Context
import android.content.res.AssetManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selralin.mtoviewer.RegionConfig
import com.selralin.mtoviewer.audio.VoiceNoteRecorder
import com.selralin.mtoviewer.data.ClaimIndex
import com.selralin.mtoviewer.data.ClaimSummary
import com.selralin.mtoviewer.data.FieldNote
import com.selralin.mtoviewer.data.LiveGridClient
import com.selralin.mtoviewer.data.NotesIndex
import com.selralin.mtoviewer.data.RegionDownloader
import com.selralin.mtoviewer.geo.GeoUtils
import com.selralin.mtoviewer.geo.LatLon
import com.selralin.mtoviewer.geo.NearestCornerResult
import com.selralin.mtoviewer.location.LocationRepository
import com.selralin.mtoviewer.map.MBTilesServer
import com.selralin.mtoviewer.map.StyleBuilder
import com.selralin.mtoviewer.ui.theme.AlertRed
import com.selralin.mtoviewer.ui.theme.PanelDark
import com.selralin.mtoviewer.voice.VoiceGuidanceEngine
import com.selralin.mtoviewer.voice.VoiceGuide
import java.io.File
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.catch
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/** A tap this close to a field note (in screen pixels) opens the note rather than a claim. */
private const val NOTE_TAP_RADIUS_PX = 24f

/**
 * The region's map: its offline base map (or the server's online tiles when not downloaded), the
 * claim, open-area and grid overlays, GPS position with nearest-corner guidance, claim search and
 * info, field notes and voice guidance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(regionId: String, onBackToHome: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one instance of each helper for the life of this screen, and a new regionId
    // reuses them.
    val claimIndex = remember { ClaimIndex(context) }
    val downloader = remember { RegionDownloader(context, claimIndex) }
    val notesIndex = remember { NotesIndex(context) }
    val gridClient = remember { LiveGridClient() }
    val voiceGuide = remember { VoiceGuide(context) }
    val voiceEngine = remember { VoiceGuidanceEngine() }
    val voiceRecorder = remember { VoiceNoteRecorder(context) }
    val mapView = remember {
        // MapLibre.getInstance must run before a MapView is constructed. The view is then taken
        // through create, start and resume at once, and its cleanup is left to
        // MapLibreMapViewDisposer below.
        MapLibre.getInstance(context)
        MapView(context).apply { onCreate(null); onStart(); onResume() }
    }
    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    // This is set only in the style's load callback, so a non-null value means the style has
    // finished loading.
    val styleRef = remember { mutableStateOf<Style?>(null) }
    // The servers are kept in state so the disposer can reach them; baseMapStyle fills them.
    val tileServer = remember { mutableStateOf<MBTilesServer?>(null) }
    val hillshadeServer = remember { mutableStateOf<MBTilesServer?>(null) }
    val glyphServer = remember { mutableStateOf<MBTilesServer?>(null) }

    val locationError = remember { mutableStateOf<String?>(null) }
    val currentPosition = remember { mutableStateOf<LatLon?>(null) }
    // Each entry pairs a tenure number with its corner ring, in the order the claims were
    // selected.
    val selectedClaimsCorners = remember { mutableStateOf<List<Pair<String, List<LatLon>>>>(emptyList()) }
    val nearest = remember { mutableStateOf<NearestCornerResult?>(null) }
    val hasAutoCentered = remember { mutableStateOf(false) }
    val voiceEnabled = remember { mutableStateOf(false) }
    val navTargetNote = remember { mutableStateOf<FieldNote?>(null) }
    var showOpenArea by remember { mutableStateOf(false) }
    var showGrid by remember { mutableStateOf(false) }
    var showSearch by remember { mutableStateOf(false) }
    var infoClaim by remember { mutableStateOf<ClaimSummary?>(null) }
    var viewedNote by remember { mutableStateOf<FieldNote?>(null) }
    // The notes are read from the index once, and afterwards the list changes only when addNote or
    // deleteNote reloads it.
    var notes by remember { mutableStateOf(notesIndex.notesForRegion(regionId)) }
    var noteMessage by remember { mutableStateOf<String?>(null) }

    // The add-note sheet's states; noteAudioFile is set while the sheet shows, one file per note.
    var noteAudioFile by remember { mutableStateOf<File?>(null) }
    val noteText = remember { mutableStateOf("") }
    val recordedFile = remember { mutableStateOf<File?>(null) }
    val isRecording = remember { mutableStateOf(false) }
    val recordStatus = remember { mutableStateOf<String?>(null) }
    val requestMicPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val playbackError = remember { mutableStateOf<String?>(null) }
    val isPlaying = remember { mutableStateOf(false) }

    // mapView never changes, so this cleanup runs only when the screen leaves composition.
    DisposableEffect(mapView) { MapLibreMapViewDisposer(mapView, tileServer, hillshadeServer, glyphServer) }
    DisposableEffect(voiceGuide) { VoiceGuideDisposer(voiceGuide, voiceRecorder) }

    LaunchedEffect(regionId) {
        // Indexing runs before the map is requested, so the region's claims are in the index by
        // the time taps look them up.
        if (!claimIndex.hasRegion(regionId)) indexCachedClaims(downloader, regionId, claimIndex)
        mapView.getMapAsync { map ->
            RegionConfig.REGION_DEFAULT_VIEW[regionId]?.let {
                // A region with no entry in REGION_DEFAULT_VIEW keeps whatever camera the map
                // already has.
                map.cameraPosition = CameraPosition.Builder().target(LatLng(it.lat, it.lon)).zoom(it.zoom).build()
            }
            val styleJson = baseMapStyle(context, downloader, regionId, tileServer, hillshadeServer, glyphServer)
            // Claim and open-area data are pushed only in the load callback, once the style is
            // loaded, and styleRef is set last.
            map.setStyle(Style.Builder().fromJson(styleJson)) { style ->
                style.setGeoJson("mto-claims", downloader.cachedClaimsGeoJson(regionId))
                style.setGeoJson("mto-open-area", downloader.cachedOpenAreaGeoJson(regionId))
                styleRef.value = style
            }
            // mapRef is set as soon as the style is requested, before it loads, so the map
            // listeners below attach early.
            mapRef.value = map
        }
    }

    LaunchedEffect(regionId) {
        // An error reaches handleGpsError through catch, and the upstream flow is then finished.
        // No further fixes arrive until the effect restarts for a new regionId.
        LocationRepository(context).locationUpdates()
            .catch { handleGpsError(it, locationError) }
            .collect {
                onLocationUpdate(
                    it, voiceEngine, locationError, currentPosition, selectedClaimsCorners, nearest,
                    hasAutoCentered, mapRef, voiceEnabled, navTargetNote, voiceGuide,
                )
            }
    }

    val style = styleRef.value
    val position = currentPosition.value
    // Guidance only while claims are selected; a stale result of an emptied selection is not shown.
    val target = nearest.value?.takeIf { selectedClaimsCorners.value.isNotEmpty() }
    // These effects also run once when the style loads, so both overlays start hidden because
    // their toggles start false.
    LaunchedEffect(style, showOpenArea) { style?.showLayers("mto-open-area-", showOpenArea) }
    LaunchedEffect(style, showGrid) { style?.showLayers("mto-grid-", showGrid) }
    LaunchedEffect(style, notes) {
        // Each note point's empty properties are replaced by an object holding the note id.
        style?.setGeoJson("field-notes", featureCollection(notes.map { point(it.position).put("properties", JSONObject().put("id", it.id)) }))
    }
    LaunchedEffect(style, selectedClaimsCorners.value) {
        // An empty selection yields an empty collection, which clears the highlighted polygons.
        style?.setGeoJson("mto-claims-selected", featureCollection(selectedClaimsCorners.value.map { polygon(it.second) }))
    }
    LaunchedEffect(style, position, target) {
        style ?: return@LaunchedEffect
        // With no position, listOfNotNull gives empty collections, which clear the here marker and
        // the accuracy circle.
        style.setGeoJson("mto-here-marker", featureCollection(listOfNotNull(position?.let(::point))))
        // The circle's radius is the fix accuracy in meters; for accuracyMeters 12 the ring is
        // circleRing(position, 12.0). A fix with no accuracy value draws no circle.
        style.setGeoJson("mto-here-accuracy", featureCollection(listOfNotNull(
            position?.accuracyMeters?.let { polygon(GeoUtils.circleRing(position, it.toDouble())) })))
        // The target diamond needs a target, and the bearing line needs both a target and a
        // position.
        style.setGeoJson("mto-bearing-line", featureCollection(listOfNotNull(
            if (position != null && target != null) line(position, target.corner) else null)))
        style.setGeoJson("mto-target-marker", featureCollection(listOfNotNull(
            target?.let { polygon(GeoUtils.diamondRing(it.corner)) })))
    }

    DisposableEffect(mapRef.value, showGrid) {
        val map = mapRef.value
        // With no map yet or the grid off, a no-op disposable is returned and nothing is
        // registered. Turning the grid off disposes the earlier effect, which removes its
        // listener.
        if (map == null || !showGrid) return@DisposableEffect MapScreenCameraIdleNoOp()
        val listener = MapLibreMap.OnCameraIdleListener {
            val b = map.projection.visibleRegion.latLngBounds
            // The bounds are sent as west,south,east,north. A view spanning longitudes -123.5 to
            // -123.0 and latitudes 49.1 to 49.4 sends "-123.5,49.1,-123.0,49.4". The result is
            // applied through mapView.post, using the styleRef value current at that moment.
            gridClient.fetchGrid("${b.lonWest},${b.latSouth},${b.lonEast},${b.latNorth}") { json ->
                mapView.post { styleRef.value?.setGeoJson("mto-grid", json) }
            }
        }
        map.addOnCameraIdleListener(listener)
        CameraIdleListenerRemover(map, listener)
    }

    DisposableEffect(mapRef.value) {
        val map = mapRef.value ?: return@DisposableEffect MapScreenMapClickNoOp()
        val listener = MapLibreMap.OnMapClickListener { latLng ->
            val tap = map.projection.toScreenLocation(latLng)
            // The listener reads notes through its delegated state, so it sees the current list
            // without being registered again. Notes are hit-tested in screen pixels, and the first
            // in list order within 24 px wins. A note drawn at (100, 100) with a tap at (115, 118)
            // is 23.4 px away, so it opens.
            viewedNote = notes.firstOrNull {
                val p = map.projection.toScreenLocation(LatLng(it.position.lat, it.position.lon))
                hypot(p.x - tap.x, p.y - tap.y) <= NOTE_TAP_RADIUS_PX
            }
            // Returning true consumes the tap, so no claim lookup happens under a note.
            if (viewedNote != null) return@OnMapClickListener true
            val point = LatLon(latLng.latitude, latLng.longitude)
            // Otherwise the first claim ring that contains the tapped point decides. A point
            // inside no ring leaves infoClaim null.
            infoClaim = claimIndex.allCorners(regionId)
                .firstOrNull { GeoUtils.pointInRing(point, it.second) }
                ?.let { claimIndex.get(regionId, it.first) }
            // The tap counts as handled only when a claim sheet opens.
            infoClaim != null
        }
        map.addOnMapClickListener(listener)
        MapClickListenerRemover(map, listener)
    }

    fun selectClaim(tenure: String) {
        // Selecting a claim already in the list is ignored, so each tenure appears at most once.
        if (selectedClaimsCorners.value.none { it.first == tenure }) {
            selectedClaimsCorners.value = selectedClaimsCorners.value + (tenure to claimIndex.cornersFor(regionId, tenure))
        }
    }

    fun addNote(at: LatLon?, text: String, audioPath: String?, tenure: String?) {
        // Without a position nothing is stored, though the list is still reloaded. Blank text is
        // stored as null, so a note with only a memo has no text.
        if (at != null) notesIndex.addNote(regionId, at, text.ifBlank { null }, audioPath, tenure)
        notes = notesIndex.notesForRegion(regionId)
    }

    fun deleteNote(note: FieldNote) {
        notesIndex.deleteNote(note.id)
        // The memo file is deleted with its note; a note without audio deletes no file.
        note.audioPath?.let { File(it).delete() }
        // A deleted note stops being the navigation target.
        if (navTargetNote.value?.id == note.id) navTargetNote.value = null
        notes = notesIndex.notesForRegion(regionId)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        Surface(color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.statusBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp)) {
                Row {
                    TextButton(onClick = onBackToHome) { Text("Back") }
                    TextButton(onClick = { showSearch = true }) { Text("Find claim") }
                    // The note sheet opens only when there is a GPS fix. Without one, the message
                    // appears among the error lines below.
                    TextButton(onClick = {
                        if (currentPosition.value == null) {
                            noteMessage = "A GPS fix is needed to add a note here."
                        } else {
                            noteMessage = null
                            noteText.value = ""
                            recordedFile.value = null
                            recordStatus.value = null
                            // Each opening gets a new file in the region's notes folder, named by
                            // the current millisecond count. Setting it opens the add-note sheet.
                            noteAudioFile = File(downloader.notesAudioDir(regionId), "note-${System.currentTimeMillis()}.m4a")
                        }
                    }) { Text("Add note") }
                }
                Row {
                    // Each chip only flips its flag, and the effects above apply the change to the
                    // style.
                    FilterChip(showOpenArea, { showOpenArea = !showOpenArea }, { Text("Open area") })
                    FilterChip(showGrid, { showGrid = !showGrid }, { Text("Grid") }, Modifier.padding(horizontal = 8.dp))
                    FilterChip(voiceEnabled.value, { voiceEnabled.value = !voiceEnabled.value }, { Text("Voice") })
                }
                if (position != null && target != null) {
                    // Distance and bearing are rounded to whole numbers. A target 152.4 m away at
                    // 271.6°, outside the claim, reads "Nearest corner: 152 m, bearing 272° ·
                    // outside the claim".
                    Text(
                        "Nearest corner: ${target.distanceMeters.roundToInt()} m, bearing " +
                            "${target.bearingDegrees.roundToInt()}° · " +
                            if (target.insideClaim) "inside the claim" else "outside the claim",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The GPS and note messages are stacked, and each line disappears once its value
                // is null.
                listOfNotNull(locationError.value, noteMessage).forEach {
                    Text(it, color = AlertRed, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    if (showSearch) {
        ModalBottomSheet(onDismissRequest = { showSearch = false }) {
            // Choosing a result selects its claim and moves the camera to the centroid of its
            // corners at zoom 15, if there is a centroid. It then closes the sheet.
            ClaimSearchSheet(claimIndex, regionId, onSelect = { claim ->
                selectClaim(claim.tenureNumber)
                GeoUtils.centroid(claimIndex.cornersFor(regionId, claim.tenureNumber))?.let {
                    mapRef.value?.cameraPosition = CameraPosition.Builder().target(LatLng(it.lat, it.lon)).zoom(15.0).build()
                }
                showSearch = false
            }, onDismiss = { showSearch = false })
        }
    }

    // The claim's notes are those carrying its tenure number, and their count becomes
    // fieldNoteCount.
    infoClaim?.let { summary ->
        val claimNotes = notes.filter { it.tenureNumber == summary.tenureNumber }
        ModalBottomSheet(onDismissRequest = { infoClaim = null }, containerColor = PanelDark) {
            // A memo recorded in the cache is copied into the region's notes folder, overwriting
            // any file with the same name, and the cache file is then deleted. The note is placed
            // at the GPS position, or at the centroid of the claim's corners when there is no fix.
            // Both the corner lookup and the note use claim.id.
            ClaimInfoSheet(
                claim = summary.toMiningClaim(),
                outcrops = emptyList(),
                fieldNotes = claimNotes,
                isSelected = selectedClaimsCorners.value.any { it.first == summary.tenureNumber },
                outcropCount = 0,
                assayCount = 0,
                fieldNoteCount = claimNotes.size,
                onToggleSelected = { on ->
                    if (on) selectClaim(summary.tenureNumber)
                    else selectedClaimsCorners.value = selectedClaimsCorners.value.filter { it.first != summary.tenureNumber }
                },
                onAddNote = { claim, text, file ->
                    // The dialog records into the cache; the memo moves to the region's notes folder.
                    val audio = file?.let { File(downloader.notesAudioDir(regionId), it.name).also { dest -> it.copyTo(dest, true); it.delete() } }
                    val at = currentPosition.value ?: GeoUtils.centroid(claimIndex.cornersFor(regionId, claim.id))
                    addNote(at, text, audio?.absolutePath, claim.id)
                },
                onDeleteNote = ::deleteNote,
                onDismiss = { infoClaim = null },
            )
        }
    }

    // The sheet shows while noteAudioFile is set. Saving stores the note at the current position,
    // and clearing the file closes the sheet.
    noteAudioFile?.let { audioFile ->
        // Like the sheet's Cancel, a swipe, back or scrim tap discards an unfinished recording.
        ModalBottomSheet(onDismissRequest = {
            if (isRecording.value) { voiceRecorder.cancelRecording(); isRecording.value = false }
            noteAudioFile = null
        }) {
            AddNoteSheetContent(
                noteText, recordedFile, isRecording, recordStatus, requestMicPermission, context,
                voiceRecorder, audioFile,
                onSave = { text, path ->
                    addNote(currentPosition.value, text, path, null)
                    noteAudioFile = null
                },
                onDismiss = { noteAudioFile = null },
            )
        }
    }

    viewedNote?.let { note ->
        // Closing stops playback; a stopped player reports no completion, so the flag is reset here.
        val close = { voiceRecorder.stopPlaybackIfAny(); isPlaying.value = false; viewedNote = null }
        ModalBottomSheet(onDismissRequest = close) {
            // Navigate makes the note the guidance target and hides the sheet, while Delete
            // removes the note before closing.
            ViewNoteSheetContent(
                note, voiceRecorder, playbackError, isPlaying,
                onDelete = { deleteNote(note); close() },
                onNavigate = { navTargetNote.value = note; viewedNote = null },
                onDismiss = close,
            )
        }
    }
}

/**
 * Starts the loopback servers the style needs (held in the given states, which
 * MapLibreMapViewDisposer stops) and builds the style: the region's .mbtiles and hillshade when
 * downloaded, else the server's online raster tiles.
 */
private fun baseMapStyle(
    context: Context,
    downloader: RegionDownloader,
    regionId: String,
    tileServer: MutableState<MBTilesServer?>,
    hillshadeServer: MutableState<MBTilesServer?>,
    glyphServer: MutableState<MBTilesServer?>,
): String {
    // The glyph server is started with the app's assets on every call, whether or not the region
    // is downloaded.
    val glyphs = startServer("", context.assets).also { glyphServer.value = it }
    // Every URL uses the port its server reports through listeningPort on the loopback address, so
    // these servers are reached only from the device itself.
    val glyphsUrl = "http://127.0.0.1:${glyphs.listeningPort}/glyphs/{fontstack}/{range}.pbf"
    if (!downloader.isDownloaded(regionId)) {
        // Without a download, the style uses the online raster tiles as png up to zoom 19, with no
        // vector layers and no hillshade.
        return StyleBuilder.build(RegionConfig.onlineRasterTileUrl(), "png", 19, emptyList(), null, glyphsUrl)
    }
    val base = startServer(downloader.mbtilesPath(regionId).absolutePath).also { tileServer.value = it }
    // Format and maximum zoom come from the base file's metadata, and its vector layer ids also go
    // to StyleBuilder.
    val (format, maxZoom) = base.readMetadata()
    // Hillshade is optional, and its URL uses the format from its own file's metadata.
    val hillshade = if (downloader.hasHillshade(regionId)) {
        startServer(downloader.hillshadePath(regionId).absolutePath).also { hillshadeServer.value = it }
    } else null
    return StyleBuilder.build(
        tileUrl(base, format), format, maxZoom, base.readVectorLayerIds(),
        hillshade?.let { tileUrl(it, it.readMetadata().first) }, glyphsUrl,
    )
}

private fun startServer(dbPath: String, assets: AssetManager? = null) =
    MBTilesServer(0, dbPath, assets).apply { start() }

private fun tileUrl(server: MBTilesServer, format: String) =
    "http://127.0.0.1:${server.listeningPort}/{z}/{x}/{y}.$format"

private fun Style.setGeoJson(sourceId: String, json: String?) {
    // A null json or a source the style lacks is skipped without error.
    if (json != null) getSourceAs<GeoJsonSource>(sourceId)?.setGeoJson(json)
}

/**
 * Layers are matched by id prefix, so one call switches every layer of an overlay.
 */
private fun Style.showLayers(prefix: String, visible: Boolean) = layers.filter { it.id.startsWith(prefix) }
    .forEach { it.setProperties(PropertyFactory.visibility(if (visible) Property.VISIBLE else Property.NONE)) }

// GeoJSON for the overlay sources; positions are [lon, lat].
private fun featureCollection(features: List<JSONObject>) =
    JSONObject().put("type", "FeatureCollection").put("features", JSONArray(features)).toString()

/**
 * Properties start empty, and the field-note points replace them with the note id.
 */
private fun feature(type: String, coordinates: JSONArray) = JSONObject().put("type", "Feature")
    .put("properties", JSONObject()).put("geometry", JSONObject().put("type", type).put("coordinates", coordinates))

private fun position(p: LatLon) = JSONArray().put(p.lon).put(p.lat)

private fun point(p: LatLon) = feature("Point", position(p))

private fun line(a: LatLon, b: LatLon) = feature("LineString", JSONArray().put(position(a)).put(position(b)))

/**
 * The ring becomes the polygon's only ring, its outer boundary, with no holes.
 */
private fun polygon(ring: List<LatLon>) = feature("Polygon", JSONArray().put(JSONArray(ring.map(::position))))
