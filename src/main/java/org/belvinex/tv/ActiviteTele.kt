/*
 * The launcher activity: one FrameLayout holds the screens (home, book list, reading, magnifier),
 * one visible at a time, with the settings panel and the key-help card centred on top. It finds
 * and pairs with the phone through ClientTelephone, then polls the phone's state and orders on
 * background threads and applies them on the UI thread. Home buttons, colour keys, band buttons and
 * the phone's orders all go through action(); the remote's keys are mapped in onKeyDown.
 */
package org.belvinex.tv

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.concurrent.thread

class ActiviteTele : Activity() {
    /**
     * Every lateinit view is built in onCreate before setContentView, so nothing may touch them
     * before onCreate has run.
     */
    lateinit var client: ClientTelephone
    lateinit var lecteur: LectureVoix
    lateinit var accueil: AccueilTele
    lateinit var livres: ListeLivres
    lateinit var bandeLecture: BandeMenu
    lateinit var pageVue: PageView
    lateinit var texteVue: TexteView
    lateinit var bandeLoupe: BandeMenu
    lateinit var videoVue: VideoView
    lateinit var panneau: PanneauContraste
    lateinit var aide: AideTouches
    private lateinit var lecture: LinearLayout
    private lateinit var loupe: LinearLayout
    private lateinit var contenuLecture: FrameLayout

    /** Écran affiché : accueil, livres, lecture, loupe ou loupeocr. */
    var ecran = "accueil"
        private set
    /** Dernier état reçu du téléphone. */
    var etat: ClientTelephone.Etat? = null
        private set
    /**
     * Cleared in onDestroy. The state, order, video and loupe loops test it before each pass, so
     * each one ends after its current request returns.
     */
    @Volatile private var vivant = true
    /**
     * Guards demarrerBoucles. A later successful connection, for example after a long MENU press
     * restarts the search, does not start a second pair of polling threads.
     */
    private var bouclesLancees = false
    /**
     * True from rechercher until the connect callback runs. While it is set, a null state leaves
     * the search notices on screen instead of announcing that the phone does not answer.
     */
    private var enRecherche = false
    /**
     * Set when a null state has been announced, so the next good state clears that notice just
     * once.
     */
    private var silence = false
    /**
     * Starts at -2 so that a first state whose livreActif is negative (no book) still counts as a
     * change and clears the cover.
     */
    private var livreActifVu = -2
    /**
     * Key of the last layout built by definirBandes. The bands are rebuilt only when this key
     * changes.
     */
    private var cleBandes = ""
    /**
     * Action names of the visible band buttons, in order. A button's rank in either band is its
     * index here.
     */
    private var actionsBande = emptyList<String>()
    /**
     * Last gain and black point from the phone that were applied to pageVue. It stays null until a
     * state carries both as numbers, and the panel's "telephone" line restores it.
     */
    private var contrasteTelephone: Pair<Float, Float>? = null

    /** Page affichée en lecture, et mode : 0 image noir sur blanc, 1 texte, 2 image inversée. */
    var pageCourante: ClientTelephone.Page? = null
        private set
    /**
     * Index of pageCourante. Page turns, reprise and supprimer all count from it.
     */
    private var indexPage = 0
    /**
     * Cycled by the blue key in reading: 0, 1, 2, then back to 0.
     */
    var mode = 0
        private set
    /**
     * Speech rate, changed in steps of 0.1 and kept within 0.5 to 2.
     */
    private var vitesse = 0.9f
    /**
     * Name of the chosen French voice, or empty when there is none.
     */
    private var voixChoisie = ""

    /** Mode bande : la bande dont un bouton est surligné, et ce rang. */
    private var bandeActive: BandeMenu? = null
    /**
     * Reset to 0 each time a band is entered with MENU.
     */
    private var rangBande = 0
    /**
     * Set once a MENU hold has restarted the search, so that later repeats of the same hold do
     * nothing. Any other key event clears it.
     */
    private var relieDeNouveau = false
    /**
     * Incremented each time a magnifier screen opens or closes. A video or loupe thread works only
     * while the number it captured is still current, so an older stream stops on its own.
     */
    @Volatile private var generationVideo = 0
    /**
     * Number of the last zone that was read. A zone that comes back with the same number is not
     * read again.
     */
    private var numeroLoupe = 0
    private var texteLoupe = ""
    /**
     * Set just before the speech-data install screen is launched, so that onResume retries speech
     * once when the user comes back.
     */
    private var voixAInstaller = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        client = ClientTelephone(this)
        client.versionAppli = versionAppli(this)
        lecteur = LectureVoix(this, { mots, rang -> motCourant(mots, rang) }, { finPage() })
        accueil = AccueilTele(this)
        livres = ListeLivres(this)
        bandeLecture = BandeMenu(this)
        pageVue = PageView(this)
        texteVue = TexteView(this).apply { isFocusable = false }
        bandeLoupe = BandeMenu(this)
        videoVue = VideoView(this)
        panneau = PanneauContraste(this)
        aide = AideTouches(this)
        contenuLecture = FrameLayout(this).apply { addView(pageVue); addView(texteVue) }
        lecture = LinearLayout(this)
        loupe = LinearLayout(this)
        // Builds the reading and magnifier containers from an empty state before they are added to
        // racine, so both already hold their band and content.
        definirBandes(ClientTelephone.Etat("", 0, 0, false, 0))
        val racine = FrameLayout(this)
        // Views added later are drawn on top. The four screens go first, then panneau and aide,
        // both centred above them.
        for (vue in listOf(accueil, livres, lecture, loupe)) racine.addView(vue)
        val centre = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        racine.addView(panneau, centre)
        // Uses a copy of centre, so that each overlay has its own LayoutParams object.
        racine.addView(aide, FrameLayout.LayoutParams(centre))
        setContentView(racine)
        montrer("accueil")
        // An optional "hote" extra from the launching intent is passed on; null makes the client
        // search for a phone.
        rechercher(intent.getStringExtra("hote"))
    }

    override fun onResume() {
        super.onResume()
        // Retries speech only when returning from the speech-data install screen started by the
        // panel.
        if (voixAInstaller) { voixAInstaller = false; lecteur.reessayer() }
    }

    override fun onDestroy() {
        // Stops the loops and, by bumping the generation, the video and loupe threads, before the
        // client is closed under them.
        vivant = false
        generationVideo++
        client.fermer()
        lecteur.liberer()
        super.onDestroy()
    }

    /** Travail réseau sur un fil à part, résultat appliqué sur le fil de l'interface. */
    private fun <T> enFond(travail: () -> T, ensuite: (T) -> Unit) {
        // Daemon threads do not keep the process alive. The isDestroyed check drops results that
        // arrive after the activity has gone.
        thread(isDaemon = true) {
            val r = travail()
            runOnUiThread { if (!isDestroyed) ensuite(r) }
        }
    }

    private fun rechercher(hote: String?) {
        enRecherche = true
        accueil.annoncer("Recherche du téléphone…", true)
        // The first lambda receives progress notices and the trailing one receives success. Both
        // are moved onto the UI thread before they touch views or state.
        client.connecter(hote, { avis -> runOnUiThread { accueil.annoncer(avis, true) } }) {
            runOnUiThread {
                enRecherche = false
                accueil.annoncer("", true)
                demarrerBoucles()
            }
        }
    }

    private fun demarrerBoucles() {
        if (bouclesLancees) return
        bouclesLancees = true
        // Polls the phone's state, then sleeps for the cadence the state asks for, or 1500 ms when
        // there was no answer.
        thread(isDaemon = true, name = "EtatTelephone") {
            while (vivant) {
                val e = client.etat()
                runOnUiThread { if (!isDestroyed) appliquer(e) }
                try { Thread.sleep(e?.cadence ?: 1500L) } catch (_: InterruptedException) { break }
            }
        }
        // depuis is the order cursor. Each answer gives the next cursor and a list of action
        // names. A successful answer is followed by a new request at once; only a null answer
        // waits 1500 ms.
        thread(isDaemon = true, name = "OrdresTelephone") {
            var depuis = 0
            while (vivant) {
                val r = client.ordres(depuis)
                if (r == null) { try { Thread.sleep(1500) } catch (_: InterruptedException) { break }; continue }
                depuis = r.first
                // Orders from the phone take the same path as keys and buttons.
                runOnUiThread { if (!isDestroyed) r.second.forEach { action(it) } }
            }
        }
    }

    /** Applique un état du téléphone ; null : le téléphone ne répond pas. */
    private fun appliquer(e: ClientTelephone.Etat?) {
        // A null state means no answer from the phone. It keeps the last state and is only
        // announced outside a search.
        if (e == null) {
            if (!enRecherche) { silence = true; accueil.annoncer("Le téléphone ne répond pas", true) }
            return
        }
        if (silence) { silence = false; accueil.annoncer("", true) }
        etat = e
        accueil.definir(e.livre, e.nbPages, e.derniereAction)
        accueil.versions(client.versionTelephone)
        // The cover is fetched only when the active book changes. It is decoded off the UI thread,
        // and a failed fetch or decode shows no cover.
        if (e.livreActif != livreActifVu) {
            livreActifVu = e.livreActif
            if (e.livreActif < 0) accueil.couverture(null)
            else enFond({ client.couverture(e.livreActif)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }) {
                accueil.couverture(it)
            }
            // Keeps the highlighted book in the list in step with the book chosen on the phone.
            if (ecran == "livres") livres.selectionner(e.livreActif)
        }
        accueil.sansBoutons(e.telecommande)
        livres.sansBoutons(e.telecommande)
        panneau.sansAide = e.telecommande
        panneau.chiffres = e.chiffres
        lecteur.silencieux = e.lectureMuette
        // Cheap when nothing has changed, because definirBandes compares a key first.
        definirBandes(e)
        videoVue.pivoter = e.cadrage
        videoVue.cadre = e.cadrePage
        livres.bande.infos(e.couvMessage)
        bandeLoupe.infos(e.guidage)
        infosLecture()
        val contraste = e.gain to e.pointNoir
        // The contrast is applied only when both values are numbers and the pair differs from the
        // last one applied. A local change made with 7 or 9 therefore survives each poll until the
        // phone itself sends new values.
        if (!e.gain.isNaN() && !e.pointNoir.isNaN() && contraste != contrasteTelephone) {
            contrasteTelephone = contraste
            pageVue.reglerContraste(e.gain, e.pointNoir)
        }
    }

    /** Bandes de lecture et de loupe, refaites quand leur position ou leurs boutons changent. */
    private fun definirBandes(e: ClientTelephone.Etat) {
        // Any change to the band position, the hidden ranks, the focus button or the contrast
        // setting gives a different key and a rebuild.
        val cle = "${e.menuTele} ${e.masquees} ${e.boutonMiseAuPoint} ${e.reglageContraste}"
        if (cle == cleBandes) return
        cleBandes = cle
        // Four fixed buttons, plus MISE AU POINT as a fifth when the phone asks for it.
        val tous = listOf(
            Triple("ACCUEIL", Couleurs.ROUGE, "accueil"), Triple("LIRE", Couleurs.VERT, "lire"),
            Triple("LOUPE", Couleurs.BLEU, "loupe"), Triple("LOUPE AUDIO", Couleurs.JAUNE, "loupeocr"),
        ) + (if (e.boutonMiseAuPoint) listOf(Triple("MISE AU POINT", Couleurs.CYAN, "miseaupoint")) else emptyList())
        // masquees holds ranks in tous. For example, with rank 1 hidden and no focus button the
        // band keeps ACCUEIL, LOUPE and LOUPE AUDIO, and band rank 1 becomes "loupe".
        val gardes = tous.filterIndexed { rang, _ -> rang !in e.masquees }
        actionsBande = gardes.map { it.third }
        // The band gets a settings callback only when the phone allows contrast adjustment.
        val reglage = if (e.reglageContraste) ({ ouvrirPanneau() }) else null
        // The reading band wraps the page views and the magnifier band wraps the video. Both are
        // laid out the same way.
        for ((bande, contenu, conteneur) in listOf(Triple(bandeLecture, contenuLecture, lecture), Triple(bandeLoupe, videoVue, loupe))) {
            bande.definir(e.menuTele, gardes.map { it.first to it.second }, reglage)
            // The position is read after definir, because definir sets it from menuTele.
            val lateral = bande.position == "DROITE"
            conteneur.removeAllViews()
            conteneur.orientation = if (lateral) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            val lpBande = if (lateral) LinearLayout.LayoutParams(bande.epaisseur(), LinearLayout.LayoutParams.MATCH_PARENT)
            else LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bande.epaisseur())
            val lpContenu = if (lateral) LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            else LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            // When the band is at the side or at the bottom, the content goes first; otherwise the
            // band goes on top of the content. The content takes the remaining space through
            // weight 1.
            if (lateral || e.menuTele == "BAS") { conteneur.addView(contenu, lpContenu); conteneur.addView(bande, lpBande) }
            else { conteneur.addView(bande, lpBande); conteneur.addView(contenu, lpContenu) }
        }
        // The rebuilt band may have other buttons, so an active highlight and its rank are
        // dropped.
        bandeActive = null
        libelleLire()
    }

    /** Dit un message bref ; il interrompt la lecture, dont le bouton redevient LIRE. */
    private fun dire(texte: String) {
        // The label is refreshed because speaking a message stops the page reading.
        lecteur.dire(texte)
        libelleLire()
    }

    private fun libelleLire() {
        // When the LIRE button is hidden, its rank is -1 and no label is changed.
        val rang = actionsBande.indexOf("lire")
        if (rang >= 0) bandeLecture.libelle(rang, if (lecteur.active) "PAUSE" else "LIRE")
    }

    private fun infosLecture() {
        val p = pageCourante ?: return
        // Shows the folio when the page has one, otherwise index plus one. For example, index 4
        // with no folio and 12 pages gives "page 5 / 12"; with no state yet the total shows as
        // "?".
        bandeLecture.infos("page ${p.folio ?: (p.index + 1)} / ${etat?.nbPages ?: "?"}")
    }

    /** Montre l'écran [nom] seul, et le signale au téléphone. */
    private fun montrer(nom: String) {
        // Leaving reading or the audio magnifier stops speech. Leaving any magnifier screen ends
        // its video threads through the generation number and clears the picture.
        val ancien = ecran
        if (ancien == "lecture" || ancien == "loupeocr") lecteur.arreter()
        if (ancien.startsWith("loupe")) { generationVideo++; videoVue.vider() }
        ecran = nom
        accueil.visibility = if (nom == "accueil") View.VISIBLE else View.GONE
        livres.visibility = if (nom == "livres") View.VISIBLE else View.GONE
        lecture.visibility = if (nom == "lecture") View.VISIBLE else View.GONE
        loupe.visibility = if (nom.startsWith("loupe")) View.VISIBLE else View.GONE
        // Switching screens always closes the settings panel, the key help and any band highlight.
        panneau.visibility = View.GONE
        aide.visibility = View.GONE
        bandeActive?.surligner(null); bandeActive = null
        libelleLire()
        val info = etat?.livre.orEmpty()
        // The phone is told the new screen on a separate thread, and the answer is ignored.
        thread(isDaemon = true) { client.signalerContexte(nom, info) }
    }

    /** Une action par nom, quelle que soit la touche, le bouton ou l'ordre qui la demande. */
    fun action(nom: String?) {
        // Unknown names and null match no branch and do nothing.
        when (nom) {
            "accueil" -> montrer("accueil")
            "continuer" -> ouvrirLecture(etat?.page ?: 0)
            "livres" -> ouvrirLivres()
            "loupe" -> ouvrirLoupe(false)
            "loupeocr" -> ouvrirLoupe(true)
            "lire" -> if (ecran == "lecture") basculerLecture() else action("continuer")
            "miseaupoint" -> commander("miseaupoint")
            "capturer" -> commander("capturer")
            "couverture" -> livres.livreCourant()?.let { commander("couverture/${it.id}") }
        }
    }

    /** Fait exécuter [action] au téléphone ; son message est affiché et dit. */
    private fun commander(action: String, ensuite: () -> Unit = {}) {
        // The phone's message, if it sends one, is both shown and spoken. ensuite runs even when
        // the message is null.
        enFond({ client.commande(action) }) { message ->
            if (message != null) { accueil.annoncer(message); dire(message) }
            ensuite()
        }
    }

    private fun ouvrirLivres() {
        montrer("livres")
        // The list is shown first. Covers then arrive one by one as thumbnails; books without a
        // cover, and covers that fail to fetch or decode, are skipped.
        thread(isDaemon = true) {
            val (actif, liste) = client.livres() ?: return@thread
            runOnUiThread { if (!isDestroyed) livres.definir(liste, actif) }
            for (livre in liste.filter { it.couverture }) {
                val octets = client.couverture(livre.id) ?: continue
                val image = BitmapFactory.decodeByteArray(octets, 0, octets.size) ?: continue
                runOnUiThread { if (!isDestroyed) livres.vignette(livre.id, image) }
            }
        }
    }

    // ----- Lecture -----------------------------------------------------------------------

    private fun ouvrirLecture(page: Int) {
        montrer("lecture")
        // Opening reading always starts speaking the page once it has loaded.
        chargerPage(page, true)
    }

    /** Charge la page [i] ; [lire] : la lit dès qu'elle est affichée. Au-delà de la fin, l'annonce. */
    private fun chargerPage(i: Int, lire: Boolean) {
        // Negative indexes are ignored, so turning back from page 0 does nothing.
        if (i < 0) return
        enFond({ client.page(i) }) { p ->
            if (ecran != "lecture") return@enFond
            if (p == null) {
                // A missing page after index 0 is treated as the end of the book. A missing page 0
                // stays silent.
                if (i > 0) {
                    lecteur.arreter()
                    val fin = "Fin du livre"
                    accueil.annoncer(fin); bandeLecture.infos(fin); dire(fin)
                    libelleLire()
                }
                return@enFond
            }
            afficherPage(p)
            // When the page is not to be read, speech is stopped so the previous page does not
            // carry on over the new one.
            if (lire) lireLaPage() else lecteur.arreter()
            libelleLire()
        }
    }

    private fun afficherPage(p: ClientTelephone.Page) {
        pageCourante = p
        indexPage = p.index
        // A page without image bytes, or whose bytes fail to decode, leaves enTexte true and is
        // shown as text.
        pageVue.definir(p.image?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }, p.mots, p.largeurReference)
        texteVue.definir(p.texte)
        afficherMode()
        infosLecture()
    }

    private fun afficherMode() {
        // The inverse flag is set even in text mode, so it is already right when switching back to
        // the image.
        val texte = enTexte()
        pageVue.inverse = mode == 2
        pageVue.visibility = if (texte) View.GONE else View.VISIBLE
        texteVue.visibility = if (texte) View.VISIBLE else View.GONE
    }

    private fun lireLaPage() {
        val p = pageCourante ?: return
        // Sends the spoken text together with the page's word list. The speech callbacks
        // motCourant and finPage then drive highlighting and paging.
        lecteur.lire(p.texteLu, p.mots.map { it.t })
    }

    private fun basculerLecture() {
        if (lecteur.active) lecteur.arreter() else lireLaPage()
        libelleLire()
    }

    /**
     * Called by LectureVoix as speech moves on: word indexes highlight the page image, and the
     * rank highlights the text view.
     */
    private fun motCourant(mots: List<Int>, rang: Int) {
        pageVue.surligner(mots)
        texteVue.surligner(rang)
    }

    /**
     * At the end of a page the next one is loaded and read. Past the last page, chargerPage
     * announces the end of the book.
     */
    private fun finPage() = chargerPage(indexPage + 1, true)

    /**
     * Text mode is forced whenever the page has no image, whatever mode says.
     */
    private fun enTexte() = mode == 1 || pageCourante?.image == null

    private fun toucheLecture(code: Int): Boolean {
        val sens = sens(code)
        when (code) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT ->
                if (!enTexte() && pageVue.zoom > 1f) {
                    if (!pageVue.defilerEcranX(sens)) pageVue.retourLigne(sens)
                } else if (indexPage + sens >= 0) {
                    val lire = lecteur.active
                    lecteur.arreter()
                    chargerPage(indexPage + sens, lire)
                }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN ->
                if (enTexte()) texteVue.defilerEcran(sens) else pageVue.defilerEcran(sens)
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3 -> zoomer(if (code == KeyEvent.KEYCODE_3) 1 else -1)
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_9 -> changerContraste(if (code == KeyEvent.KEYCODE_9) 1 else -1)
            // The blue key cycles black on white, text, and inverted image.
            KeyEvent.KEYCODE_PROG_BLUE -> { mode = (mode + 1) % 3; afficherMode() }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> basculerLecture()
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> ouvrirPanneau()
            else -> return toucheCouleur(code)
        }
        return true
    }

    /** Contraste de la page ou de la vidéo, selon l'écran, d'un cran vers le haut ou le bas. */
    private fun changerContraste(sens: Int) {
        // One step multiplies by 1.2 or divides by 1.2, so one step up followed by one step down
        // returns to the start.
        val facteur = if (sens > 0) 1.2f else 1 / 1.2f
        if (ecran == "lecture") pageVue.changerContraste(facteur) else videoVue.changerContraste(facteur)
    }

    private fun zoomer(sens: Int) {
        // Text size moves in steps of 1.2 and image zoom in steps of 1.25.
        if (enTexte()) texteVue.changerTaille(if (sens > 0) 1.2f else 1 / 1.2f)
        else pageVue.changerZoom(if (sens > 0) 1.25f else 1 / 1.25f)
    }

    // ----- Loupe -------------------------------------------------------------------------

    private fun ouvrirLoupe(audio: Boolean) {
        // montrer ends any earlier magnifier stream first; the new generation is then taken after
        // it.
        montrer(if (audio) "loupeocr" else "loupe")
        val e = etat
        videoVue.filtre = true
        // Without a state, both magnifiers start inverted.
        videoVue.inverse = if (audio) e?.loupeAudioInverse ?: true else e?.loupeInverse ?: true
        val generation = ++generationVideo
        // Evaluated again at each use, so bumping generationVideo or clearing vivant stops this
        // stream and its loupe loop.
        val continuer = { vivant && generationVideo == generation }
        thread(isDaemon = true, name = "Video") {
            client.lireVideo(continuer) { octets ->
                val image = BitmapFactory.decodeByteArray(octets, 0, octets.size) ?: return@lireVideo
                // Checked again on the UI thread, because the generation can change between
                // decoding a frame and showing it.
                runOnUiThread { if (continuer()) videoVue.montrer(image) }
            }
        }
        if (!audio) return
        // Reset so that the first zone received is always read.
        numeroLoupe = 0
        thread(isDaemon = true, name = "Loupe") {
            while (continuer()) {
                val zone = client.loupe()
                if (zone != null) runOnUiThread {
                    // A zone is taken only when its number differs from the last one. Its optional
                    // picture replaces the video frame before it is read.
                    if (continuer() && zone.first != numeroLoupe) {
                        numeroLoupe = zone.first
                        texteLoupe = zone.second
                        zone.third?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { videoVue.montrer(it) }
                        lireLoupe()
                    }
                }
                // Polls at the phone's cadence, or every 1500 ms when no state is known.
                try { Thread.sleep(etat?.cadence ?: 1500L) } catch (_: InterruptedException) { break }
            }
        }
    }

    /**
     * Splits on whitespace and drops empty pieces. For example, " deux  mots" gives ["deux",
     * "mots"].
     */
    private fun lireLoupe() = lecteur.lire(texteLoupe, texteLoupe.split(Regex("\\s+")).filter { it.isNotEmpty() })

    private fun toucheLoupe(code: Int): Boolean {
        when (code) {
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_9 -> changerContraste(if (code == KeyEvent.KEYCODE_9) 1 else -1)
            // 3 turns fill on and 1 turns it off.
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3 -> videoVue.remplir = code == KeyEvent.KEYCODE_3
            KeyEvent.KEYCODE_PROG_BLUE -> videoVue.inverse = !videoVue.inverse
            // Play/pause acts only in the audio magnifier; in the plain magnifier the key is still
            // consumed.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> if (ecran == "loupeocr") { if (lecteur.active) lecteur.arreter() else lireLoupe() }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> ouvrirPanneau()
            else -> return toucheCouleur(code)
        }
        return true
    }

    /** Touches de couleur de la lecture et de la loupe, comme les boutons de leur bande. */
    private fun toucheCouleur(code: Int): Boolean {
        // The return false in the else branch leaves the function before action runs. Blue is not
        // listed because both screens use it for their own purpose.
        action(when (code) {
            KeyEvent.KEYCODE_PROG_RED -> "accueil"
            KeyEvent.KEYCODE_PROG_GREEN -> "lire"
            KeyEvent.KEYCODE_PROG_YELLOW -> "loupeocr"
            else -> return false
        })
        return true
    }

    // ----- Panneau de réglages -----------------------------------------------------------

    private fun ouvrirPanneau() {
        // Each opening disarms deletion, so deleting always takes two presses within one opening.
        panneau.suppressionArmee = false
        rafraichirPanneau()
        panneau.visibility = View.VISIBLE
    }

    private fun rafraichirPanneau() {
        // Outside reading the panel shows only the video contrast and the about information.
        if (ecran != "lecture") {
            panneau.montrer(videoVue.gain, videoVue.pointNoir, inverse = null, apropos = accueil.apropos)
            return
        }
        val e = etat
        val voix = lecteur.voixFrancaises()
        // Falls back to the first French voice when the chosen one is gone, and to empty when
        // there are none.
        if (voixChoisie !in voix) voixChoisie = voix.firstOrNull().orEmpty()
        panneau.montrer(
            pageVue.gain, pageVue.pointNoir,
            inverse = mode == 2,
            info = e?.reprise.orEmpty(),
            recapture = e?.repriseForcable ?: false,
            apropos = accueil.apropos,
            zoom = if (enTexte()) "${texteVue.taille.toInt()} sp" else "×%.2f".format(pageVue.zoom),
            voixAbsente = !lecteur.disponible,
            contrasteLocal = contrasteTelephone != null,
            vitesse = "%.1f".format(vitesse),
            voixNom = if (voixChoisie.isEmpty()) "" else "$voixChoisie (${lecteur.paysVoix(voixChoisie)})",
        )
    }

    private fun touchePanneau(code: Int): Boolean {
        val sens = sens(code)
        when (code) {
            // Up and down move between panel lines, and left and right change the current line.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> { panneau.choisir(sens); rafraichirPanneau() }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val lecture = ecran == "lecture"
                when (panneau.quoiCourant()) {
                    "contraste" -> changerContraste(sens)
                    "noir" -> if (lecture) pageVue.reglerContraste(pageVue.gain, pageVue.pointNoir + sens * 10)
                        else videoVue.regler(videoVue.gain, videoVue.pointNoir + sens * 10)
                    "zoom" -> zoomer(sens)
                    "vitesse" -> { vitesse = (vitesse + sens * 0.1f).coerceIn(0.5f, 2f); lecteur.vitesse(vitesse) }
                    "voixchoix" -> {
                        val voix = lecteur.voixFrancaises()
                        if (voix.isNotEmpty()) {
                            // The list wraps around. When the current voice is missing, indexOf
                            // gives -1, so right selects the first voice. For example, with 3
                            // voices at index 2, right gives (2+1+3)%3 = 0.
                            voixChoisie = voix[(voix.indexOf(voixChoisie) + sens + voix.size) % voix.size]
                            lecteur.choisirVoix(voixChoisie)
                        }
                    }
                    else -> return true
                }
                rafraichirPanneau()
                // Speaks the changed line, which also stops page reading.
                dire(panneau.texteLigne())
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when (panneau.quoiCourant()) {
                "telephone" -> contrasteTelephone?.let { (g, pn) -> pageVue.reglerContraste(g, pn); rafraichirPanneau() }
                "reprise" -> commander("reprise/$indexPage") { chargerPage(indexPage, false) }
                "supprimer" -> if (!panneau.suppressionArmee) { panneau.suppressionArmee = true; rafraichirPanneau() }
                    else {
                        panneau.suppressionArmee = false
                        panneau.visibility = View.GONE
                        commander("supprimer/$indexPage") { chargerPage(maxOf(0, indexPage - 1), false) }
                    }
                "voix" -> {
                    voixAInstaller = true
                    // A failure to start the install screen is swallowed. voixAInstaller stays
                    // set, so the next onResume still retries.
                    try { startActivity(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)) } catch (_: Exception) {}
                }
                else -> panneau.visibility = View.GONE
            }
            // Back disarms a pending deletion first; only a second Back closes the panel.
            KeyEvent.KEYCODE_BACK -> if (panneau.suppressionArmee) { panneau.suppressionArmee = false; rafraichirPanneau() }
                else panneau.visibility = View.GONE
        }
        // While the panel is open, it consumes every key.
        return true
    }

    // ----- Touches -----------------------------------------------------------------------

    private fun sens(code: Int) = when (code) {
        // Left and up count as -1; every other key counts as +1.
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP -> -1
        else -> 1
    }

    /** Les touches vont d'abord ici, avant que les vues n'en fassent un déplacement du focus. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (event.action == KeyEvent.ACTION_DOWN) onKeyDown(event.keyCode, event) else super.dispatchKeyEvent(event)

    /**
     * Checks run in order: MENU hold, help card, INFO, panel, active band, MENU to enter a band,
     * Back, then the current screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The first MENU press has repeatCount 0 and takes the normal path. Only the repeats of a
        // held key come here, and all of them are consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.repeatCount > 0) {
            // ≡ maintenue 5 s : on oublie le téléphone et on en cherche un autre.
            if (event.eventTime - event.downTime >= 5000 && !relieDeNouveau) {
                // Fires once per hold. Forgetting the phone and stopping the search come before
                // the new search with no host.
                relieDeNouveau = true
                client.oublierTelephone()
                client.arreterRecherche()
                montrer("accueil")
                rechercher(null)
            }
            return true
        }
        // Any other key event ends the "already restarted" state, so a later hold can trigger
        // again.
        relieDeNouveau = false
        if (aide.visibility == View.VISIBLE) {
            // While the help card is up, only Back or INFO close it, and every key is consumed.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_INFO) aide.visibility = View.GONE
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_INFO) { montrerAide(); return true }
        if (panneau.visibility == View.VISIBLE) return touchePanneau(keyCode)
        bandeActive?.let { return toucheBande(it, keyCode) }
        // The home screen has no band, so MENU there goes to toucheAccueil.
        val bande = when (ecran) { "livres" -> livres.bande; "lecture" -> bandeLecture; "accueil" -> null; else -> bandeLoupe }
        if (keyCode == KeyEvent.KEYCODE_MENU && bande != null) {
            bandeActive = bande; rangBande = 0
            bande.surligner(0)
            dire(bande.libelle(0))
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) { if (ecran != "accueil") montrer("accueil"); return true }
        // Keys the screen does not handle go to the default Activity handling.
        return when (ecran) {
            "accueil" -> toucheAccueil(keyCode)
            "livres" -> toucheLivres(keyCode)
            "lecture" -> toucheLecture(keyCode)
            else -> toucheLoupe(keyCode)
        } || super.onKeyDown(keyCode, event)
    }

    private fun toucheBande(bande: BandeMenu, code: Int): Boolean {
        when (code) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Clamped to the buttons, without wrapping. For example, with 3 buttons at rank 2,
                // right stays at 2.
                rangBande = (rangBande + sens(code)).coerceIn(0, maxOf(0, bande.nbBoutons - 1))
                bande.surligner(rangBande)
                dire(bande.libelle(rangBande))
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                bande.surligner(null); bandeActive = null
                // The book list band maps ranks 0 to 2 to fixed actions. The other bands use
                // actionsBande, where an unknown rank gives null and action ignores it.
                action(if (bande === livres.bande) listOf("accueil", "capturer", "couverture")[rangBande]
                    else actionsBande.getOrNull(rangBande))
            }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK -> { bande.surligner(null); bandeActive = null }
        }
        return true
    }

    private fun toucheAccueil(code: Int): Boolean {
        val rangee = accueil.rangee
        when (code) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                rangee.deplacer(sens(code))
                // Speaks the name of the newly focused button.
                rangee.nomCourant()?.let { dire(it) }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> action(rangee.actionCourante())
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> action("continuer")
            // A colour key first moves the focus to its button so the row shows it, then runs the
            // action.
            KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_PROG_YELLOW -> {
                val nom = when (code) {
                    KeyEvent.KEYCODE_PROG_GREEN -> "livres"
                    KeyEvent.KEYCODE_PROG_BLUE -> "loupe"
                    else -> "loupeocr"
                }
                rangee.choisir(nom)
                action(nom)
            }
            else -> return false
        }
        return true
    }

    private fun toucheLivres(code: Int): Boolean {
        when (code) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> livres.deplacer(sens(code))
            // The book is chosen on the phone first, and reading opens at page 0 only after the
            // phone has answered.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> livres.livreCourant()?.let { livre ->
                commander("livre/${livre.id}") { ouvrirLecture(0) }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> commander("capturer")
            else -> return false
        }
        return true
    }

    /** La fiche des touches de l'écran en vue, dans les mots de ses pieds de page. */
    private fun montrerAide() {
        // Each text follows the key handling of the screen that is showing, and the panel's text
        // when the panel is open.
        aide.text = when {
            panneau.visibility == View.VISIBLE -> "▲ ▼ choisir · ◀ ▶ changer · OK ou Retour : fermer"
            ecran == "accueil" -> "◀ ▶ choisir · OK valider · ▶‖ lecture\ntouche verte : mes livres · " +
                "touche bleue : loupe · touche jaune : loupe audio"
            ecran == "livres" -> "▲ ▼ choisir un livre · OK lire · ▶ capturer · ≡ menu des boutons · Retour fermer"
            ecran == "lecture" -> "▶‖ lire ou arrêter · ◀ ▶ page · ▲ ▼ défiler · 1 3 zoom · 7 9 contraste\n" +
                "bleu : noir et blanc, texte, inversé · OK réglages · ≡ menu des boutons · Retour accueil"
            else -> "7 9 contraste · 1 3 ajuster ou remplir · bleu : inverser\n" +
                "OK réglages · ≡ menu des boutons · Retour accueil"
        } + "\nINFO ou Retour : fermer cette aide"
        aide.visibility = View.VISIBLE
    }
}
