/*
 * The reading screen: the phone's page shown and read aloud, the spoken word highlighted, pages
 * turned, the three display modes and the end of the book.
 */
package org.belvinex.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import java.time.Duration
import org.belvinex.tv.stubs.MoteurVocal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * Each speak call goes to the MoteurVocal shadow, which fires onRangeStart once per word every 300
 * ms of main-looper time, so highlighting only advances while the looper is idled.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MoteurVocal::class])
class LectureTest : Banc() {
    /**
     * Reads the page view's private list of highlighted word indexes by reflection; while reading,
     * the test expects one index per list.
     */
    private fun surlignesPage(): List<Int> = ReflectionHelpers.getField(activite.pageVue, "surlignes")
    /**
     * Reads the text view's highlighted token rank by reflection; the caller drops negative values
     * as "nothing highlighted".
     */
    private fun surligneTexte(): Int = ReflectionHelpers.getField(activite.texteVue, "jetonSurligne")

    /** Les valeurs successives de [mesure] pendant que la page [index] est affichée. */
    private fun <T> suivre(index: Int, mesure: () -> T): List<T> {
        val vus = mutableListOf<T>()
        // Each attendre step samples mesure and then idles the looper for 50 ms. A value is kept
        // only when it differs from the last kept one, so a word lasting 300 ms (about six
        // samples) is recorded once. Sampling stops once the page index changes, or fails after 15
        // seconds of real time.
        attendre { mesure().let { if (vus.lastOrNull() != it) vus.add(it) }; activite.pageCourante?.index != index }
        return vus
    }

    @Test
    fun lectureSurligneLesMotsDansLOrdrePuisPasseALaPageSuivante() {
        demarrer()
        touche(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        attendre { activite.pageCourante != null }
        assertEquals("lecture", activite.ecran)
        assertEquals(View.VISIBLE, activite.pageVue.visibility)
        val page = activite.pageCourante!!
        assertEquals(0, page.index)
        assertTrue(page.mots.size > 10)
        // Empty lists are dropped, leaving only the moments when a word was lit.
        val surlignes = suivre(0) { surlignesPage() }.filter { it.isNotEmpty() }
        // For a 12-word page this expects [[0], [1], … [11]]: each word lit alone and in order,
        // none skipped or repeated.
        assertEquals(page.mots.indices.map { listOf(it) }, surlignes)
        // suivre returned because reading moved to the next page by itself, without a key.
        assertEquals(1, activite.pageCourante!!.index)
        // Highlighting carries on into the next page.
        attendre { surlignesPage() == listOf(1) }
    }

    @Test
    fun pageSansImageModesEtFinDuLivre() {
        demarrer()
        touche(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // Reading starts on the first page, and each right key then turns one page.
        attendre { activite.pageCourante?.index == 0 }
        touche(KeyEvent.KEYCODE_DPAD_RIGHT)
        attendre { activite.pageCourante?.index == 1 }
        touche(KeyEvent.KEYCODE_DPAD_RIGHT)
        attendre { activite.pageCourante?.index == 2 }
        // The third page has no image, so the plain text view takes the place of the page view.
        assertEquals(null, activite.pageCourante!!.image)
        assertEquals(View.VISIBLE, activite.texteVue.visibility)
        assertEquals(View.GONE, activite.pageVue.visibility)
        // Ranks must rise by one from zero, e.g. 0, 1, 2, 3 for four tokens.
        val rangs = suivre(2) { surligneTexte() }.filter { it >= 0 }
        assertEquals((0 until rangs.size).toList(), rangs)
        assertTrue(rangs.size > 10)

        // Page 4 has an image: blue cycles black on white, text, inverted image.
        assertEquals(3, activite.pageCourante!!.index)
        // A page with an image starts in image mode, not inverted.
        assertEquals(View.VISIBLE to false, activite.pageVue.visibility to activite.pageVue.inverse)
        touche(KeyEvent.KEYCODE_PROG_BLUE)
        assertEquals(View.VISIBLE to View.GONE, activite.texteVue.visibility to activite.pageVue.visibility)
        touche(KeyEvent.KEYCODE_PROG_BLUE)
        assertEquals(View.VISIBLE to true, activite.pageVue.visibility to activite.pageVue.inverse)
        touche(KeyEvent.KEYCODE_PROG_BLUE)
        // A third press comes back to the first mode.
        assertFalse(activite.pageVue.inverse)

        // Right on the last page turns nothing and only announces the end, which is checked
        // through the engine's log of spoken texts.
        touche(KeyEvent.KEYCODE_DPAD_RIGHT)
        attendre { MoteurVocal.DITS.lastOrNull() == "Fin du livre" }
        assertEquals(3, activite.pageCourante!!.index)
    }

    @Test
    fun zoomEtNouveauTexteArretentLeDefilementEnCours() {
        demarrer()
        touche(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        attendre { activite.pageCourante != null }
        touche(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // 1 pressed during the page's scroll: the zoom keeps its own offset.
        touche(KeyEvent.KEYCODE_3)
        for (code in listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_1))
            // Both key-downs are dispatched without idling the looper, so the 1 arrives while the
            // down key's scroll is still pending.
            activite.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        val decalage: Float = ReflectionHelpers.getField(activite.pageVue, "decalageY")
        // Two seconds of looper time let any pending scroll step run; the offset must still equal
        // the one read right after the 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(decalage, ReflectionHelpers.getField<Float>(activite.pageVue, "decalageY"))

        // A shorter text set before the highlighted word's follow step runs.
        touche(KeyEvent.KEYCODE_PROG_BLUE)
        // Waits until the text view has been laid out.
        attendre { activite.texteVue.height > 0 }
        // Highlighting word 5 schedules a follow step. Replacing the text with a single word
        // before that step runs must leave the view at the top.
        activite.texteVue.surligner(5)
        activite.texteVue.definir("Fin.")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, activite.texteVue.scrollY)
    }
}
