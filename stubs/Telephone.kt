/*
 * Stand-in for the BelviNex phone, which drives the TV: an in-process HTTP server on 127.0.0.1
 * (port chosen by the system) answering the calls that ClientTelephone makes, from a small folder
 * of books (stubs/livres) and a state kept in memory. Its camera is java.awt (headless): it renders
 * a page's text black on white into a PNG and takes each word's box from the font metrics.
 */
package org.belvinex.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** Le téléphone joué en mémoire : identité, clés, livres, caméra, ordres. */
class Telephone(dossier: File = File("stubs/livres")) {
    /** Une page : son texte, et l'image et la description de mots de sa capture (null : texte seul). */
    class Page(val texte: String, val image: ByteArray?, val layout: String)
    class Livre(val id: Int, val titre: String, val termine: Boolean, var couverture: ByteArray?, val pages: MutableList<Page>)

    val id = "tel-" + UUID.randomUUID().toString().take(8)
    val nom = "Téléphone de test"
    /** Vrai tant que le téléphone accepte un nouvel appareil. */
    @Volatile var appairage = true
    val cles: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    val livres: List<Livre>
    /** Livre actif et page courante ; la caméra change de vue avec eux. */
    @Volatile var actif = -1
        set(v) { field = v; vue++ }
    @Volatile var page = 0
        set(v) { field = v; vue++ }
    @Volatile var version = 0
    /** Ce que le téléviseur a dit de lui : sa version (/etat?tv=), son écran et son info (/tele). */
    @Volatile var versionTele = ""
    @Volatile var ecranTele = ""
    @Volatile var infoTele = ""
    /** Réglages que le téléphone transmet dans son état. */
    val etat = JSONObject()
        .put("menuTele", "HAUT").put("masquees", JSONArray()).put("boutonMiseAuPoint", true)
        .put("reglageContraste", true).put("loupeInverse", true).put("loupeAudioInverse", true)
        .put("repriseForcable", true).put("reprise", "").put("chiffres", true)
        .put("commandeReliee", false).put("lectureMuette", false).put("guidage", "Cadrez la page")
        .put("cadence", 500L)
    /** Flux vidéo ouverts en ce moment. */
    val fluxVideo = AtomicInteger()
    private val ordres = mutableListOf<String>()
    @Volatile private var vue = 1
    private var message = ""
    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        livres = dossier.listFiles { f -> f.name.endsWith(".txt") }!!.sortedBy { it.name }
            .mapIndexed { rang, f -> lireLivre(rang + 1, f.readText()) }
        actif = livres.firstOrNull()?.id ?: -1
        serveur.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        serveur.createContext("/") { ex ->
            try { repondre(ex) } catch (_: IOException) {} catch (e: RuntimeException) { e.printStackTrace() } finally { ex.close() }
        }
    }

    /** Démarre le serveur ; renvoie son adresse « 127.0.0.1:port ». */
    fun demarrer(): String { serveur.start(); return "127.0.0.1:${serveur.address.port}" }
    fun arreter() = serveur.stop(0)

    /** Le téléphone envoie l'ordre [nom] au téléviseur. */
    fun ordre(nom: String) = synchronized(ordres) { ordres.add(nom); (ordres as Object).notifyAll() }

    fun livreActif(): Livre? = livres.firstOrNull { it.id == actif }

    /** Ce que voit la caméra : la page courante du livre actif. */
    private fun vueCamera(): Page? = livreActif()?.pages?.getOrNull(page)

    private fun changer() { version++; vue++ }

    /** Fichier de livre : en-têtes « clé: valeur », puis les pages séparées par « --- ». */
    private fun lireLivre(id: Int, texte: String): Livre {
        val morceaux = texte.split(Regex("(?m)^---\\s*$"))
        val entetes = morceaux.first().lines().filter { ':' in it }
            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        val titre = entetes["titre"].orEmpty()
        val pages = morceaux.drop(1).map { it.trim() }.filter { it.isNotEmpty() }.map { p ->
            if (p.startsWith("[sans image]")) Page(p.removePrefix("[sans image]").trim(), null, "")
            else capturer(p)
        }
        return Livre(id, titre, entetes["termine"] == "oui",
            if (entetes["couverture"] == "oui") rendre(titre, 40f, 600).first else null, pages.toMutableList())
    }

    private fun capturer(texte: String): Page = rendre(texte, 30f, 900).let { (png, lignes) ->
        Page(texte, png, JSONArray().put(JSONObject().put("lines", lignes)).toString())
    }

    /** Rend [texte] noir sur blanc, coupé à [largeur] ; renvoie le PNG et les lignes de mots. */
    private fun rendre(texte: String, taille: Float, largeur: Int): Pair<ByteArray, JSONArray> {
        System.setProperty("java.awt.headless", "true")
        val police = Font(Font.SANS_SERIF, Font.PLAIN, taille.toInt())
        val mesure = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(police)
        val marge = 40
        val pas = mesure.height + 8
        val lignes = JSONArray()
        var ligne = JSONArray()
        var x = marge
        var y = marge
        for (mot in texte.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val l = mesure.stringWidth(mot)
            if (x > marge && x + l > largeur - marge) {
                lignes.put(JSONObject().put("motsLargeurImage", largeur).put("mots", ligne))
                ligne = JSONArray(); x = marge; y += pas
            }
            ligne.put(JSONObject().put("t", mot).put("x0", x).put("y0", y).put("x1", x + l).put("y1", y + mesure.height))
            x += l + mesure.stringWidth(" ")
        }
        if (ligne.length() > 0) lignes.put(JSONObject().put("motsLargeurImage", largeur).put("mots", ligne))
        val image = BufferedImage(largeur, maxOf(y + pas + marge, largeur * 4 / 3), BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK; g.font = police
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        for (k in 0 until lignes.length()) {
            val mots = lignes.getJSONObject(k).getJSONArray("mots")
            for (m in 0 until mots.length()) mots.getJSONObject(m).let {
                g.drawString(it.getString("t"), it.getInt("x0"), it.getInt("y0") + mesure.ascent)
            }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray() to lignes
    }

    private fun envoyer(ex: HttpExchange, code: Int, corps: ByteArray, type: String = "application/json") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (corps.isEmpty()) -1 else corps.size.toLong())
        if (corps.isNotEmpty()) ex.responseBody.write(corps)
    }

    private fun json(ex: HttpExchange, j: JSONObject, code: Int = 200) =
        envoyer(ex, code, j.toString().toByteArray(Charsets.UTF_8))

    private fun image(ex: HttpExchange, octets: ByteArray?) =
        if (octets == null) envoyer(ex, 404, ByteArray(0)) else envoyer(ex, 200, octets, "image/png")

    private fun repondre(ex: HttpExchange) {
        val chemin = ex.requestURI.path
        val parametres = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (chemin == "/appairer") {
            if (!appairage) return json(ex, identite(), 403)
            val cle = UUID.randomUUID().toString().replace("-", "")
            cles.add(cle)
            return json(ex, JSONObject().put("cle", cle))
        }
        if ((ex.requestHeaders.getFirst("X-Cle") ?: "") !in cles) return json(ex, identite(), 403)
        val segments = chemin.trim('/').split('/')
        val n = segments.getOrNull(1)?.toIntOrNull() ?: -1
        when (segments[0]) {
            "etat" -> { parametres["tv"]?.let { versionTele = it }; json(ex, etatJson()) }
            "livres" -> json(ex, JSONObject().put("actif", actif).put("livres", JSONArray(livres.map {
                JSONObject().put("id", it.id).put("titre", it.titre)
                    .put("couverture", it.couverture != null).put("termine", it.termine)
            })))
            "couverture" -> image(ex, livres.firstOrNull { it.id == n }?.couverture)
            "page" -> livreActif()?.pages?.getOrNull(n)?.let {
                json(ex, JSONObject().put("folio", JSONObject.NULL).put("texte", it.texte).put("texteLu", it.texte)
                    .put("image", it.image != null).put("layout", it.layout))
            } ?: envoyer(ex, 404, ByteArray(0))
            "image" -> image(ex, livreActif()?.pages?.getOrNull(n)?.image)
            "loupe" -> if (segments.getOrNull(1) == "image") image(ex, vueCamera()?.image)
                else json(ex, JSONObject().put("numero", if (actif < 0) 0 else vue)
                    .put("texte", vueCamera()?.texte?.split(Regex("(?<=[.!?])\\s+"))?.take(1)?.joinToString(" ").orEmpty()))
            "tele" -> { ecranTele = parametres["ctx"].orEmpty(); infoTele = parametres["info"].orEmpty(); json(ex, JSONObject()) }
            "ordres" -> attendreOrdres(ex, parametres["depuis"]?.toIntOrNull() ?: 0)
            "video" -> video(ex)
            "commande" -> json(ex, JSONObject().put("message", commande(segments.drop(1))))
            else -> envoyer(ex, 404, ByteArray(0))
        }
    }

    private fun identite() = JSONObject().put("id", id).put("nom", nom).put("appairage", appairage)

    private fun etatJson(): JSONObject {
        val livre = livreActif()
        return JSONObject(etat.toString())
            .put("livre", livre?.titre.orEmpty()).put("nbPages", livre?.pages?.size ?: 0)
            .put("page", page).put("lecture", false).put("version", version)
            .put("versionAppli", "2.0 (test)").put("livreActif", actif)
            .put("couverture", JSONObject().put("etape", "").put("message", message))
    }

    private fun attendreOrdres(ex: HttpExchange, depuis: Int) {
        val (numero, nouveaux) = synchronized(ordres) {
            val fin = System.currentTimeMillis() + 20_000
            while (ordres.size <= depuis && System.currentTimeMillis() < fin)
                (ordres as Object).wait(fin - System.currentTimeMillis())
            ordres.size to ordres.drop(depuis.coerceIn(0, ordres.size))
        }
        json(ex, JSONObject().put("numero", numero).put("ordres", JSONArray(nouveaux)))
    }

    /** Une image de la caméra toutes les 200 ms, jusqu'à ce que le téléviseur raccroche. */
    private fun video(ex: HttpExchange) {
        ex.responseHeaders.add("Content-Type", "multipart/x-mixed-replace; boundary=image")
        ex.sendResponseHeaders(200, 0)
        fluxVideo.incrementAndGet()
        try {
            val sortie = ex.responseBody
            while (true) {
                val octets = vueCamera()?.image ?: ByteArray(0)
                sortie.write("--image\r\nContent-Type: image/png\r\nContent-Length: ${octets.size}\r\n\r\n".toByteArray())
                sortie.write(octets); sortie.write("\r\n".toByteArray()); sortie.flush()
                Thread.sleep(200)
            }
        } catch (_: IOException) {
        } finally { fluxVideo.decrementAndGet() }
    }

    /** Exécute une commande du téléviseur et renvoie le message à afficher. */
    private fun commande(action: List<String>): String = synchronized(this) {
        val n = action.getOrNull(1)?.toIntOrNull() ?: -1
        val livre = livreActif()
        val vueCourante = vueCamera()
        val texte = when (action.firstOrNull()) {
            "livre" -> livres.firstOrNull { it.id == n }?.let { actif = it.id; page = 0; "Livre « ${it.titre} » ouvert" }
                ?: "Livre $n introuvable"
            "capturer" -> if (livre == null || vueCourante == null) "Aucun livre ouvert"
                else { livre.pages.add(capturer(vueCourante.texte)); "Page ${livre.pages.size} ajoutée à « ${livre.titre} »" }
            "couverture" -> livres.firstOrNull { it.id == n }?.let {
                it.couverture = vueCourante?.image ?: rendre(it.titre, 40f, 600).first; "Couverture de « ${it.titre} » prise"
            } ?: "Livre $n introuvable"
            "reprise" -> if (livre?.pages?.getOrNull(n) == null) "Page introuvable"
                else { livre.pages[n] = capturer(livre.pages[n].texte); "Page ${n + 1} recapturée" }
            "supprimer" -> if (livre?.pages?.getOrNull(n) == null) "Page introuvable"
                else { livre.pages.removeAt(n); page = page.coerceAtMost(maxOf(0, livre.pages.size - 1)); "Page ${n + 1} supprimée" }
            "miseaupoint" -> "Mise au point faite"
            else -> "Commande inconnue : ${action.joinToString("/")}"
        }
        changer()
        message = texte
        texte
    }
}
