/*
 * Finds the BelviNex phone on the local network, pairs with it and then reads its state, books,
 * pages, commands and video stream over plain HTTP. connecter() starts a daemon thread that probes
 * candidate addresses every 1.5 s, while NSD discovery runs alongside and adds resolved addresses
 * to adressesNsd, a set both sides share. The first phone accepted sets adresse, and every later
 * call (lire, ordres, lireVideo) depends on it: they return null or do nothing until it is set.
 * The key, device id, linked phone and last address live in SharedPreferences, so they outlast
 * restarts.
 */
package org.belvinex.tv

import android.content.Context
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client du téléphone BelviNex : le trouve sur le réseau (mDNS, dernière
 * adresse connue, passerelle), s'y appaire, puis lit son état, ses livres,
 * ses pages, ses ordres et son flux vidéo.
 *
 * La liaison (téléphone, nom, dernière adresse, clé) est gardée dans les
 * préférences « liaison ».
 */
class ClientTelephone(private val context: Context) {

    /**
     * The preferences are opened on first use, and every key, id and last address is read from
     * them again on each access rather than cached.
     */
    private val memoire by lazy { context.getSharedPreferences("liaison", Context.MODE_PRIVATE) }
    /**
     * Kept so that arreterRecherche() and fermer() can stop the same discovery that connecterNsd()
     * started.
     */
    private var nsd: NsdManager? = null
    private var ecouteurRecherche: NsdManager.DiscoveryListener? = null
    private var verrouMulticast: WifiManager.MulticastLock? = null
    /**
     * Set once per connecter() call by compareAndSet in accepter, so only one phone is accepted
     * even if two are found in the same pass.
     */
    private val dejaTrouve = AtomicBoolean(false)
    /**
     * Read by the search thread and by the resolution retries; clearing it ends both at their next
     * check.
     */
    @Volatile internal var rechercheActive = false

    /** Les adresses mDNS reçues, partagées avec la boucle d'essai. */
    internal val adressesNsd = ConcurrentHashMap.newKeySet<String>()

    /**
     * Null until connecter() finds a phone or is given one; every HTTP call builds its URL from it
     * as "host:port".
     */
    @Volatile
    var adresse: String? = null
        private set

    /** Version de l'appli sur le téléviseur, transmise au téléphone avec la demande d'état. */
    @Volatile
    var versionAppli: String = ""

    /**
     * Version de l'appli installée sur le téléphone couplé, relevée dans son
     * état. Vide si l'état n'en parle pas.
     */
    @Volatile
    var versionTelephone: String = ""
        /**
         * Written as a side effect of each successful etat() call.
         */
        private set

    /** La clé donnée par le téléphone, qu'il faut présenter pour le piloter. */
    private var cle: String
        get() = memoire.getString("cle", "") ?: ""
        set(v) { memoire.edit().putString("cle", v).apply() }

    /** Notre identifiant auprès du téléphone : tiré une fois, puis gardé. */
    private val idAppareil: String
        get() {
            // Reused once stored, so the phone always sees the same identifier from this TV.
            val existant = memoire.getString("appareil", null)
            if (existant != null) return existant
            // A random UUID without its dashes is 32 hex characters; the first 12 are kept.
            val nouveau = UUID.randomUUID().toString().replace("-", "").take(12)
            memoire.edit().putString("appareil", nouveau).apply()
            return nouveau
        }

    /** Identifiant du téléphone couplé (vide s'il n'y en a pas). */
    val telephoneLie: String
        get() = memoire.getString("telephone", "") ?: ""

    /** Son nom pour l'affichage. */
    val nomTelephone: String
        get() = memoire.getString("nomTelephone", "") ?: ""

    /**
     * Clears the link and the key but keeps the device id, so a later pairing presents the same
     * identifier.
     */
    fun oublierTelephone() {
        memoire.edit().remove("telephone").remove("nomTelephone").remove("derniere").remove("cle").apply()
    }

    /** Ouvre une connexion, avec la clé si on en a une. */
    private fun ouvrir(url: String): HttpURLConnection {
        // Every request except the pairing one goes through here, so the stored key is sent with
        // all of them once pairing has succeeded.
        val connexion = URL(url).openConnection() as HttpURLConnection
        cle.takeIf { it.isNotEmpty() }?.let { connexion.setRequestProperty("X-Cle", it) }
        return connexion
    }

    /**
     * Reconnaît un téléphone BelviNex à ce qu'il répond sur /etat : un JSON
     * qui a un champ « nbPages », ou un refus 403 qui donne son identité et
     * s'il accepte l'ajout d'appareil.
     */
    private fun essayer(hote: String): Essai? = try {
        // The probe uses the same key header, so a linked phone that knows this key answers 200
        // and one that does not answers 403.
        val c = ouvrir("http://$hote$CHEMIN_ESSAI")
        // Short timeouts keep one pass over all candidates brief, since the probes run one after
        // another on the search thread.
        c.connectTimeout = 1500; c.readTimeout = 2000
        try {
            val code = c.responseCode
            // A 403 still carries a JSON body with the phone's identity, so the error stream is
            // read too; it may be null, which yields empty text.
            val flux = if (code == 200) c.inputStream else c.errorStream
            val texte = flux?.bufferedReader()?.readText() ?: ""
            // A body that is not JSON becomes an empty object, so id and nom come out empty
            // instead of the probe failing.
            val json = try { JSONObject(texte) } catch (_: Exception) { JSONObject() }
            when {
                // A 200 without nbPages is some other server and gives null, just like any other
                // status code.
                code == 200 && json.has("nbPages") ->
                    Essai(hote, 200, json.optString("id"), json.optString("nom"), false)
                code == 403 ->
                    Essai(hote, 403, json.optString("id"), json.optString("nom"), json.optBoolean("appairage", false))
                else -> null
            }
        } finally { c.disconnect() }
    } catch (_: Exception) { null }

    /**
     * Demande au téléphone, ouvert à l'ajout d'appareil, la clé de ce
     * téléviseur ; null s'il la refuse.
     */
    private fun appairer(hote: String): String? = try {
        // The model name is URL-encoded because it may contain spaces; for example "Smart TV"
        // becomes "Smart+TV".
        val nom = URLEncoder.encode(Build.MODEL ?: "", "UTF-8")
        val url = "http://$hote/appairer?type=tele&nom=$nom&appareil=$idAppareil"
        // Opened directly rather than through ouvrir(), so no key header is sent with the request
        // that asks for one.
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 2000; c.readTimeout = 3000
        try {
            if (c.responseCode == 200)
                // An empty or missing "cle" field counts as a refusal and returns null.
                JSONObject(c.inputStream.bufferedReader().readText()).optString("cle").ifEmpty { null }
            else null
        } finally { c.disconnect() }
    } catch (_: Exception) { null }

    /** Cherche le téléphone en continu, que le réseau laisse passer le mDNS ou pas. */
    fun connecter(
        hoteImpose: String?,
        avis: (String) -> Unit = {},
        trouve: (String) -> Unit,
    ) {
        if (!hoteImpose.isNullOrBlank()) {
            adresse = if (!hoteImpose.contains(':')) "$hoteImpose:$PORT_DEFAUT" else hoteImpose
            trouve(adresse!!); return
        }
        // These resets allow connecter() to be called again after an earlier search was found or
        // stopped.
        dejaTrouve.set(false)
        rechercheActive = true
        adressesNsd.clear()
        fun accepter(e: Essai) {
            // A second acceptance, from the same pass or a late one, is dropped here.
            if (!dejaTrouve.compareAndSet(false, true)) return
            adresse = e.adresse
            val m = memoire.edit().putString("derniere", e.adresse)
            // The identity is stored only when the phone gave one, so accepting a phone without an
            // id never erases an existing link.
            if (e.id.isNotEmpty()) m.putString("telephone", e.id).putString("nomTelephone", e.nom)
            m.apply()
            Log.i(TAG, "relié à ${e.nom.ifEmpty { "BelviNex" }} (${e.id}) : ${e.adresse}")
            trouve(e.adresse)
        }
        // Sans adresse imposée, on essaie à chaque tour les adresses reçues
        // en mDNS, la dernière adresse connue et la passerelle du réseau.
        val t = Thread({
            // Un message n'est donné que lorsqu'il change.
            var aviseDernier = ""
            // Depuis quand le téléphone lié ne figure plus parmi ceux qui répondent.
            var voisinDepuis = 0L
            // Each pass tries NSD addresses first, then the last known address, then the gateway
            // on the default port; distinct() makes an address that shows up twice get probed
            // once.
            while (rechercheActive && !dejaTrouve.get()) {
                val candidats = adressesNsd.toList() +
                    listOfNotNull(
                        memoire.getString("derniere", null),
                        adressePasserelle()?.let { "$it:$PORT_DEFAUT" },
                    )
                val uniques = candidats.distinct()
                // On ne garde que le téléphone lié, ceux sans identité, ou
                // tous si aucun n'est lié.
                val lieLocal = telephoneLie
                // Each probe can take up to 3.5 s, so one pass over several dead addresses can
                // last much longer than the 1.5 s pause.
                val essais = uniques.mapNotNull { essayer(it) }
                // With no linked phone, every responding phone is kept; with one, only that id or
                // phones without an id pass.
                val ouverts = essais.filter { lieLocal.isEmpty() || it.id == lieLocal || it.id.isEmpty() }

                // Au bout de 20 s sans le téléphone lié, on signale les autres
                // téléphones qui acceptent de nouveaux appareils.
                val patienceVoisin = 20_000L
                // The clock starts on the first pass where the linked phone is missing and resets
                // as soon as it is seen again, so neighbours are only reported after 20 s of
                // continuous absence, roughly 14 passes.
                if (lieLocal.isNotEmpty() && ouverts.isEmpty()) {
                    if (voisinDepuis == 0L) voisinDepuis = System.currentTimeMillis()
                } else voisinDepuis = 0L
                val voisins = if (voisinDepuis > 0 && System.currentTimeMillis() - voisinDepuis > patienceVoisin)
                    // Neighbours are taken from all probes, not only the filtered ones, because by
                    // definition they are not the linked phone.
                    essais.filter { it.code == 403 && it.ouvert && it.id != lieLocal }.distinctBy { it.id }
                else emptyList()

                // A 200 means the phone already accepts our key (or needs none), so it can be used
                // without pairing.
                val relies = ouverts.filter { it.code == 200 }
                // Ceux qui refusent (403), un par identité, et parmi eux ceux
                // qui sont en ajout d'appareil.
                val gardes = ouverts.filter { it.code == 403 }.distinctBy { it.id }
                val enAjout = gardes.filter { it.ouvert }
                // The branches are tried in order: neighbours are only present when nothing passed
                // the filter, so they never hide a phone that answers 200.
                val aviseCourant = when {
                    voisins.isNotEmpty() -> {
                        val nom = nomTelephone.ifEmpty { "BelviNex" }
                        "Le téléphone « $nom » est introuvable ; ${noms(voisins)} accepte de " +
                            "nouveaux appareils. Pour s'y relier : maintenez la touche ≡ de la " +
                            "télécommande 5 secondes."
                    }
                    // Leaving the thread here ends the search; the finally-less return is fine
                    // because no resource is held at this point.
                    relies.isNotEmpty() -> { accepter(relies.first()); return@Thread }
                    // Pairing is attempted only when exactly one phone is open to new devices, so
                    // the TV never picks one of several at random.
                    enAjout.size == 1 -> {
                        val e = enAjout.first()
                        val k = appairer(e.adresse)
                        if (k != null) {
                            // The key is stored before accepter runs, so the first call made from
                            // trouve already sends it.
                            cle = k
                            Log.i(TAG, "appairé à ${e.nom}")
                            accepter(e); return@Thread
                        }
                        ""
                    }
                    enAjout.size > 1 -> "Plusieurs téléphones BelviNex sont en ajout d'appareil (${noms(enAjout)}) " +
                        ": fermez l'ajout sur les autres (PARAMÈTRES › Liaison › TERMINÉ)."
                    gardes.isNotEmpty() -> "${noms(gardes)} ne connaît pas encore ce téléviseur : " +
                        "sur le téléphone, PARAMÈTRES › Liaison › AJOUTER UN APPAREIL."
                    else -> ""
                }
                // A message is reported only when it differs from the previous one; when an empty
                // message comes in between, the same text is reported again later.
                if (aviseCourant != aviseDernier) {
                    aviseDernier = aviseCourant
                    if (aviseCourant.isNotEmpty()) avis(aviseCourant)
                }
                // An interrupt ends the search instead of being ignored.
                try { Thread.sleep(1500) } catch (_: InterruptedException) { break }
            }
        }, "RechercheTelephone")
        // A daemon thread does not keep the process alive if the search never finds a phone.
        t.isDaemon = true; t.start()
        // Recherche mDNS en parallèle.
        connecterNsd()
    }

    /**
     * Phones without a name are shown as "BelviNex", for example "BelviNex, Salon".
     */
    private fun noms(l: List<Essai>): String =
        l.joinToString(", ") { it.nom.ifEmpty { "BelviNex" } }

    /**
     * L'IPv4 de la passerelle du réseau actif, ou null si pas de lien.
     * Essayée aussi quand le réseau bloque le multicast mDNS.
     */
    private fun adressePasserelle(): String? = try {
        // Reads the active network's routes and keeps the first default route with an IPv4
        // gateway, so a link with only IPv6 routes yields null.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val lp = cm.getLinkProperties(cm.activeNetwork)
        lp?.routes?.firstNotNullOfOrNull { r ->
            if (r.isDefaultRoute && r.gateway is Inet4Address) r.gateway?.hostAddress else null
        }
    } catch (_: Exception) { null }

    /**
     * Can be called again by a new connecter(); it first frees the previous lock and listener so
     * that two discoveries never run at the same time.
     */
    private fun connecterNsd() {
        // Verrou multicast : sans lui, Android ignore les réponses mDNS.
        try {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            try { verrouMulticast?.release() } catch (_: Exception) {}
            verrouMulticast = wifi.createMulticastLock("BelviNex").apply {
                // Not reference-counted, so a single release() in fermer() frees it however many
                // times acquire() ran.
                setReferenceCounted(false); acquire()
            }
        } catch (e: Exception) { Log.w(TAG, "verrou multicast impossible : ${e.message}") }
        val m = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        nsd = m
        try {
            // The listener of an earlier discovery is stopped before a new one is registered.
            ecouteurRecherche?.let { m.stopServiceDiscovery(it) }
        } catch (_: Exception) {}
        val ecouteur = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(type: String, err: Int) { Log.w(TAG, "recherche refusée : $err") }
            override fun onStopDiscoveryFailed(type: String, err: Int) {}
            override fun onDiscoveryStarted(type: String) { Log.i(TAG, "recherche de $type") }
            override fun onDiscoveryStopped(type: String) {}
            override fun onServiceLost(info: NsdServiceInfo) { Log.i(TAG, "perdu : ${info.serviceName}") }
            override fun onServiceFound(info: NsdServiceInfo) {
                // Only services whose name starts with "BelviNex" are resolved; the rest of the
                // type's services are ignored.
                if (!info.serviceName.startsWith("BelviNex")) return
                resoudre(m, info, 0)
            }
        }
        ecouteurRecherche = ecouteur
        try {
            m.discoverServices(TYPE_SERVICE, NsdManager.PROTOCOL_DNS_SD, ecouteur)
        } catch (e: Exception) { Log.w(TAG, "recherche impossible : ${e.message}") }
    }

    /**
     * essai counts the retries made so far for this service.
     */
    internal fun resoudre(m: NsdManager, info: NsdServiceInfo, essai: Int) {
        try {
            m.resolveService(info, ClientTelephoneResolveListener(essai, this, m, info))
        } catch (e: Exception) { Log.w(TAG, "résolution impossible : ${e.message}") }
    }

    /**
     * Stops the search thread and discovery and also releases the multicast lock, unlike
     * arreterRecherche().
     */
    fun fermer() {
        rechercheActive = false
        try { ecouteurRecherche?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Exception) {}
        ecouteurRecherche = null
        try { verrouMulticast?.release() } catch (_: Exception) {}
    }

    /** Arrête la recherche, sans rendre le verrou multicast. */
    fun arreterRecherche() {
        // Leaves adresse untouched, so calls to a phone already found keep working.
        rechercheActive = false
        try { ecouteurRecherche?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Exception) {}
        ecouteurRecherche = null
    }

    // --- Appels réseau ---

    private fun lire(chemin: String): ByteArray? {
        // With no phone found yet, every call built on lire returns null without touching the
        // network.
        val hote = adresse ?: return null
        return try {
            val c = ouvrir("http://$hote$chemin")
            c.connectTimeout = 3000; c.readTimeout = 8000
            try {
                // Any status other than 200, a timeout or an exception all give the same null, so
                // callers cannot tell them apart.
                if (c.responseCode != 200) null
                else c.inputStream.use { it.readBytes() }
            } finally { c.disconnect() }
        } catch (_: Exception) { null }
    }

    /**
     * The defaults match the fallbacks etat() uses for absent fields, so an Etat built by hand
     * looks like one from a phone that sent nothing.
     */
    data class Etat(
        val livre: String, val nbPages: Int, val page: Int, val lecture: Boolean, val version: Int,
        val gain: Float = Float.NaN, val pointNoir: Float = Float.NaN, val cadrage: Boolean = false,
        val decor: String = "", val decorNumero: Int = 0, val ecranLecture: String = "",
        val lectureMuette: Boolean = false, val ecran: String = "lecture", val menuTele: String = "HAUT",
        val masquees: Set<Int> = emptySet(), val boutonMiseAuPoint: Boolean = false,
        val derniereAction: String = "lecture",
        val reglageContraste: Boolean = true,
        val loupeInverse: Boolean = true,
        val loupeNoir: Int = 64,
        val loupeAudioInverse: Boolean = true,
        val reprise: String = "",
        val repriseNumero: Int = 0,
        val couvEtape: String = "",
        val couvMessage: String = "",
        val couvTitreLu: String = "",
        val couvTitreActuel: String = "",
        val couvLivreId: Int = -1,
        val livreActif: Int = -1,
        val couvertureActive: String = "",
        val guidage: String = "",
        val retourCapture: Boolean = false,
        val voix: String = "",
        val chiffres: Boolean = false,
        val telecommande: Boolean = false,
        val traitement: String = "",
        val avancementTraitement: Float = -1f,
        val cadence: Long = 1500L,
        val loupeAudio: Int = 0,
        val loupePageUnique: Boolean = false,
        val cadrePage: RectF? = null,
        val repriseForcable: Boolean = false,
    )

    /** État du téléphone, ou null s'il ne répond pas. */
    fun etat(): Etat? = lire("/etat"
        + if (versionAppli.isEmpty()) "" else "?tv=${URLEncoder.encode(versionAppli, "UTF-8")}"
    )?.let { b ->
        val j = JSONObject(String(b, Charsets.UTF_8))
        // Absent on the phone side means an empty string, as the field's own comment says.
        versionTelephone = j.optString("versionAppli", "")
        Etat(
            livre = j.optString("livre"),
            nbPages = j.optInt("nbPages"),
            page = j.optInt("page"),
            lecture = j.optBoolean("lecture"),
            version = j.optInt("version"),
            // NaN si le téléphone n'en parle pas.
            gain = j.optDouble("gain", Double.NaN).toFloat(),
            pointNoir = j.optDouble("pointNoir", Double.NaN).toFloat(),
            cadrage = j.optBoolean("cadrage", false),
            decor = j.optString("decor", ""),
            decorNumero = j.optInt("decorNumero", 0),
            ecranLecture = j.optString("ecranLecture", ""),
            lectureMuette = j.optBoolean("lectureMuette", false),
            ecran = j.optString("ecran", "lecture"),
            menuTele = j.optString("menuTele", "HAUT"),
            masquees = j.optJSONArray("masquees")?.let { a -> (0 until a.length()).map { a.getInt(it) }.toSet() } ?: emptySet(),
            boutonMiseAuPoint = j.optBoolean("boutonMiseAuPoint", false),
            derniereAction = j.optString("derniereAction", "lecture"),
            reglageContraste = j.optBoolean("reglageContraste", true),
            loupeInverse = j.optBoolean("loupeInverse", true),
            loupeNoir = j.optInt("loupeNoir", 64),
            loupeAudioInverse = j.optBoolean("loupeAudioInverse", true),
            reprise = j.optString("reprise", ""),
            repriseNumero = j.optInt("repriseNumero", 0),
            couvEtape = j.optJSONObject("couverture")?.optString("etape", "") ?: "",
            couvMessage = j.optJSONObject("couverture")?.optString("message", "") ?: "",
            couvTitreLu = j.optJSONObject("couverture")?.optString("titreLu", "") ?: "",
            couvTitreActuel = j.optJSONObject("couverture")?.optString("titreActuel", "") ?: "",
            couvLivreId = j.optJSONObject("couverture")?.optInt("livreId", -1) ?: -1,
            livreActif = j.optInt("livreActif", -1),
            couvertureActive = j.optString("couvertureActive", ""),
            guidage = j.optString("guidage", ""),
            retourCapture = j.optBoolean("retourCapture", false),
            voix = j.optString("voix", ""),
            chiffres = j.optBoolean("chiffres", false),
            telecommande = j.optBoolean("commandeReliee", false),
            traitement = j.optString("traitement", ""),
            avancementTraitement = j.optDouble("avancementTraitement", -1.0).toFloat(),
            cadence = j.optLong("cadence", 1500L),
            loupeAudio = j.optInt("loupeAudio", 0),
            loupePageUnique = j.optBoolean("loupePageUnique", false),
            cadrePage = j.optString("cadrePage", "").split(',')
                .mapNotNull { it.toFloatOrNull() }
                .takeIf { it.size == 4 }
                ?.let { RectF(it[0], it[1], it[2], it[3]) },
            repriseForcable = j.optBoolean("repriseForcable", false),
        )
    }

    /**
     * termine defaults to false, like the JSON fallback in livres().
     */
    data class Livre(
        val id: Int, val titre: String, val couverture: Boolean,
        val termine: Boolean = false,
    )

    /** Les livres du téléphone, avec l'identifiant du livre actif (-1 s'il n'y en a pas). */
    fun livres(): Pair<Int, List<Livre>>? = lire("/livres")?.let { b ->
        val j = JSONObject(String(b, Charsets.UTF_8))
        /**
         * A missing "livres" array still returns the active id with an empty list, rather than
         * null.
         */
        val actif = j.optInt("actif", -1)
        val arr = j.optJSONArray("livres") ?: return@let actif to emptyList()
        actif to (0 until arr.length()).map { k ->
            val o = arr.getJSONObject(k)
            Livre(o.optInt("id"), o.optString("titre"),
                o.optBoolean("couverture", false),
                o.optBoolean("termine", false))
        }
    }

    /** La couverture d'un livre, ou null. */
    fun couverture(id: Int): ByteArray? = lire("/couverture/$id")

    /**
     * Lit le flux vidéo du téléphone jusqu'à ce qu'on demande l'arrêt
     * ou que la connexion tombe. Chaque image est précédée de lignes
     * d'en-tête, dont Content-Length, puis d'une ligne vide.
     */
    fun lireVideo(continuer: () -> Boolean, image: (ByteArray) -> Unit) {
        // Returns at once when no phone is known, and without calling image at all.
        val hote = adresse ?: return
        try {
            val c = ouvrir("http://$hote/video")
            // The long read timeout lets the stream pause between frames; a longer gap throws and
            // ends the read through the catch below.
            c.connectTimeout = 3000; c.readTimeout = 20000
            try {
                // Headers are read one byte at a time, so the buffer is what keeps that cheap.
                val flux = BufferedInputStream(c.inputStream, 65536)
                while (continuer()) {
                    // Saute les lignes (en-tête, Content-Length, vides)
                    // jusqu'à la ligne vide qui précède les octets.
                    var taille = -1
                    while (true) {
                        // The end of the stream while reading headers ends the method normally.
                        val ligne = lireVideoLigne(flux) ?: return
                        if (ligne.startsWith("Content-Length:", ignoreCase = true))
                            // An unreadable length becomes -1, so that frame's blank line is
                            // skipped and reading goes on until a header with a valid length shows
                            // up.
                            taille = ligne.substringAfter(':').trim().toIntOrNull() ?: -1
                        else if (ligne.isEmpty() && taille >= 0) break
                    }
                    // Les octets sont gardés au fur et à mesure qu'ils arrivent,
                    // sans réserver d'avance la taille annoncée.
                    val octets = ByteArrayOutputStream(minOf(taille, 65536))
                    // The read is capped at what is left of the frame, so bytes of the next
                    // frame's headers are never consumed: for a 20000-byte frame the reads take at
                    // most 8192, 8192, then 3616.
                    val morceau = ByteArray(8192)
                    var lu = 0
                    while (lu < taille) {
                        val n = flux.read(morceau, 0, minOf(morceau.size, taille - lu))
                        // A stream that ends in the middle of a frame drops the partial frame and
                        // returns.
                        if (n < 0) return
                        octets.write(morceau, 0, n)
                        lu += n
                    }
                    // The callback runs on the reading thread, and continuer() is checked only
                    // between frames.
                    image(octets.toByteArray())
                }
            } finally { c.disconnect() }
        } catch (e: Exception) {
            // Timeouts and network errors end up here and are only logged; the caller sees a
            // normal return.
            Log.i(TAG, "video interrompue : ${e.message}")
        }
    }

    /**
     * Each byte becomes one char, so only ASCII headers come out as sent, and a trailing CR is
     * removed, so "Content-Length: 512\r\n" gives "Content-Length: 512".
     */
    private fun lireVideoLigne(flux: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = flux.read()
            // At the end of the stream a partial line is still returned; null only when nothing
            // was read.
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    /**
     * Ordres du téléphone après le numéro « depuis » (attente longue
     * côté téléphone). Renvoie le dernier numéro et les ordres reçus,
     * ou null si le téléphone ne répond pas.
     */
    fun ordres(depuis: Int): Pair<Int, List<String>>? {
        // Uses its own connection rather than lire() because of the 25 s read timeout the long
        // wait needs.
        val hote = adresse ?: return null
        return try {
            val c = ouvrir("http://$hote/ordres?depuis=$depuis")
            c.connectTimeout = 3000; c.readTimeout = 25000
            try {
                if (c.responseCode != 200) null
                else {
                    val j = JSONObject(c.inputStream.bufferedReader().readText())
                    val arr = j.optJSONArray("ordres")
                    // The returned number is what the caller passes back as depuis on the next
                    // call; a missing field gives 0.
                    val numero = j.optInt("numero", 0)
                    // A missing "ordres" array yields an empty list, not null, so a wait that ends
                    // with no orders still returns the new number.
                    val liste = if (arr == null) emptyList() else (0 until arr.length()).map { arr.getString(it) }
                    numero to liste
                }
            } finally { c.disconnect() }
        } catch (_: Exception) { null }
    }

    /**
     * Signale au téléphone ce qu'affiche le téléviseur.
     * true si le téléphone a bien reçu le signal.
     */
    fun signalerContexte(ctx: String, info: String): Boolean {
        // Success means a 200 response; the body is ignored.
        return lire("/tele?ctx=${URLEncoder.encode(ctx, "UTF-8")}&info=${URLEncoder.encode(info, "UTF-8")}") != null
    }

    /** Zone agrandie réclamée au téléphone : numéro, texte, image ; null si aucune. */
    fun loupe(): Triple<Int, String, ByteArray?>? {
        // A non-zero numero means a zoom is requested; 0 means none and skips the image request.
        val b = lire("/loupe") ?: return null
        val j = JSONObject(String(b, Charsets.UTF_8))
        val gen = j.optInt("numero")
        if (gen == 0) return null
        // The image is fetched separately and may come back null while the text is still returned.
        val image = lire("/loupe/image")
        return Triple(gen, j.optString("texte"), image)
    }

    /** Fait exécuter une action au téléphone ; renvoie son message, ou null. */
    fun commande(action: String): String? =
        lire("/commande/$action")?.let { JSONObject(String(it, Charsets.UTF_8)).optString("message") }

    /**
     * ligne is the index of the line across the whole page, -1 when it is not set.
     */
    data class Mot(val t: String, val x0: Int, val y0: Int, val x1: Int, val y1: Int, val ligne: Int = -1)

    /**
     * largeurReference is the image width the word boxes refer to, 0 when the description gives
     * none.
     */
    data class Page(
        val index: Int, val folio: Int?, val texte: String, val mots: List<Mot>,
        val largeurReference: Int, val image: ByteArray?,
        // Texte à donner à la parole ; par défaut le texte de la page.
        val texteLu: String = texte,
    )

    /**
     * The page description, its image and its text are fetched one after another; a failed image
     * request leaves image null but keeps the page.
     */
    fun page(i: Int): Page? = lire("/page/$i")?.let { b ->
        val j = JSONObject(String(b, Charsets.UTF_8))
        val mots = ArrayList<Mot>()
        /**
         * Taken from the first line that gives a non-zero motsLargeurImage.
         */
        var largeurRef = 0
        val layout = j.optString("layout")
        if (layout.isNotBlank()) {
            try {
                val blocs = JSONArray(layout)
                // The counter keeps growing across blocks, so each word's line number is unique
                // within the page, not within its block.
                var ligne = 0
                for (k in 0 until blocs.length()) {
                    // A block without a "lines" array is skipped, and its lines are not counted.
                    val lignesDeCeBloc = blocs.getJSONObject(k).optJSONArray("lines") ?: continue
                    for (m in 0 until lignesDeCeBloc.length()) {
                        val o = lignesDeCeBloc.getJSONObject(m)
                        if (largeurRef == 0) largeurRef = o.optInt("motsLargeurImage")
                        o.optJSONArray("mots")?.let { arr ->
                            for (p in 0 until arr.length()) {
                                val w = arr.getJSONObject(p)
                                mots.add(Mot(
                                    w.optString("t"),
                                    w.optInt("x0"), w.optInt("y0"), w.optInt("x1"), w.optInt("y1"),
                                    ligne,
                                ))
                            }
                        }
                        // Counted even for a line without words, so line numbers follow the
                        // description's order.
                        ligne++
                    }
                }
            } catch (e: Exception) {
                // Une description illisible ne doit pas faire échouer la
                // page entière : on garde au moins le texte et l'image.
                Log.w(TAG, "description de page illisible : ${e.message}")
            }
        }
        /**
         * The image is requested only when the page says it has one.
         */
        val imageCharge = if (j.optBoolean("image")) lire("/image/$i") else null
        val texte = j.optString("texte")
        Page(
            i,
            j.takeIf { !it.isNull("folio") }?.optInt("folio"),
            texte,
            mots,
            largeurRef,
            imageCharge,
            // Si absent ou vide, on se rabat sur le texte.
            j.optString("texteLu", texte).ifEmpty { texte },
        )
    }

    /**
     * The constants are shared by discovery, probing and logging.
     */
    companion object {
        /** Type utilisé par le téléphone, et que le téléviseur cherche. */
        const val TYPE_SERVICE = "_belvinex._tcp."
        /**
         * Used whenever an address has no port: an imposed host, the gateway, or an NSD result
         * with port 0.
         */
        const val PORT_DEFAUT = 8765
        private const val CHEMIN_ESSAI = "/etat"
        private const val TAG = "ClientTelephone"
        /** Type d'appareil annoncé pour l'ajout, et ce qu'il faut faire. */
        private const val TYPE_APPAREIL = "tele"
        private const val CET_APPAREIL = "ce téléviseur"
        private const val GESTE_NOUVEAU = "maintenez la touche ≡ de la télécommande 5 secondes"
        private const val AUSSI = ""
    }

    /**
     * code is 200 or 403, the only statuses essayer() keeps; ouvert is always false for 200 and
     * only matters for 403 answers.
     */
    private class Essai(val adresse: String, val code: Int, val id: String, val nom: String, val ouvert: Boolean)
}
