/*
 * Speaks text through Android's TextToSpeech engine and stays silent when the engine or the
 * default locale's language data is unavailable. Setup is asynchronous: speak() does nothing until
 * the init callback sets ready. shutdown() releases the engine, so any later speak() call returns
 * early.
 */
package com.selralin.mtoviewer.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * Thin wrapper around Android's TextToSpeech with a silent fallback: if TTS init fails or the
 * language data is missing, speak() safely no-ops instead of crashing.
 */
class VoiceGuide(context: Context) {
    private var tts: TextToSpeech? = null
    /**
     * Marked volatile so that a write from the init callback is visible to callers of speak() on
     * other threads.
     */
    @Volatile
    private var ready = false

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // If the callback runs before the constructor's result is assigned to tts,
                // langResult is null and ready stays false.
                val langResult = tts?.setLanguage(Locale.getDefault())
                ready = langResult != null &&
                    langResult != TextToSpeech.LANG_MISSING_DATA &&
                    langResult != TextToSpeech.LANG_NOT_SUPPORTED
                if (!ready) {
                    Log.w("VoiceGuide", "TTS language data unavailable for ${Locale.getDefault()}; voice guidance will stay silent.")
                }
            } else {
                Log.w("VoiceGuide", "TextToSpeech init failed (status=$status); voice guidance will stay silent.")
                ready = false
            }
        }
    }

    fun speak(text: String) {
        if (!ready) return
        try {
            // QUEUE_ADD appends behind any pending utterance, and the utterance ID is the text's
            // hash, so identical phrases share an ID.
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, text.hashCode().toString())
        } catch (e: Exception) {
            Log.w("VoiceGuide", "speak() failed: ${e.message}")
        }
    }

    fun shutdown() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) {
            Log.w("VoiceGuide", "shutdown() failed: ${e.message}")
        } finally {
            tts = null
            ready = false
        }
    }
}
