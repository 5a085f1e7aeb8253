/*
 * The "MES LIVRES" screen: the phone's books, opening one, and the band's buttons.
 */
package org.belvinex.tv

import android.view.KeyEvent
import org.belvinex.tv.stubs.MoteurVocal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MoteurVocal::class])
class ListeLivresTest : Banc() {
    private fun ouvrirListe() {
        demarrer()
        touche(KeyEvent.KEYCODE_PROG_GREEN)
        // The list has a current book only once the phone's books have arrived.
        attendre { activite.livres.livreCourant() != null }
    }

    @Test
    fun vertMontreLesLivresEtOkOuvreLeLivreChoisi() {
        ouvrirListe()
        val titres = textes(activite.livres)
        assertEquals(listOf("Le Voyage du petit navire", "Recettes de grand-mère   ✓ terminé"),
            titres.filter { it.startsWith("Le Voyage") || it.startsWith("Recettes") })
        // The selection starts on the phone's active book.
        assertEquals(telephone.actif, activite.livres.livreCourant()!!.id)

        touche(KeyEvent.KEYCODE_DPAD_DOWN)
        // Down then OK opens the second book, which the phone then takes as its active one (id 2).
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        attendre { activite.ecran == "lecture" && activite.pageCourante != null }
        assertEquals(2, telephone.actif)
        // The phone's reply message is read aloud.
        assertTrue(MoteurVocal.DITS.contains("Livre « Recettes de grand-mère » ouvert"))
        attendre { activite.etat?.livre == "Recettes de grand-mère" }
    }

    @Test
    fun bandeCapturerPuisRetourSansRien() {
        ouvrirListe()
        val pages = telephone.livreActif()!!.pages.size
        touche(KeyEvent.KEYCODE_MENU)
        // Menu opens the band; right then OK makes the phone add a new page captured from its
        // current camera view.
        touche(KeyEvent.KEYCODE_DPAD_RIGHT)
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        attendre { telephone.livreActif()!!.pages.size == pages + 1 }
        // With 4 pages before, the spoken message starts "Page 5 ajoutée".
        attendre { MoteurVocal.DITS.any { it.startsWith("Page ${pages + 1} ajoutée") } }

        touche(KeyEvent.KEYCODE_MENU)
        // Back closes the reopened band without running anything; a second back leaves the list
        // for the home screen.
        touche(KeyEvent.KEYCODE_BACK)
        assertEquals("livres", activite.ecran)
        touche(KeyEvent.KEYCODE_BACK)
        assertEquals("accueil", activite.ecran)
        assertEquals(pages + 1, telephone.livreActif()!!.pages.size)
    }
}
