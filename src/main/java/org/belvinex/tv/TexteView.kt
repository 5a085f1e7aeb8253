/*
 * Shows text in a scroll view in one of two high-contrast colour schemes, highlights one word
 * chosen by index, and scrolls so that word sits about a third of the way down the screen. definir
 * cleans up the raw text and records where each word starts and ends; surligner and the follow
 * step both use those offsets. appliquer rebuilds the whole spanned text on every change, from
 * contenu, the current colours and the highlighted index. The follow step is posted so that it
 * measures the layout of the text that was just set.
 */
package org.belvinex.tv

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs

/**
 * Texte soit en NOIR sur BLANC, soit en JAUNE SUR NOIR.
 * Police grasse sans empattement, interligne large.
 *
 * Pendant la lecture, le mot qui défile est SURLIGNÉ (fond + contraste) et le
 * texte SUIT l'oralisation : la ligne du mot courant est amenée proche du
 * haut de l'écran.
 */
class TexteView(context: Context) : ScrollView(context) {

    private val texte = TextView(context)

    /** Contenu logique : paragraphes séparés par "\n\n", mots séparés par
     *  un espace simple. Les retours à la ligne isolés sont
     *  normalisés en espaces dès [definir]. */
    private var contenu = ""

    // Positions dans [contenu] de chaque mot.
    private var debuts = IntArray(0)
    /**
     * fins[i] is the exclusive end of word i, and both arrays always have exactly one entry per
     * word.
     */
    private var fins = IntArray(0)

    private var jetonSurligne = -1   // -1 = aucun mot surligné
    private var ligneSuivie = -1
    private var glissement: ObjectAnimator? = null

    /** Vrai => jaune sur noir ; faux => noir sur blanc. */
    var inverse = true
        set(v) { field = v; appliquer() }

    var taille = 34f
        private set

    init {
        // The large bottom padding raises the maximum scroll, so the last lines can also be
        // brought up toward the top.
        texte.setPadding(48, 32, 48, 400)
        texte.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // Interligne ~25 %.
        texte.setLineSpacing(0f, 1.25f)
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        addView(texte)
        texte.setTextSize(TypedValue.COMPLEX_UNIT_SP, taille)
        appliquer()
    }

    /**
     * Paragraph breaks first become a NUL marker, so the second pattern cannot touch them when it
     * turns every remaining newline into a space. The marker is then restored as exactly two
     * newlines, so "a \n b\n\n\nc" becomes "a b\n\nc".
     */
    fun definir(brut: String) {
        // Une ligne vide sépare les paragraphes ; un "\n" isolé n'est PAS
        // une coupure de paragraphe => remplacé par une espace.
        val marque = brut
            .replace(Regex("[ \\t]*\\n[ \\t]*\\n\\s*"), "\u0000")
            .replace(Regex("[ \\t]*\\n[ \\t]*"), " ")
            .replace("\u0000", "\n\n")
        contenu = marque.trim()
        // A word is a maximal run of non-whitespace, so for "a b\n\nc" debuts is [0, 2, 5] and
        // fins is [1, 3, 6].
        val mots = Regex("\\S+").findAll(contenu).toList()
        debuts = IntArray(mots.size) { mots[it].range.first }
        fins = IntArray(mots.size) { mots[it].range.last + 1 }
        jetonSurligne = -1
        ligneSuivie = -1
        appliquer()
        glissement?.cancel()
        scrollTo(0, 0)
    }

    /** Met en surbrillance le mot de rang [k] (-1 pour effacer) et fait
     *  suivre le texte. */
    fun surligner(k: Int) {
        // A repeated call with the same index is ignored, so the spans are not rebuilt and the
        // scroll animation is not restarted on every tick.
        if (k == jetonSurligne) return
        jetonSurligne = k
        appliquer()
        if (k in debuts.indices) texte.post { suivre(k) }
    }

    /** Amène la position du mot courant à environ 35 % du haut de la
     *  fenêtre, par un défilement animé. */
    private fun suivre(k: Int) {
        if (k != jetonSurligne) return
        val mise = texte.layout ?: return
        val ligne = mise.getLineForOffset(debuts[k])
        val debut = mise.getLineStart(ligne)
        val fin = maxOf(debut + 1, mise.getLineEnd(ligne))
        // The word's height is interpolated by how far along its line it starts. On a line
        // covering offsets 40 to 80, a word at 60 gives frac 0.5, which puts yMot halfway between
        // the line's top and bottom.
        val frac = ((debuts[k] - debut).toFloat() / (fin - debut)).coerceIn(0f, 1f)
        val yMot = texte.top + mise.getLineTop(ligne) + frac *
            (mise.getLineBottom(ligne) - mise.getLineTop(ligne))
        val defilMax = maxOf(0, getChildAt(0).height - height)
        // With a viewport 1000 px high and yMot at 2000, the target is 2000 - 350 = 1650, then
        // clamped between 0 and the largest possible scroll.
        val cible = (yMot - height * 0.35f).toInt().coerceIn(0, defilMax)
        val delta = cible - scrollY
        if (abs(delta) < 2) return
        glissement?.cancel()
        glissement = ObjectAnimator.ofInt(this, "scrollY", scrollY, cible).apply {
            // A jump of more than half the viewport gets a longer animation, and linear timing
            // keeps the motion steady while words advance.
            duration = if (abs(delta) > height / 2) 1000L else 800L
            interpolator = LinearInterpolator()
            start()
        }
    }

    /** Interligne fixe ; seule la taille varie. */
    fun changerTaille(facteur: Float) {
        // The size changes by a factor, so 34 × 1.2 gives 40.8 sp, and it always stays between 18
        // and 96 sp.
        taille = (taille * facteur).coerceIn(18f, 96f)
        texte.setTextSize(TypedValue.COMPLEX_UNIT_SP, taille)
        ligneSuivie = -1
    }

    /**
     * Fait glisser le texte d'un écran vers le haut ([sens] = 1) ou le bas
     * ([sens] = -1), façon pages. Retourne faux si déjà tout en haut/bas.
     */
    fun defilerEcran(sens: Int): Boolean {
        val defilMax = maxOf(0, getChildAt(0).height - height)
        // Each page moves 80 % of the viewport height in the direction of sens, so 800 px for a
        // 1000 px view, and a few lines of the previous screen stay visible.
        val pas = (sens * height * 0.8f).toInt()
        val cible = (scrollY + pas).coerceIn(0, defilMax)
        // If the clamped target is within a twentieth of the viewport of the current position, the
        // view snaps straight there and reports that the edge has been reached.
        if (abs(cible - scrollY) < height / 20) {
            scrollY = cible
            return false
        }
        ObjectAnimator.ofInt(this, "scrollY", scrollY, cible).apply {
            duration = 1200L
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        return true
    }

    private fun appliquer() {
        setBackgroundColor(if (inverse) Color.BLACK else Color.WHITE)
        texte.setTextColor(if (inverse) Color.YELLOW else Color.BLACK)
        val sp = SpannableString(contenu)
        if (jetonSurligne in debuts.indices) {
            // Cyan sur fond noir, bleu sur fond blanc.
            sp.setSpan(BackgroundColorSpan(if (inverse) Color.CYAN else 0xFF1565C0.toInt()),
                debuts[jetonSurligne], fins[jetonSurligne], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(ForegroundColorSpan(if (inverse) Color.BLACK else Color.WHITE),
                debuts[jetonSurligne], fins[jetonSurligne], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        texte.text = sp
    }
}
