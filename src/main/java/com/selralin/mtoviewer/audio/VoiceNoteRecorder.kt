package com.selralin.mtoviewer.audio

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException

class VoiceNoteRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    private var currentOutputFile: File? = null

    /**
     * Begin recording to outputFile (.m4a, AAC). Stops any in-progress playback
     * first so we don't ask the OS for two audio streams at once.
     *
     * Returns true if recording actually started; false on any failure (the
     * mic might be in use by another app, the encoder might be unsupported
     * on this device, the file path might be unwritable, etc).
     */
    fun startRecording(outputFile: File): Boolean {
        stopPlaybackIfAny()
        return try {
            // MediaRecorder(Context) exists from API 31; older releases only have the deprecated
            // no-argument constructor.
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }
            // Held at once, so cleanupFailedRecording releases it when a later step throws.
            recorder = r
            // MediaRecorder requires this order: source, format, encoder, output file, prepare,
            // start. Calling them out of order throws IllegalStateException.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(outputFile.absolutePath)
            r.prepare()
            r.start()
            currentOutputFile = outputFile
            true
        } catch (e: IOException) {
            Log.w("VoiceNoteRecorder", "startRecording failed (IOException): ${e.message}")
            cleanupFailedRecording(outputFile)
            false
        } catch (e: IllegalStateException) {
            Log.w("VoiceNoteRecorder", "startRecording failed (IllegalStateException): ${e.message}")
            cleanupFailedRecording(outputFile)
            false
        } catch (e: RuntimeException) {
            Log.w("VoiceNoteRecorder", "startRecording failed (mic likely busy): ${e.message}")
            cleanupFailedRecording(outputFile)
            false
        }
    }

    /**
     * Finalise the file and release the encoder.
     *
     * Returns true only if a recording was actually finalised. If stop() is
     * called before any audio was captured, MediaRecorder throws
     * RuntimeException. We catch that, release the encoder, and delete the
     * partial/no-data file.
     */
    fun stopRecording(): Boolean {
        val r = recorder ?: return false
        return try {
            // On success, both fields are cleared so the kept file is no longer tracked. A later
            // cancel then cannot delete it.
            r.stop()
            r.release()
            recorder = null
            currentOutputFile = null
            true
        } catch (e: RuntimeException) {
            // No valid audio was captured. Release without re-throwing and remove
            // the empty file so the caller never sees a "recording" that doesn't exist.
            Log.w("VoiceNoteRecorder", "stopRecording produced no valid audio, discarding: ${e.message}")
            try { r.release() } catch (_: Exception) {}
            recorder = null
            currentOutputFile?.delete()
            currentOutputFile = null
            false
        }
    }

    /** Stop without saving — used when the user discards a recording. */
    fun cancelRecording() {
        // stop() throws if no audio was captured, so each call is guarded separately to make sure
        // release() still runs.
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        currentOutputFile?.delete()
        currentOutputFile = null
    }

    val isRecording: Boolean get() = recorder != null

    /** Play an existing clip; onComplete fires when playback finishes or errors. */
    fun play(file: File, onComplete: () -> Unit) {
        stopPlaybackIfAny()
        // Kept here too, so a player whose setDataSource or prepare throws is still released.
        var created: MediaPlayer? = null
        try {
            // Returning true from the error listener stops MediaPlayer from also calling the
            // completion listener, so onComplete fires once per error.
            player = MediaPlayer().also { created = it }.apply {
                setDataSource(file.absolutePath)
                setOnCompletionListener { onComplete(); stopPlaybackIfAny() }
                setOnErrorListener { _, what, extra ->
                    Log.w("VoiceNoteRecorder", "playback error what=$what extra=$extra")
                    onComplete()
                    stopPlaybackIfAny()
                    true
                }
                prepare()
                start()
            }
        } catch (e: IOException) {
            Log.w("VoiceNoteRecorder", "play() failed: ${e.message}")
            created?.release()
            onComplete()
        } catch (e: IllegalStateException) {
            Log.w("VoiceNoteRecorder", "play() failed: ${e.message}")
            created?.release()
            onComplete()
        }
    }

    fun stopPlaybackIfAny() {
        // Errors from stop or release are swallowed. The finally block always clears player so the
        // next play() starts from nothing.
        try { player?.stop(); player?.release() } catch (_: Exception) {} finally { player = null }
    }

    /** Internal: releases MediaRecorder + deletes the partial/no-data file
     *  after a startRecording failure. */
    private fun cleanupFailedRecording(file: File) {
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        currentOutputFile = null
        file.delete()
    }
}
