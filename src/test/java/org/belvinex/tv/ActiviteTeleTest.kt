/*
 * The start: pairing with the phone, the home screen filled from its state, the phone's orders,
 * forgetting the phone, and the search's branches through ClientTelephone.connecter.
 */
package org.belvinex.tv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.KeyEvent
import java.net.InetAddress
import org.belvinex.tv.stubs.MoteurVocal
import org.belvinex.tv.stubs.Telephone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MoteurVocal::class])
class ActiviteTeleTest : Banc() {
    /**
     * Uses the Robolectric application, so every ClientTelephone built here shares the same stored
     * preferences.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun appaireMontreLeLivreSuitLesOrdresEtOublie() {
        demarrer()
        // The stub phone holds one key after pairing, and a fresh ClientTelephone reads the same
        // phone id, so the pairing is stored outside the client instance.
        assertEquals(1, telephone.cles.size)
        assertEquals(telephone.id, ClientTelephone(context).telephoneLie)
        attendre { voit("Livre en cours : Le Voyage du petit navire") }
        // The home screen shows the page count from the phone's state.
        assertTrue(voit("4 pages"))
        attendre { couvertureVisible() }

        telephone.ordre("livres")
        attendre { activite.ecran == "livres" }
        // The phone must also learn the new screen, through signalerContexte.
        attendre { telephone.ecranTele == "livres" }

        // A 5-second MENU hold must forget the stored phone, return home and start a new search.
        touche(KeyEvent.KEYCODE_MENU, maintenue = 5000)
        assertEquals("", ClientTelephone(context).telephoneLie)
        assertEquals("accueil", activite.ecran)
        assertTrue(voit("Recherche du téléphone…"))
    }

    @Test
    fun telephoneMuetAnnonce() {
        demarrer()
        // Once the stub phone stops, the state loop receives null and the home screen must
        // announce it.
        telephone.arreter()
        attendre { voit("Le téléphone ne répond pas") }
    }

    private fun couvertureVisible(): Boolean {
        // The cover counts as shown when a visible ImageView holds a bitmap and its layout is
        // taller than it is wide.
        fun chercher(v: android.view.View): Boolean = when (v) {
            is android.widget.ImageView -> v.visibility == android.view.View.VISIBLE && v.drawable is android.graphics.drawable.BitmapDrawable &&
                v.layoutParams.height > v.layoutParams.width
            is android.view.ViewGroup -> (0 until v.childCount).any { chercher(v.getChildAt(it)) }
            else -> false
        }
        return chercher(activite.accueil)
    }

    @Test
    fun telephoneFermeQuiNeConnaitPasLeTeleviseur() {
        // The stub phone refuses pairing. The last address is stored under "derniere" in
        // "liaison", so connecter tries it first.
        telephone.appairage = false
        val client = ClientTelephone(context)
        // commit writes synchronously, so the address is stored before connecter reads it.
        context.getSharedPreferences("liaison", 0).edit().putString("derniere", adresse).commit()
        val avis = mutableListOf<String>()
        client.connecter(null, { synchronized(avis) { avis.add(it) } }) {}
        attendre { synchronized(avis) { avis.isNotEmpty() } }
        // The first notice must say that the phone does not yet know this television.
        assertTrue(avis.first(), "ne connaît pas encore ce téléviseur" in avis.first())
        client.fermer()
    }

    @Test
    fun deuxTelephonesOuvertsNiAppairage() {
        // A second stub phone on its own address, so that discovery finds two services.
        val autre = Telephone()
        val client = ClientTelephone(context)
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val avis = mutableListOf<String>()
        client.connecter(null, { synchronized(avis) { avis.add(it) } }) {}
        // Both phones are resolved while the search waits between two passes.
        Thread.sleep(300)
        trouverParNsd(nsd, adresse, "BelviNex Salon")
        trouverParNsd(nsd, autre.demarrer(), "BelviNex Cuisine")
        attendre { synchronized(avis) { avis.isNotEmpty() } }
        // With two phones found, the search must report several phones and pair with neither.
        assertTrue(avis.first(), avis.first().startsWith("Plusieurs téléphones"))
        assertTrue(telephone.cles.isEmpty() && autre.cles.isEmpty())
        client.fermer(); autre.arreter()
    }

    @Test
    fun serviceTrouveParNsdEstAccepte() {
        val client = ClientTelephone(context)
        val trouve = mutableListOf<String>()
        // The success callback receives the address that was connected.
        client.connecter(null) { synchronized(trouve) { trouve.add(it) } }
        trouverParNsd(context.getSystemService(Context.NSD_SERVICE) as NsdManager, adresse)
        attendre { synchronized(trouve) { trouve.isNotEmpty() } }
        assertEquals(adresse, trouve.single())
        assertEquals(adresse, client.adresse)
        // Accepting a resolved service also pairs, so the stub phone holds one key.
        assertEquals(1, telephone.cles.size)
        client.fermer()
    }

    private fun trouverParNsd(nsd: NsdManager, hote: String, nom: String = "BelviNex Salon") {
        val info = NsdServiceInfo().apply { serviceName = nom; serviceType = ClientTelephone.TYPE_SERVICE }
        // Delivers the found service to every discovery listener the search registered; !! fails
        // the test if the search registered none.
        shadowOf(nsd).getDiscoveryListeners(ClientTelephone.TYPE_SERVICE)!!.forEach { it.onServiceFound(info) }
        val resolu = NsdServiceInfo().apply {
            serviceName = info.serviceName; serviceType = info.serviceType
            // hote has the form "address:port" and is split into the resolved host and port.
            host = InetAddress.getByName(hote.substringBefore(':')); port = hote.substringAfter(':').toInt()
        }
        shadowOf(nsd).getResolveListeners(info)!!.forEach { it.onServiceResolved(resolu) }
        // Runs callbacks that were posted to the main looper, so the resolution is handled before
        // the test waits.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
