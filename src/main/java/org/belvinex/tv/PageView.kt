/*
 * Shows one page bitmap scaled to the view width and multiplied by a zoom, with a pixel offset
 * into the scaled page, and draws word highlights over it. definir loads the bitmap and word boxes
 * and precomputes per-line bounds. surligner, the scroll methods and changerZoom move
 * decalageX/decalageY, mostly through a single shared ValueAnimator. A new move always cancels the
 * running one. onDraw applies a contrast colour filter chosen by inverse, then paints the current
 * line's band and the highlighted word boxes in the same offset space.
 */
package org.belvinex.tv

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import org.belvinex.tv.ClientTelephone.Mot
import kotlin.math.abs
import kotlin.math.max

/**
 * Vue de page personnalisée pour le défilement par sauts et le zoom.
 */
class PageView : View {
    /**
     * Owned by the view: definir recycles the previous bitmap before replacing it, so callers must
     * not keep using a bitmap once it has been swapped out.
     */
    private var image: Bitmap? = null
    /**
     * Word boxes are in reference-width coordinates, not bitmap pixels; rectMot converts them.
     */
    private var mots: List<Mot> = emptyList()
    private var surlignes: List<Int> = emptyList()
    private var largeurReference: Int = 0
    /** Bornes de chaque ligne de texte : index ligne → (x0, x1, y0, y1). */
    private class Ligne(val gauche: Int, val droite: Int, val haut: Int, val bas: Int)
    /**
     * Holds only words with ligne >= 0; garderVisible falls back to the word box for others.
     */
    private var bornesLignes: Map<Int, Ligne> = emptyMap()

    /** Positif ou inversé (texte clair sur fond noir). */
    var inverse: Boolean = true
        set(valeur) { field = valeur; invalidate() }

    var zoom = 1f; private set
    /**
     * Offsets are in on-screen pixels of the scaled page, kept within [0, scaled size − view size]
     * by borner.
     */
    private var decalageX = 0f
    private var decalageY = 0f
    /**
     * Single animator shared by every animated move, so starting one interrupts any other.
     */
    private var animation: ValueAnimator? = null
    /** Contraste appliqué par matrice couleur : L = luminance × gain + pointNoir. */
    private val peintureImage = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Output luminance is luminance × gain + pointNoir per channel, before clamping to 0–255.
     */
    var gain = 2.3f; private set
    var pointNoir = -336.6f; private set
    /**
     * The inverted matrix negates the weights and uses 255 − pointNoir as offset, giving 255 minus
     * the positive result.
     */
    private fun matrice(inverser: Boolean): ColorMatrixColorFilter {
        // Luminance pondérée multipliée par le gain, pointNoir en constante.
        val r = gain * 0.21f; val v = gain * 0.71f; val b = gain * 0.07f
        val m = if (!inverser) floatArrayOf(
            r, v, b, 0f, pointNoir,
            r, v, b, 0f, pointNoir,
            r, v, b, 0f, pointNoir,
            0f, 0f, 0f, 1f, 0f
        ) else floatArrayOf(
            -r, -v, -b, 0f, 255f - pointNoir,
            -r, -v, -b, 0f, 255f - pointNoir,
            0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
        return ColorMatrixColorFilter(ColorMatrix(m))
    }
    /**
     * Both filters are cached and rebuilt together in reglerContraste, so onDraw only picks one.
     */
    private var filtrePositif: ColorMatrixColorFilter = matrice(false)
    private var filtreInverse: ColorMatrixColorFilter = matrice(true)
    /** Applique un couple gain/point noir et redessine. */
    fun reglerContraste(nouveauGain: Float, nouveauPointNoir: Float) {
        // The gain is clamped to [0.5, 12]; pointNoir is taken as given.
        gain = nouveauGain.coerceIn(0.5f, 12f)
        pointNoir = nouveauPointNoir
        filtrePositif = matrice(false)
        filtreInverse = matrice(true)
        invalidate()
    }
    /** Multiplie le gain par facteur en gardant fixe le niveau d'entrée rendu à 127.5. */
    fun changerContraste(facteur: Float) {
        val offsetCourant = 127.5f - pointNoir
        val nouveauGain = (gain * facteur).coerceIn(0.5f, 12f)
        val offsetModule = offsetCourant / gain * nouveauGain
        reglerContraste(nouveauGain, 127.5f - offsetModule)
    }
    private val fondSurligne = Paint().apply { style = Paint.Style.FILL }
    private val fondLigne = Paint().apply { style = Paint.Style.FILL }
    private val traitSurligne = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 3f; isAntiAlias = true }

    constructor(context: Context) : super(context)

    /**
     * Resets highlights and offsets but keeps the current zoom.
     */
    fun definir(bitmap: Bitmap?, mots: List<Mot>, largeurReference: Int) {
        image?.recycle()
        image = bitmap
        this.mots = mots
        // Bornes de chaque ligne, calculées sur les mots qui appartiennent à une ligne.
        bornesLignes = mots.filter { it.ligne >= 0 }
            .groupBy { it.ligne }
            .mapValues { (_, groupe) -> Ligne(groupe.minOf { it.x0 }, groupe.maxOf { it.x1 }, groupe.minOf { it.y0 }, groupe.maxOf { it.y1 }) }
        this.largeurReference = largeurReference
        surlignes = emptyList()
        decalageX = 0f
        decalageY = 0f
        animation?.cancel()
        invalidate()
    }

    fun surligner(indices: List<Int>) {
        surlignes = indices
        // Only the first highlighted index drives the scroll; out-of-range indices are ignored.
        indices.firstOrNull()?.let { mots.getOrNull(it)?.let { mot -> garderVisible(mot) } }
        invalidate()
    }

    fun changerZoom(facteur: Float) {
        animation?.cancel()
        val ancien = zoom
        // Zoom stays in [1, 4], so the page is never narrower than the view.
        zoom = (zoom * facteur).coerceIn(1f, 4f)
        val centreX = decalageX + width / 2f
        val centreY = decalageY + height / 2f
        val ratio = zoom / ancien
        // Keeps the screen centre on the same page point. Take width 1000, offset 0 and a zoom
        // going from 1 to 2: centre 500 becomes 1000, giving an offset of 500 before clamping.
        decalageX = centreX * ratio - width / 2f
        decalageY = centreY * ratio - height / 2f
        borner()
        invalidate()
    }

    fun defiler(dx: Float, dy: Float) {
        animation?.cancel()
        decalageX += dx
        decalageY += dy
        borner()
        invalidate()
    }

    /** Défilement : glisse l'écran d'un saut (80 % de la hauteur affichée)
     * vers le bas (sens=+1) ou le haut (sens=-1). Borné aux bords de la page.
     * Renvoie false si déjà au bout. */
    fun defilerEcran(sens: Int): Boolean {
        val img = image ?: return false
        val maxY = max(0f, img.height * echelle() - height)
        val depart = decalageY
        val cible = (depart + sens * height * 0.8f).coerceIn(0f, maxY)
        // A remaining step under 5 % of the height counts as the end: the offset snaps to the
        // bound without animation and false is returned.
        if (abs(cible - depart) < height * 0.05f) { decalageY = cible; invalidate(); return false }
        animation?.cancel()
        animation = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1200L; interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                decalageY = depart + (cible - depart) * t
                invalidate()
            }
            start()
        }
        return true
    }

    /** Défile d'un pas horizontal (80 % de la largeur affichée), en animé.
     * Renvoie false si déjà au bout dans le sens demandé. */
    fun defilerEcranX(sens: Int): Boolean {
        val img = image ?: return false
        val maxX = max(0f, img.width * echelle() - width)
        val depart = decalageX
        val cible = (depart + sens * width * 0.8f).coerceIn(0f, maxX)
        // Unlike the vertical case, a step under 2 % of the width returns false without moving.
        if (abs(cible - depart) < width * 0.02f) return false
        animation?.cancel()
        animation = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1200L; interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                decalageX = depart + (cible - depart) * t
                invalidate()
            }
            start()
        }
        return true
    }

    /** Défile de 80 % de la hauteur dans le sens demandé (+1 = bas, -1 = haut)
     * en ramenant l'abscisse à un bord, en animé. false si déjà au bout de la page. */
    fun retourLigne(sens: Int = +1): Boolean {
        val img = image ?: return false
        // sens=+1 → bord GAUCHE visible ; sens=-1 → bord DROIT visible.
        val maxY = max(0f, img.height * echelle() - height)
        val maxX = max(0f, img.width * echelle() - width)
        val departX = decalageX
        val departY = decalageY
        val cibleX = if (sens > 0) 0f else maxX
        val cibleY = (departY + sens * height * 0.8f).coerceIn(0f, maxY)
        // Only the vertical distance decides whether there is room to move; the horizontal target
        // alone never starts an animation.
        if (abs(cibleY - departY) < height * 0.05f) return false
        animation?.cancel()
        animation = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1200L; interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                decalageX = departX + (cibleX - departX) * t
                decalageY = departY + (cibleY - departY) * t
                invalidate()
            }
            start()
        }
        return true
    }

    /**
     * At zoom 1 the page fills the view width. For example, a 2160-pixel bitmap in a 1080-pixel
     * view at zoom 2 gives scale 1.0.
     */
    private fun echelle() = image?.let { width.toFloat() / it.width * zoom } ?: 1f

    /**
     * Needed after any change to zoom, size or offset; without a bitmap, the offsets are left
     * untouched.
     */
    private fun borner() {
        val img = image ?: return
        val e = echelle()
        decalageX = decalageX.coerceIn(0f, max(0f, img.width * e - width))
        decalageY = decalageY.coerceIn(0f, max(0f, img.height * e - height))
    }

    private fun rectMot(m: Mot): RectF {
        val img = image ?: return RectF()
        // Converts reference units to bitmap pixels and then to screen pixels. With reference
        // width 1000 and a 2000-pixel bitmap, each unit becomes 2 × echelle() pixels.
        val e = echelle() * (if (largeurReference > 0) img.width.toFloat() / largeurReference else 1f)
        return RectF(m.x0 * e, m.y0 * e, m.x1 * e, m.y1 * e)
    }

    /** Déplace l'image d'un seul tenant vers le texte surligné, avec animation. */
    private fun garderVisible(m: Mot) {
        val img = image ?: return
        // Before layout the width is 0 and every target would be meaningless, so nothing moves.
        if (width == 0) return
        val r = rectMot(m)
        val e = echelle() * (if (largeurReference > 0) img.width.toFloat() / largeurReference else 1f)
        // Position verticale : interpolée entre le haut de la ligne et celui de la
        // ligne suivante selon la progression du mot dans la ligne. Sans ligne
        // suivante plus basse, repli à 1,4 fois la hauteur de la ligne.
        val y = bornesLignes[m.ligne]?.let { ln ->
            val progression = if (ln.droite > ln.gauche) ((m.x0 - ln.gauche).toFloat() / (ln.droite - ln.gauche)).coerceIn(0f, 1f) else 0f
            // Top of the next line, accepted only if lower. Take a line with top 100 and bottom
            // 130, a next top of 140 and a word halfway along: y = 120 × e − 0.35 × height.
            // Without a usable next line, the fallback top is 100 + 30 × 1.4 = 142.
            val sommetSuivant = bornesLignes[m.ligne + 1]?.haut?.takeIf { it > ln.haut }
                ?: (ln.haut + (ln.bas - ln.haut) * 1.4f).toInt()
            (ln.haut + progression * (sommetSuivant - ln.haut)) * e - height * 0.35f
        } ?: (r.top - height * 0.35f)
        // x : garde l'amorce du mot en zone de lecture
        var x = decalageX
        // The reading zone runs from 10 % to 85 % of the width; a word outside it puts its left
        // edge at 10 %.
        if (r.left < decalageX + width * 0.10f || r.right > decalageX + width * 0.85f) {
            x = r.left - width * 0.10f
        }
        val cibleX = x.coerceIn(0f, max(0f, img.width * echelle() - width))
        val cibleY = y.coerceIn(0f, max(0f, img.height * echelle() - height))
        // Tiny moves are skipped to avoid restarting the animator on every highlight.
        if (abs(cibleX - decalageX) < 1f && abs(cibleY - decalageY) < 1.5f) return
        val departX = decalageX
        val departY = decalageY
        animation?.cancel()
        animation = ValueAnimator.ofFloat(0f, 1f).apply {
            val deltaX = abs(cibleX - departX)
            // Grand déplacement horizontal : animation plus courte ; sinon plus lente.
            // Vitesse constante dans les deux cas.
            duration = if (deltaX > width * 0.30f) 500L else 800L
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                decalageX = departX + (cibleX - departX) * t
                decalageY = departY + (cibleY - departY) * t
                invalidate()
            }
            start()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // echelle depends on width, so offsets must be clamped again after a resize.
        borner()
    }

    override fun onDraw(canvas: Canvas) {
        // The background matches the filter's paper colour so that margins outside the page blend
        // in.
        canvas.drawColor(if (inverse) Color.BLACK else Color.WHITE)
        val img = image ?: return
        val e = echelle()
        canvas.save()
        canvas.translate(-decalageX, -decalageY)
        // Bitmap pixels are drawn under translate then scale, so the offset is in screen pixels.
        canvas.scale(e, e)
        peintureImage.colorFilter = if (inverse) filtreInverse else filtrePositif
        canvas.drawBitmap(img, 0f, 0f, peintureImage)
        canvas.restore()

        if (surlignes.isNotEmpty()) {
            // La ligne courante est éclairée d'abord, en dessous du mot lui-même.
            val ligne = surlignes.first().let { mots.getOrNull(it)?.ligne }
            if (ligne != null && ligne >= 0) {
                // This shadows the field; the band covers every word of that line, widened by 8
                // and 6 pixels.
                val mots = mots.filter { it.ligne == ligne }
                if (mots.isNotEmpty()) {
                    val zone = RectF(rectMot(mots.first()))
                    for (mot in mots) zone.union(rectMot(mot))
                    zone.inset(-8f, -6f)
                    fondLigne.color = if (inverse) 0x2EFFFFFF else 0x1A000000
                    canvas.save()
                    // rectMot already includes the scale, so only the translation is applied here.
                    canvas.translate(-decalageX, -decalageY)
                    canvas.drawRect(zone, fondLigne)
                    canvas.restore()
                }
            }
            // Bleu / cyan en mode inversé, jaune / bleu en positif
            fondSurligne.color = if (inverse) 0x5500BFFF else 0x55FFD600
            traitSurligne.color = if (inverse) Color.CYAN else 0xFF1565C0.toInt()
            canvas.save()
            canvas.translate(-decalageX, -decalageY)
            for (indice in surlignes) {
                val mot = mots.getOrNull(indice) ?: continue
                val r = rectMot(mot)
                // Each box is widened 3 pixels per side, then filled and outlined in that order.
                r.inset(-3f, -3f)
                canvas.drawRect(r, fondSurligne)
                canvas.drawRect(r, traitSurligne)
            }
            canvas.restore()
        }
    }
}
