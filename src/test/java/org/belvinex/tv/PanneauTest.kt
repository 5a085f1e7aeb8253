/*
 * The settings panel on the reading and magnifier screens, and the key-help card.
 */
package org.belvinex.tv

import android.view.KeyEvent
import android.view.View
import org.belvinex.tv.stubs.MoteurVocal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MoteurVocal::class])
class PanneauTest : Banc() {
    private fun ouvrirLecture() {
        demarrer()
        touche(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        attendre { activite.pageCourante != null }
        // OK on the reading screen opens the settings panel.
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, activite.panneau.visibility)
    }

    private fun aller(ligne: String) {
        // Presses down until the wanted line is current, at most 12 times; a line further away
        // fails the assertion.
        repeat(12) { if (activite.panneau.quoiCourant() != ligne) touche(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals(ligne, activite.panneau.quoiCourant())
    }

    @Test
    fun okOuvreLesParametresEtLeContrasteMonte() {
        ouvrirLecture()
        assertTrue(voit("⚙ PARAMÈTRES DE LECTURE"))
        aller("contraste")
        val gain = activite.pageVue.gain
        touche(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Right on the contrast line raises the page view's gain.
        assertTrue(activite.pageVue.gain > gain)
        assertEquals(activite.panneau.texteLigne(), MoteurVocal.DITS.last())
        // The spoken line shows the gain with one decimal, e.g. "CONTRASTE ◀ 2.5". The assertion
        // message is the spoken text, so it appears on failure.
        assertTrue(MoteurVocal.DITS.last(), MoteurVocal.DITS.last().startsWith("CONTRASTE ◀ ${"%.1f".format(activite.pageVue.gain)}"))
        touche(KeyEvent.KEYCODE_BACK)
        // Back closes only the panel; the reading screen stays.
        assertEquals(View.GONE, activite.panneau.visibility)
        assertEquals("lecture", activite.ecran)
    }

    @Test
    fun contrasteDuTelephoneAppliqueEtRepris() {
        // The values are set on the phone before the start, so the first state received already
        // carries them.
        telephone.etat.put("gain", 3.0).put("pointNoir", -200.0)
        ouvrirLecture()
        assertEquals(3f to -200f, activite.pageVue.gain to activite.pageVue.pointNoir)
        aller("contraste")
        touche(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(activite.pageVue.gain > 3f)
        aller("telephone")
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        // OK on the telephone line restores the phone's values, discarding the local raise.
        assertEquals(3f to -200f, activite.pageVue.gain to activite.pageVue.pointNoir)
    }

    @Test
    fun supprimerDemandeDeuxOk() {
        ouvrirLecture()
        val pages = telephone.livreActif()!!.pages.size
        aller("supprimer")
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        // A first OK only arms the deletion.
        assertTrue(activite.panneau.suppressionArmee)
        val fin = System.currentTimeMillis() + 500
        attendre { System.currentTimeMillis() > fin }
        // Half a second of waiting must leave the phone's page count unchanged.
        assertEquals(pages, telephone.livreActif()!!.pages.size)
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        // The second OK deletes one page on the phone.
        attendre { telephone.livreActif()!!.pages.size == pages - 1 }
    }

    @Test
    fun panneauDeLaLoupeEtAideDesTouches() {
        demarrer()
        touche(KeyEvent.KEYCODE_PROG_BLUE)
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(voit("⚙ RÉGLAGE DE L'IMAGE"))
        // The magnifier panel has none of the speed, zoom or voice lines.
        assertFalse(textes(activite.panneau).any { it.startsWith("VITESSE") || it.startsWith("ZOOM") || it.startsWith("VOIX") })
        touche(KeyEvent.KEYCODE_BACK)

        touche(KeyEvent.KEYCODE_INFO)
        // Info shows the key-help card as a single text.
        assertTrue(textes(activite.aide).single().startsWith("7 9 contraste"))
        touche(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, activite.aide.visibility)
        // Back hides the card and stays on the magnifier.
        assertEquals("loupe", activite.ecran)
    }

    @Test
    fun lectureSansAucuneLigne() {
        val vide = PanneauContraste(RuntimeEnvironment.getApplication())
        vide.montrer(2f, 0f, inverse = false, avecContraste = false)
        // The panel is built outside any activity and shown without contrast; choosing row 1 must
        // give an empty line text rather than fail.
        vide.choisir(1)
        assertEquals("", vide.texteLigne())
    }
}
