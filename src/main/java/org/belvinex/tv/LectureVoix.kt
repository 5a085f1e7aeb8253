/*
 * Reads a page aloud with the Android TextToSpeech engine and reports, through motCourant, which
 * displayed words are being spoken; finPage is called once the last chunk finishes. lire cleans
 * the text, aligns its tokens with the displayed words and splits it into chunks that fit the
 * engine's input limit. Each chunk is spoken under its own utterance id, and the next chunk is
 * always queued one step ahead. Listener callbacks count the audio frames produced and turn each
 * onRangeStart mark into a time, which is scheduled on the main handler under jetonMots. Chunk
 * endings and errors are posted to the main looper, where idCourant filters out callbacks from
 * chunks that have been replaced, and a failing chunk is split and spoken again.
 */
package org.belvinex.tv

import android.content.Context
import android.media.AudioFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * Synthèse vocale à surlignage mot par mot.
 *
 * Le surlignage suit les événements [UtteranceProgressListener.onRangeStart] (mot en cours
 * de prononciation), calés sur l'audio réellement produit, puis rapportés aux mots affichés
 * via [aligner].
 */
class LectureVoix(
    context: Context,
    private val motCourant: (mots: List<Int>, rang: Int) -> Unit,
    private val finPage: () -> Unit
) {
    /**
     * Set true by lire and cleared by dire and arreter; while it is false, completion and error
     * callbacks are ignored.
     */
    var active = false
        private set
    /**
     * Main-looper handler. Highlights, chunk transitions and error handling all run through it, so
     * morceaux, idCourant and the chunk bookkeeping change only on the main thread.
     */
    private val principal = Handler(Looper.getMainLooper())

    /** Calage temps de lecture ↔ position audio pour le surlignage, par morceau. */
    private class Calage(val decalage: Int) {
        @Volatile var debutSon: Long = 0            // uptimeMillis au début de l'émission
        @Volatile var frequenceSon: Int = 0         // Hz
        @Volatile var tramesProduites: Long = 0     // trames reçues depuis le début de la synthèse
        @Volatile var octetsParTrame: Int = 2       // octets par trame de l'audio reçu
        // Starts at -1, so the first mark never looks like a backward step.
        var derniereFrame: Int = -1                 // frame du dernier repère
        var dernierePosition: Long = 0              // dernière position planifiée, en trames
        var derniereFrameAbsolue: Long = 0          // position absolue du dernier repère, en frames du moteur
        var basePhrase: Long = 0                    // origine de la phrase en cours, en trames
        // Only accumulated until the first sentence change (basePhrase still 0); its average with
        // nbAvance is the lead subtracted when a new origin is computed.
        var sommeAvance: Long = 0                   // somme des écarts trames produites − frame estimée
        var nbAvance: Int = 0
        var journalMots: Int = 0                    // nombre de mots tracés dans logcat
        // Read and written only under synchronized(calage), together with the debutSon check, so
        // no mark can slip between the check and the flush in onStart.
        val enAttente: ArrayList<Pair<Int, Long>> = ArrayList()   // repères reçus avant le début du son
    }

    /**
     * Keyed by utterance id. It is concurrent because the listener reads it from other threads
     * while the main thread clears and refills it.
     */
    private val calages = ConcurrentHashMap<String, Calage>()
    /**
     * Token passed to postAtTime, so that removeCallbacksAndMessages(jetonMots) cancels every
     * scheduled word highlight in one call.
     */
    private val jetonMots = Any()

    /**
     * Initialisation is asynchronous: surInit runs later, and lire does nothing until it has set
     * prete.
     */
    private val tts: TextToSpeech = TextToSpeech(
        context.applicationContext,
        { statut -> surInit(statut) },
        MOTEUR_GOOGLE
    ).also {
        it.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {
                if (id == null) return
                val calage = calages[id] ?: return
                synchronized(calage) {
                    // Audio output starts here, so every mark that arrived earlier can now be
                    // scheduled against this start time.
                    calage.debutSon = SystemClock.uptimeMillis()
                    for ((debut, position) in calage.enAttente) {
                        planifier(id, calage, debut, position)
                    }
                    calage.enAttente.clear()
                }
            }

            override fun onBeginSynthesis(id: String?, frequence: Int, format: Int, canaux: Int) {
                if (id == null) return
                val calage = calages[id] ?: return
                calage.frequenceSon = frequence
                val octets = when (format) {
                    AudioFormat.ENCODING_PCM_8BIT -> 1
                    AudioFormat.ENCODING_PCM_FLOAT -> 4
                    else -> 2
                }
                // Bytes per frame are bytes per sample times channels, with at least one channel;
                // for example, 16-bit stereo gives 2 × 2 = 4.
                calage.octetsParTrame = octets * maxOf(1, canaux)
                calage.tramesProduites = 0
            }

            override fun onAudioAvailable(id: String?, audio: ByteArray?) {
                if (id == null) return
                val calage = calages[id] ?: return
                // For example, 4800 bytes of 16-bit mono audio add 2400 frames.
                if (audio != null) calage.tramesProduites += audio.size / calage.octetsParTrame
            }

            override fun onRangeStart(id: String?, debut: Int, fin: Int, frame: Int) {
                if (id == null) return
                val calage = calages[id] ?: return
                val frequence = calage.frequenceSon
                val produites = calage.tramesProduites
                // Échelle de l'index de trame : facteur fixé s'il y en a un, sinon
                // fréquence / 24000 au-delà de 44,1 kHz.
                val echelle = when {
                    facteurFrame > 0 -> facteurFrame
                    frequence >= 44100 -> frequence / 24000.0
                    else -> 1.0
                }
                // For example, at 48000 Hz the scale is 2.0, so frame 1200 estimates position
                // 2400; at 22050 Hz the scale is 1.0 and the frame is used as it is.
                val estimee = (frame * echelle).toLong()
                val position: Long
                if (frame > 0) {
                    // Avance du moteur sur l'audio, estimée tant qu'aucune nouvelle phrase n'a été vue.
                    if (frame >= calage.derniereFrame && calage.basePhrase == 0L) {
                        // Produced frames minus the estimate measure how far synthesis runs ahead
                        // of the marks.
                        calage.sommeAvance += produites - estimee
                        calage.nbAvance++
                    }
                    // Frame en recul : nouvelle phrase, on recale l'origine.
                    if (frame < calage.derniereFrame) {
                        // A backward frame opens a new sentence. For example, with 50000 frames
                        // produced, an estimate of 2000 and an average lead of 8000, the origin
                        // becomes 40000, unless the last planned position is already larger.
                        val avance = if (calage.nbAvance > 0) {
                            (calage.sommeAvance / calage.nbAvance).coerceAtLeast(0)
                        } else 0L
                        calage.basePhrase = maxOf(calage.dernierePosition, produites - estimee - avance)
                        // This counter is shared with the per-word log below, so sentence lines
                        // can use up some of its twelve entries.
                        if (calage.journalMots < 12) {
                            calage.journalMots++
                            Log.i("LectureVoix", "nouvelle phrase au car. $debut : frame=$frame " +
                                "produites=$produites -> origine ${calage.basePhrase}")
                        }
                    }
                    calage.derniereFrame = frame
                    // Jamais de retour arrière le long d'un morceau.
                    position = maxOf(calage.dernierePosition, calage.basePhrase + estimee)
                    // Position absolue du dernier repère, en frames du moteur.
                    calage.derniereFrameAbsolue = (calage.basePhrase / echelle).toLong() + frame
                } else {
                    // With no usable frame, the mark falls back to the frames produced so far,
                    // still never moving backwards.
                    position = maxOf(calage.dernierePosition, produites)
                }
                // Kept as the floor for the next mark, and as the lower bound of a new sentence
                // origin.
                calage.dernierePosition = position
                // Journal limité aux premiers mots de chaque morceau.
                if (calage.journalMots < 6) {
                    calage.journalMots++
                    val facteur = "%.3f".format(facteurFrame)
                    Log.i("LectureVoix", "mot $debut : frame=$frame produites=$produites " +
                        "f=$frequence facteur=$facteur -> position $position")
                }
                if (frequence <= 0) {
                    // Fréquence inconnue : surlignage immédiat, sans calage.
                    principal.post(action(id, calage, debut))
                    return
                }
                // Checking debutSon and queueing happen under the same monitor that onStart holds
                // while flushing.
                synchronized(calage) {
                    if (calage.debutSon > 0) planifier(id, calage, debut, position)
                    else calage.enAttente.add(debut to position)
                }
            }

            override fun onDone(id: String?) {
                val calage = if (id != null) calages[id] else null
                // Journal du calage : durée réelle d'émission contre durée calculée d'après
                // les trames produites, et rapport trames/frame mesuré.
                if (calage != null && calage.debutSon > 0 && calage.frequenceSon > 0) {
                    val reelle = SystemClock.uptimeMillis() - calage.debutSon
                    val calculee = calage.tramesProduites * 1000 / calage.frequenceSon
                    // Produced frames per absolute engine frame; 0 when no mark carried a frame.
                    val facteur = if (calage.derniereFrameAbsolue > 0) {
                        calage.tramesProduites.toDouble() / calage.derniereFrameAbsolue
                    } else 0.0
                    Log.i("LectureVoix", "CALAGE morceau : duree reelle $reelle ms, calculee " +
                        "$calculee ms, ecart ${reelle - calculee} ms, rapport " +
                        "%.2f".format(reelle.toFloat() / maxOf(1L, calculee)) +
                        " (latence prise ${LATENCE_SON_MS} ms) ; trames/frame mesure " +
                        "%.3f".format(facteur))
                }
                // Handing over to the next chunk happens on the main looper, where idCourant
                // decides whether this id still counts.
                principal.post { morceauTermine(id) }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) {
                principal.post { morceauEnErreur(id, 0) }
            }

            // Both error forms go to morceauEnErreur on the main looper; the older form passes
            // code 0.
            override fun onError(id: String?, code: Int) {
                principal.post { morceauEnErreur(id, code) }
            }
        })
    }

    /** Facteur frame→trames ; 0 : déduit de la fréquence du flux. */
    private var facteurFrame = 0.0

    /**
     * The id is checked when the runnable runs, not when it is posted, so highlights from a
     * replaced chunk are dropped. debut is relative to the chunk, and decalage turns it into an
     * offset in the cleaned text.
     */
    private fun action(id: String, c: Calage, debut: Int) = Runnable {
        if (id == idCourant) {
            alignement?.let {
                val position = debut + c.decalage
                motCourant(it.motsA(position), it.rangA(position))
            }
        }
    }

    /**
     * Target uptime = sound start + position in milliseconds + LATENCE_SON_MS. For example, start
     * 10000 and position 24000 at 24000 Hz give 10000 + 1000 + 100 = 11100. postAtTime uses the
     * same uptime clock.
     */
    private fun planifier(id: String, c: Calage, debut: Int, position: Long) {
        principal.postAtTime(action(id, c, debut), jetonMots,
            c.debutSon + position * 1000 / c.frequenceSon + LATENCE_SON_MS)
    }

    /**
     * True only after a successful init whose French language data is present and supported.
     */
    private var prete = false
    /** Lecture muette : volume nul transmis au moteur. */
    @Volatile var silencieux = false
    /**
     * Name of the engine reported at init; the class itself only logs it.
     */
    var moteur = ""
        private set

    /** Morceaux de la page : décalage dans le texte nettoyé et texte. */
    private var morceaux: MutableList<Pair<Int, String>> = mutableListOf()
    /**
     * Prefix of every utterance id for the current page.
     */
    private var base = ""
    /** Numéro du morceau en cours d'émission (sous [idCourant]). */
    private var numeroMorceau = 0
    /** Numéro du dernier morceau remis au moteur. */
    private var enFileJusqua = -1
    /** Identifiant d'émission de chaque morceau remis, par numéro. */
    private val idsMorceaux = HashMap<Int, String>()
    /** Erreurs reçues pour des morceaux encore en file, par identifiant. */
    private val echoues = HashMap<String, Int>()

    /**
     * On failure prete stays false and nothing else is configured.
     */
    private fun surInit(statut: Int) {
        if (statut != TextToSpeech.SUCCESS) {
            Log.w("LectureVoix", "synthèse vocale indisponible")
            return
        }
        val langue = tts.setLanguage(Locale.FRENCH)
        prete = langue != TextToSpeech.LANG_MISSING_DATA &&
            langue != TextToSpeech.LANG_NOT_SUPPORTED
        tts.setSpeechRate(0.9f)
        if (!prete) Log.w("LectureVoix", "français indisponible")
        // Moteur Google s'il est installé, sinon moteur par défaut.
        val paquets = tts.engines.map { it.name }
        // Picks the package named by MOTEUR_GOOGLE when it is among the installed engines,
        // otherwise the default engine name, or an empty string when there is none.
        moteur = if (paquets.any { it == MOTEUR_GOOGLE }) MOTEUR_GOOGLE
            else tts.defaultEngine.orEmpty()
        Log.i("LectureVoix", "moteur : $moteur")
    }

    val disponible: Boolean get() = prete

    companion object {
        /** Délai ajouté entre la position audio calculée et le surlignage du mot. */
        const val LATENCE_SON_MS = 100L

        /** Paquet du moteur Google. */
        const val MOTEUR_GOOGLE = "com.google.android.tts"
    }

    /** Relance l'initialisation si le français n'était pas prêt. */
    fun reessayer() {
        // Runs the init steps again as if they had succeeded; any exception, such as an engine
        // that is still not ready, is swallowed.
        if (prete) return
        try { surInit(TextToSpeech.SUCCESS) } catch (_: Exception) {}
    }

    private var idCourant: String? = null
    private var alignement: Alignement? = null
    private var essais = 0

    /** Lit [texte] en surlignant les [mots] affichés. */
    fun lire(texte: String, mots: List<String>) {
        // Ignored until French is ready. The chunk limit is the engine maximum minus 100, capped
        // at 1000.
        if (!prete) return
        val propre = nettoyer(texte)
        alignement = aligner(propre, mots)
        // Morceaux bornés par la limite d'entrée du moteur.
        morceaux = decouper(propre, minOf(1000, TextToSpeech.getMaxSpeechInputLength() - 100)).toMutableList()
        // The timestamp separates the ids of one page from those of earlier pages.
        base = "page_${System.currentTimeMillis()}"
        active = true
        direMorceau(0)
    }

    /**
     * Découpe [t] en morceaux d'au plus [max] caractères, à la dernière fin de phrase si elle
     * dépasse le premier tiers de la borne, à défaut à la dernière espace. Chaque morceau garde
     * le décalage de sa position dans [t] : le repère mot à mot revient à alignement.rangA(décalage
     * + position dans le morceau).
     */
    private fun decouper(t: String, max: Int): List<Pair<Int, String>> {
        // Sentence end: punctuation followed by whitespace; the cut falls just after that
        // whitespace.
        val fin = Regex("""[.!?…:;]\s""")
        val res = mutableListOf<Pair<Int, String>>()
        var reste = 0
        while (reste < t.length) {
            if (t.length - reste <= max) {
                res.add(reste to t.substring(reste))
                break
            }
            // For example, with max 1000, a sentence end at 700–701 cuts at 702, since 702 is
            // greater than 333. A sentence end cutting at 201 is too early, so the last space at
            // or before index 1000 is used instead, or index 1000 itself when there is no space.
            val borne = reste + max
            // Dernière fin de phrase au-delà du premier tiers de la fenêtre, sinon dernière espace.
            val coupe = fin.findAll(t.substring(reste, borne)).lastOrNull()
                ?.let { reste + it.range.last + 1 }
                ?.takeIf { it > reste + max / 3 }
                ?: t.lastIndexOf(' ', borne).takeIf { it > reste }
                ?: borne
            res.add(reste to t.substring(reste, coupe))
            reste = coupe
            // Leading spaces are skipped so that each chunk's offset points at its first visible
            // character.
            while (reste < t.length && t[reste] == ' ') reste++
        }
        return res
    }

    /**
     * null keeps the engine's normal volume; silent mode sends volume 0 instead.
     */
    private fun parametres(): Bundle? {
        if (!silencieux) return null
        val b = Bundle()
        b.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f)
        return b
    }

    /**
     * Émet le morceau [numero] en QUEUE_FLUSH et remet le suivant en QUEUE_ADD tout de
     * suite après, pour que le moteur enchaîne.
     */
    private fun direMorceau(numero: Int) {
        // QUEUE_FLUSH drops everything queued, so all scheduled highlights, Calage entries, ids
        // and recorded failures from earlier chunks are cleared first.
        val (decalage, texte) = morceaux.getOrNull(numero) ?: return
        numeroMorceau = numero
        principal.removeCallbacksAndMessages(jetonMots)
        calages.clear()
        idsMorceaux.clear()
        echoues.clear()
        // essais makes each attempt unique, so callbacks from an earlier attempt at the same chunk
        // never match idCourant.
        val id = "${base}_${numero}_${essais++}"
        calages[id] = Calage(decalage)
        idsMorceaux[numero] = id
        idCourant = id
        enFileJusqua = numero
        val retour = tts.speak(texte, TextToSpeech.QUEUE_FLUSH, parametres(), id)
        // A refusal goes through the same path as an engine error, so the chunk can still be
        // split.
        if (retour == TextToSpeech.ERROR) {
            Log.w("LectureVoix", "morceau $numero refusé par le moteur (${texte.length} car.)")
            // Traité comme une erreur d'émission : le morceau peut être sauvé par scission.
            principal.post { morceauEnErreur(id, TextToSpeech.ERROR) }
            return
        }
        // Queues the following chunk right away, so the engine moves on without a gap.
        enfiler(numero + 1)
    }

    /** Remet un morceau en queue d'émission, s'il n'y est pas déjà. */
    private fun enfiler(numero: Int) {
        // The check against enFileJusqua keeps a chunk from being queued twice.
        val (decalage, texte) = morceaux.getOrNull(numero) ?: return
        if (numero <= enFileJusqua) return
        val id = "${base}_${numero}_${essais++}"
        calages[id] = Calage(decalage)
        idsMorceaux[numero] = id
        val retour = tts.speak(texte, TextToSpeech.QUEUE_ADD, parametres(), id)
        // On refusal its id is removed, so morceauTermine will later speak it with direMorceau
        // instead.
        if (retour == TextToSpeech.SUCCESS) enFileJusqua = numero
        else calages.remove(id).also { idsMorceaux.remove(numero) }
    }

    /** Le moteur a refusé ou raté un morceau : on scinde le morceau de travail pour le sauver. */
    private fun morceauEnErreur(id: String?, code: Int) {
        // Errors that arrive after a stop are ignored.
        if (!active || id == null) return
        // Un morceau déjà remis en queue a lui aussi échoué : on note son sort,
        // qui se jugera à son tour de lecture.
        if (id != idCourant) {
            // Only ids still on record are kept; this error is handled when the chunk becomes
            // current in morceauTermine.
            if (id in idsMorceaux.values) echoues[id] = code
            return
        }
        val (decalage, texte) = morceaux.getOrNull(numeroMorceau) ?: return
        Log.w("LectureVoix", "morceau ${numeroMorceau + 1}/${morceaux.size} refusé (code $code, " +
            "${texte.length} car.) : \"${texte.take(60)}…\"")
        // Morceau trop court pour être scindé : on le saute.
        if (texte.length < 120) { morceauTermine(id); return }
        // Halves the chunk: for example, 300 characters give max 151. Offsets are shifted back
        // into cleaned-text positions. Under 120 characters the chunk is skipped instead, and
        // pieces that fail again are split again.
        val scindes = decouper(texte, max = texte.length / 2 + 1)
            .map { (d, t) -> decalage + d to t }
        // Rien n'a pu être découpé en deux parts plus courtes : inutile d'insister.
        if (scindes.size < 2) { morceauTermine(id); return }
        // The pieces replace the chunk at the same index, and direMorceau restarts from the first
        // piece.
        morceaux.removeAt(numeroMorceau)
        morceaux.addAll(numeroMorceau, scindes)
        direMorceau(numeroMorceau)
    }

    /**
     * Only the current chunk's completion counts, so duplicate or stale callbacks do nothing.
     */
    private fun morceauTermine(id: String?) {
        if (id != idCourant || !active) return
        val suivant = numeroMorceau + 1
        if (suivant >= morceaux.size) {
            finPage()
        } else {
            // When the engine already holds the next chunk, only the bookkeeping moves forward;
            // speaking it again would cut it off.
            val idSuivant = idsMorceaux[suivant]
            // Le morceau suivant doit avoir été remis au moteur : c'est lui qui enchaîne.
            // Sinon on l'émet directement.
            if (idSuivant != null && enFileJusqua >= suivant) {
                // The new current id is the one the engine is already playing, so its marks pass
                // the check in action.
                numeroMorceau = suivant
                idCourant = idSuivant
                calages.remove(id)
                enfiler(suivant + 1)
                // S'il avait déjà échoué, son sort est maintenant jugeable.
                echoues.remove(idSuivant)?.let { morceauEnErreur(idSuivant, it) }
            } else direMorceau(suivant)
        }
    }

    /**
     * Names of local, installed French voices. Voices from France sort first, because false sorts
     * before true, then by name. The list is empty when French is not ready or on any exception.
     */
    fun voixFrancaises(): List<String> = try {
        if (!prete) emptyList()
        else tts.voices.orEmpty()
            .filter { voixHorsReseau(it) }
            // France d'abord, puis par nom.
            .sortedWith(compareBy({ it.locale?.country != "FR" }, { it.name }))
            .map { it.name }
    } catch (_: Exception) { emptyList() }

    /** Voix française locale, sans réseau et dont les données sont installées. */
    private fun voixHorsReseau(v: Voice): Boolean =
        v.locale?.language == "fr" && !v.isNetworkConnectionRequired &&
            !v.features.orEmpty().contains("notInstalled")

    /** Pays de la voix nommée [nom], vide si elle est inconnue. */
    fun paysVoix(nom: String): String = try {
        // Display country of the voice's locale; empty when the name is unknown or the lookup
        // throws.
        tts.voices.orEmpty().firstOrNull { it.name == nom }?.locale?.displayCountry.orEmpty()
    } catch (_: Exception) { "" }

    /**
     * Last name handled. When French was not ready the name is not stored, so a later call with
     * the same name is tried again.
     */
    private var voixDemandee = ""

    /**
     * Sélectionne la voix [nom] si elle est française, locale et installée, sinon revient
     * au français par défaut. Mémorise la demande pour ne pas la répéter.
     */
    fun choisirVoix(nom: String) {
        // A repeated name returns at once, even if the earlier attempt fell back to default
        // French.
        if (nom == voixDemandee || !prete) return
        voixDemandee = nom
        try {
            val voix = if (nom.isNotEmpty())
                tts.voices?.firstOrNull { it.name == nom && voixHorsReseau(it) }
            else null
            if (voix != null) {
                tts.setVoice(voix)
                Log.i("LectureVoix", "voix : $nom")
            } else {
                tts.setLanguage(Locale.FRENCH)
                if (nom.isNotEmpty()) Log.w("LectureVoix", "voix $nom absente de la télé")
            }
        } catch (e: Exception) { Log.w("LectureVoix", "choix de la voix : ${e.message}") }
    }

    /**
     * Passed straight to the engine and replaces the 0.9 rate set at init.
     */
    fun vitesse(v: Float) {
        tts.setSpeechRate(v)
    }

    /** Oralise un message bref par-dessus toute lecture en cours. */
    fun dire(message: String) {
        if (!prete) return
        principal.removeCallbacksAndMessages(jetonMots)   // ne pas surligner sous le message
        // Deactivating and dropping idCourant makes the page's pending callbacks no-ops; the
        // message id has no Calage, so its marks are ignored.
        active = false; idCourant = null
        motCourant(emptyList(), -1)
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, "annonce_${System.currentTimeMillis()}")
    }

    fun arreter() {
        active = false; idCourant = null
        // Coupe d'abord les surlignages différés, puis le son : évite des mots
        // surlignés après l'arrêt de l'audio.
        principal.removeCallbacksAndMessages(jetonMots)
        tts.stop()
        motCourant(emptyList(), -1)
    }

    /**
     * After shutdown the engine cannot be used again, so this instance is finished.
     */
    fun liberer() {
        arreter(); tts.shutdown()
    }

    // ----- Nettoyage du texte ----------------------------------------------------------

    /**
     * Texte brut → texte prononçable : retire les caractères de contrôle et invisibles,
     * marque les fins de paragraphe non ponctuées, puis replie les espaces.
     */
    private fun nettoyer(texte: String): String {
        // Control, soft-hyphen, zero-width, direction and line/paragraph separator characters
        // become spaces, and NUL is removed with them, so it can serve as a marker afterwards.
        val controles = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F\\u00AD\\u200B-\\u200F\\u2028\\u2029\\uFEFF]")
        var t = texte.replace(controles, " ")
        val sauts = Regex("""[ \t]*\n[ \t]*\n\s*""")
        // A blank line, with any whitespace around it, becomes a NUL paragraph marker.
        t = sauts.replace(t, "\u0000")
        // Saut de paragraphe sans ponctuation avant une majuscule → séparateur de phrase, pas un
        // simple espace : la synthèse casse sa prosodie quand deux lignes se collent en une phrase.
        val debutPhrase = Regex("""(?<=[^.!?:;…\u0000\s])\s*\u0000(?=[\p{Lu}«"–—-])""")
        // For example, "Titre\n\nLe texte" becomes "Titre. Le texte", while "fin.\n\nSuite"
        // becomes "fin. Suite" because it is already punctuated.
        t = debutPhrase.replace(t, ". ").replace("\u0000", " ")
        t = t.replace(Regex("""\s*\n\s*"""), " ")
        // Single newlines and runs of whitespace collapse into one space, and the ends are
        // trimmed.
        return t.replace(Regex("""\s+"""), " ").trim()
    }

    // ----- Alignement texte lu ↔ mots affichés -----------------------------------------

    /** Apostrophes et tirets unifiés, minuscules. */
    private fun normaliser(c: Char): Char = when (c) {
        '`', '\u02bc', '\u2018', '\u2019' -> '\''
        '\u2212', '\u2010', '\u2011', '\u2013', '\u2014' -> '-'
        else -> c.lowercaseChar()
    }

    /** Clé de comparaison d'un mot : normalisé, sans ponctuation aux bords. */
    private fun cle(m: String): String =
        String(CharArray(m.length) { normaliser(m[it]) }).trim { !it.isLetterOrDigit() }

    /** Vrai si [a] et [b] diffèrent d'une seule lettre (substitution, ajout ou retrait). */
    private fun aUneLettrePres(a: String, b: String): Boolean {
        // Lengths that differ by two or more can never be one edit apart.
        if (abs(a.length - b.length) > 1) return false
        if (a.length == b.length) return a.indices.count { a[it] != b[it] } <= 1
        val (court, longue) = if (a.length < b.length) a to b else b to a
        var i = 0
        // Skips the common prefix; the rest must match once one extra character of the longer word
        // is skipped. For example, "chat"/"chats" gives true, and "maison"/"masion" (two
        // mismatches) gives false.
        while (i < court.length && court[i] == longue[i]) i++
        return court.substring(i) == longue.substring(i + 1)
    }

    private fun score(a: String, b: String): Int {
        // An exact match scores 2. A prefix relation where both words have at least 3 letters
        // ("prend"/"prendre") or a one-letter difference where both have at least 4 scores 1.
        // Anything else scores −1, against −1 for each skip.
        if (a == b) return 2
        if (minOf(a.length, b.length) >= 3 && (a.startsWith(b) || b.startsWith(a))) return 1
        if (minOf(a.length, b.length) >= 4 && aUneLettrePres(a, b)) return 1
        return -1
    }

    /**
     * Aligne les jetons de [texte] sur les [mots] affichés (alignement global par
     * programmation dynamique) : chaque jeton reçoit les indices des mots qui lui correspondent.
     */
    private fun aligner(texte: String, mots: List<String>): Alignement {
        val debuts = ArrayList<Int>()
        val cles = ArrayList<String>()
        // Tokens whose key is empty, such as lone punctuation, are left out here but still count
        // in tousDebuts.
        for (m in Regex("""\S+""").findAll(texte)) {
            val c = cle(m.value)
            if (c.isNotEmpty()) {
                debuts.add(m.range.first)
                cles.add(c)
            }
        }
        // Un mot affiché finissant par un trait d'union est recollé au suivant.
        val affiches = ArrayList<String>()
        val indices = ArrayList<IntArray>()
        var i = 0
        while (i < mots.size) {
            val brut = mots[i].trim()
            val c = cle(brut)
            if (c.isEmpty()) {
                i++
                continue
            }
            val suivant = if (i + 1 < mots.size) cle(mots[i + 1]) else ""
            // For example, "exem-" followed by "ple" gives the key "exemple", mapped to both
            // indices; cle has already removed the trailing hyphen.
            if (brut.endsWith('-') && suivant.isNotEmpty()) {
                affiches.add(c + suivant)
                indices.add(intArrayOf(i, i + 1))
                i += 2
                continue
            }
            affiches.add(c)
            indices.add(intArrayOf(i))
            i++
        }
        // Chemins : 0 = correspondance, 1 = jeton du texte sauté, 2 = mot affiché sauté.
        val n = cles.size
        val p = affiches.size
        // scores[x][y] is the best score for aligning the first x text tokens with the first y
        // displayed words, and it needs (n+1)×(p+1) cells per page.
        val scores = Array(n + 1) { IntArray(p + 1) }
        val chemins = Array(n + 1) { ByteArray(p + 1) }
        for (x in 1..n) {
            scores[x][0] = -x
            chemins[x][0] = 1
        }
        for (y in 1..p) {
            scores[0][y] = -y
            chemins[0][y] = 2
        }
        for (x in 1..n) {
            for (y in 1..p) {
                val diagonale = scores[x - 1][y - 1] + score(cles[x - 1], affiches[y - 1])
                val haut = scores[x - 1][y] - 1
                val gauche = scores[x][y - 1] - 1
                // Ties favour the diagonal, so a word pair scoring −1 is still taken as a
                // substitution rather than as two skips.
                if (diagonale >= haut && diagonale >= gauche) {
                    scores[x][y] = diagonale
                    chemins[x][y] = 0
                } else if (haut >= gauche) {
                    scores[x][y] = haut
                    chemins[x][y] = 1
                } else {
                    scores[x][y] = gauche
                    chemins[x][y] = 2
                }
            }
        }
        // Remontée du chemin depuis la fin.
        val correspondances = arrayOfNulls<IntArray>(n)
        var x = n
        var y = p
        // Every diagonal step records the displayed indices, even a mismatching one; tokens that
        // are only skipped stay null.
        while (x > 0 && y > 0) {
            when (chemins[x][y].toInt()) {
                0 -> {
                    correspondances[x - 1] = indices[y - 1]
                    x--
                    y--
                }
                1 -> x--
                else -> y--
            }
        }
        // Starts of every whitespace-separated token, so rangA counts in a different index space
        // from debuts.
        val tousDebuts = Regex("""\S+""").findAll(texte).map { it.range.first }.toList().toIntArray()
        return Alignement(debuts.toIntArray(), correspondances, tousDebuts)
    }

    private class Alignement(
        val debuts: IntArray,
        val mots: Array<IntArray?>,
        val tousDebuts: IntArray
    ) {
        /** Rang du dernier jeton commençant au plus tard à [position], -1 sinon. */
        fun rangA(position: Int): Int = tousDebuts.indexOfLast { it <= position }

        /** Mots affichés du dernier jeton aligné commençant au plus tard à [position]. */
        fun motsA(position: Int): List<Int> {
            // For example, with debuts [0, 6, 12] and position 8, i starts at 1; if token 1 is
            // unaligned it falls back to token 0. Before the first token the result is an empty
            // list.
            var i = debuts.indexOfLast { it <= position }
            while (i >= 0 && mots[i] == null) i--
            if (i < 0) return emptyList()
            return mots[i]!!.toList()
        }
    }
}
