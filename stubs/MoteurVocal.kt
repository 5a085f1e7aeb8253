/*
 * Stand-in for the text-to-speech engine (a device service): a Robolectric shadow of TextToSpeech
 * with French available and two local French voices (France, Canada). onInit(SUCCESS) is posted
 * after creation; speak posts onStart, then onRangeStart for each word at a steady pace on the main
 * looper's clock, then onDone; stop() and a new QUEUE_FLUSH cancel what is pending, and QUEUE_ADD
 * waits for the utterance before it.
 */
package org.belvinex.tv.stubs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class MoteurVocal : ShadowTextToSpeech() {
    private val principal = Handler(Looper.getMainLooper())
    /** Jeton de tout ce qui est prévu pour ce moteur, annulé d'un coup. */
    private val jeton = Any()
    /** Heure (horloge du looper) à laquelle la dernière émission en file se termine. */
    private var finFile = 0L
    private var voixCourante: Voice? = null

    @Implementation
    override fun __constructor__(context: Context?, listener: TextToSpeech.OnInitListener?, engine: String?,
                                 packageName: String?, useFallback: Boolean) {
        super.__constructor__(context, listener, engine, packageName, useFallback)
        principal.post { listener?.onInit(TextToSpeech.SUCCESS) }
    }

    @Implementation
    override fun isLanguageAvailable(locale: Locale): Int =
        if (locale.language == "fr") TextToSpeech.LANG_COUNTRY_AVAILABLE else TextToSpeech.LANG_NOT_SUPPORTED

    @Implementation
    override fun setLanguage(locale: Locale): Int = isLanguageAvailable(locale)

    @Implementation
    override fun getVoices(): Set<Voice> = VOIX

    @Implementation
    override fun setVoice(voice: Voice): Int { voixCourante = voice; return TextToSpeech.SUCCESS }

    @Implementation
    override fun getVoice(): Voice? = voixCourante

    @Implementation
    override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        val texte = text.toString()
        synchronized(DITS) { DITS.add(texte) }
        val maintenant = SystemClock.uptimeMillis()
        if (queueMode == TextToSpeech.QUEUE_FLUSH) { principal.removeCallbacksAndMessages(jeton); finFile = maintenant }
        var t = maxOf(finFile, maintenant) + PAS_MS
        val ecouteur = { utteranceProgressListener }
        principal.postAtTime({ ecouteur()?.onStart(utteranceId) }, jeton, t)
        for (mot in Regex("\\S+").findAll(texte)) {
            principal.postAtTime({ ecouteur()?.onRangeStart(utteranceId, mot.range.first, mot.range.last + 1, 0) }, jeton, t)
            t += PAS_MS
        }
        principal.postAtTime({ ecouteur()?.onDone(utteranceId) }, jeton, t)
        finFile = t
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun stop(): Int {
        principal.removeCallbacksAndMessages(jeton)
        finFile = 0L
        return TextToSpeech.SUCCESS
    }

    companion object {
        /** Durée de chaque mot prononcé. */
        const val PAS_MS = 300L
        /** Tous les textes remis au moteur, dans l'ordre. */
        val DITS = mutableListOf<String>()
        val VOIX = setOf(
            Voice("fr-fr-x-local", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()),
            Voice("fr-ca-x-local", Locale.CANADA_FRENCH, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()),
        )
    }
}
