/*
 * The magnifiers: the phone's live camera in VideoView, the stream closed on leaving, and the
 * zoomed text read aloud once per zoom number.
 */
package org.belvinex.tv

import android.graphics.Bitmap
import android.view.KeyEvent
import org.belvinex.tv.stubs.MoteurVocal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MoteurVocal::class])
class LoupeTest : Banc() {
    /**
     * The last frame shown by the video view, read by reflection; it is null once the stream is
     * closed.
     */
    private fun imageVideo(): Bitmap? = ReflectionHelpers.getField(activite.videoVue, "image")

    @Test
    fun bleuMontreLaCameraEtAccueilFermeLeFlux() {
        demarrer()
        touche(KeyEvent.KEYCODE_PROG_BLUE)
        assertEquals("loupe", activite.ecran)
        // Exactly one stream must be open on the phone while the camera is shown.
        attendre { imageVideo() != null && telephone.fluxVideo.get() == 1 }
        val premiere = imageVideo()
        // Identity, not equality: a new frame object shows that frames keep coming.
        attendre { imageVideo() !== premiere }
        touche(KeyEvent.KEYCODE_BACK)
        assertEquals("accueil", activite.ecran)
        // Leaving closes the connection, so the phone's count of open streams falls back to zero.
        attendre { telephone.fluxVideo.get() == 0 }
        assertEquals(null, imageVideo())
    }

    @Test
    fun jauneLitLeTexteDeChaqueNouveauNumero() {
        demarrer()
        val livre = telephone.livreActif()!!
        // The phone answers with the first sentence only, so the expected speech is the text up to
        // the first ". ", plus the full stop.
        val premier = livre.pages[0].texte.substringBefore(". ") + "."
        touche(KeyEvent.KEYCODE_PROG_YELLOW)
        assertEquals("loupeocr", activite.ecran)
        attendre { MoteurVocal.DITS.contains(premier) && imageVideo() != null }
        val fin = System.currentTimeMillis() + 1500
        // After 1.5 s, the same view number must not have been read again.
        attendre { System.currentTimeMillis() > fin }
        assertEquals(1, MoteurVocal.DITS.count { it == premier })

        // Changing the phone's page bumps its view number, which makes the TV read again.
        telephone.page = 1
        val second = livre.pages[1].texte.substringBefore(". ") + "."
        attendre { MoteurVocal.DITS.contains(second) }
    }
}
