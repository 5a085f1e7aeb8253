/*
 * Draws one bitmap in one of three ways: fitted, filling the view, or rotated 90° for portrait. It
 * can draw it through a colour matrix that turns the image into high-contrast grey or into a
 * negative. gain, pointNoir, inverse and filtre all feed appliquerFiltre, which rebuilds the
 * matrix on the Paint that onDraw uses for the bitmap. montrer and vider take over bitmaps and
 * recycle the one shown before. Depending on the layout, either guide lines or a document frame
 * are drawn over the image.
 */
package org.belvinex.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Fenêtre vidéo : affiche l'image et opère les réglages
 * (filtre contraste/point noir) via un ColorFilter de matrice de couleurs.
 *
 * Modèle : niveau de gris pondéré, y = sat(g*lum + noir). [gain] est le
 * gain de contraste, [pointNoir] le décalage (négatif = assombrit).
 * Produit aussi le négatif.
 */
class VideoView(context: Context) : View(context) {

    /** Gain du contraste (≥ 0,5) et point noir, exposés pour les réglages. */
    var gain = 2f; private set
    var pointNoir = -128f; private set
    private val peinture = Paint(Paint.FILTER_BITMAP_FLAG)
    private val repere = Paint().apply {
        color = 0x66FFFF00; strokeWidth = 2f; style = Paint.Style.STROKE
    }
    private val tirets = DashPathEffect(floatArrayOf(28f, 18f), 0f)
    private val pliFond = Paint().apply {
        color = 0x99000000.toInt(); strokeWidth = 8f; style = Paint.Style.STROKE
        pathEffect = tirets
    }
    private val pliTrait = Paint().apply {
        color = 0xE6FFFFFF.toInt(); strokeWidth = 4f; style = Paint.Style.STROKE
        pathEffect = tirets
    }
    private val traitCadre = Paint().apply {
        color = 0xB3FFFF00.toInt(); strokeWidth = 4f; style = Paint.Style.STROKE
        pathEffect = tirets
    }
    var reperes = true
        set(v) { field = v; invalidate() }
    private var image: Bitmap? = null
    var inverse = false
        set(v) { field = v; appliquerFiltre() }

    var remplir = false
        set(v) { field = v; invalidate() }

    /** Image pivotée de 90° pour l'affichage en portrait. */
    var pivoter = false
        set(v) { if (field != v) { field = v; invalidate() } }

    /** Cadre du document à encadrer en jaune (fractions 0..1 de l'image,
     *  axes horizontal/vertical non pivotés). Null = rien. Dessiné
     *  seulement quand l'image est pivotée. */
    var cadre: RectF? = null
        set(v) { if (field != v) { field = v; invalidate() } }

    var filtre = false
        set(v) { field = v; appliquerFiltre() }

    /** Contraste et point noir réglés ensemble. */
    fun regler(g: Float, pn: Float) {
        // Both values are clamped here, so the filter always gets a gain between 0.5 and 12 and a
        // black point between -1500 and 255.
        gain = g.coerceIn(0.5f, 12f)
        pointNoir = pn.coerceIn(-1500f, 255f)
        appliquerFiltre()
    }

    /** Ajuste le contraste par [facteur] en conservant constant le niveau
     *  d'entrée qui se retrouve au milieu de l'écran (gris affiché inchangé). */
    fun changerContraste(facteur: Float) {
        // g * x + p = 127.5 reste constant pour le niveau d'entrée x0.
        val x0 = (127.5f - pointNoir) / gain
        // With gain 2 and pointNoir -128, x0 = 127.75. Doubling gives g2 = 4 and a black point of
        // 127.5 - 511 = -383.5, so input 127.75 still maps to 127.5.
        val g2 = (gain * facteur).coerceIn(0.5f, 12f)
        regler(g2, 127.5f - g2 * x0)
    }

    private fun appliquerFiltre() {
        if (!filtre) {
            peinture.colorFilter = null
        } else {
            // Matrice 4x5, canaux RVB ; l'alpha (ligne 4) est conservé.
            val m = if (!inverse) {
                // Each colour row computes the same weighted sum of red, green and blue, times
                // gain, plus pointNoir, so the output is grey; results outside 0 to 255 are
                // clamped by the colour matrix.
                val a = 0.21f * gain; val b = 0.71f * gain; val c = 0.07f * gain
                floatArrayOf(
                    a, b, c, 0f, pointNoir,
                    a, b, c, 0f, pointNoir,
                    a, b, c, 0f, pointNoir,
                    0f, 0f, 0f, 1f, 0f
                )
            } else {
                // Négatif : y = 255 - (g*lum + noir) sur le rouge et le vert ;
                // le bleu reste à 0.
                val a = -0.21f * gain; val b = -0.71f * gain; val c = -0.07f * gain
                // The negative flips the sign of the weights and uses the offset 255 - pointNoir,
                // which gives 255 minus the normal output. With the blue row at zero, only red and
                // green carry the result, so the image shows in shades of yellow.
                val p = 255f - pointNoir
                floatArrayOf(
                    a, b, c, 0f, p,
                    a, b, c, 0f, p,
                    0f, 0f, 0f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
                )
            }
            // The filter sits on peinture only, so it changes the bitmap but not the guide lines,
            // which use their own paints.
            peinture.colorFilter = ColorMatrixColorFilter(ColorMatrix(m))
        }
        invalidate()
    }

    fun montrer(b: Bitmap) {
        // The view owns the bitmap it shows: the previous one is recycled, so callers must not use
        // a bitmap after handing over a new one.
        image?.recycle()
        image = b
        invalidate()
    }

    fun vider() {
        image?.recycle()
        image = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        val b = image ?: return
        if (pivoter) {
            // Affichage portrait : l'image est tournée de 90°, donc le
            // redimensionnement s'adapte aux dimensions permutées.
            val echelle = minOf(width.toFloat() / b.height, height.toFloat() / b.width)
            // The scale compares the view's width with the bitmap's height and the other way
            // round, because after rotation the bitmap's width runs along the view's height.
            val dw = b.width * echelle
            val dh = b.height * echelle
            canvas.save()
            // The rect is centred in unrotated coordinates, and turning about the view's centre
            // keeps it centred after the rotation.
            canvas.rotate(90f, width / 2f, height / 2f)
            val rect = RectF((width - dw) / 2, (height - dh) / 2,
                (width + dw) / 2, (height + dh) / 2)
            canvas.drawBitmap(b, null, rect, peinture)
            // Frame fractions are mapped inside the bitmap's rect before restore, so the frame
            // turns together with the image.
            cadre?.let {
                canvas.drawRect(rect.left + it.left * dw, rect.top + it.top * dh,
                    rect.left + it.right * dw, rect.top + it.bottom * dh, traitCadre)
            }
            canvas.restore()
            return
        }
        // Dessin manuel pour que le filtre s'applique.
        val echelle = if (remplir)
            // Fill uses the larger ratio, so the image covers the view and is cropped; fit uses
            // the smaller ratio, so the image is letterboxed. A 1000×500 bitmap in a 500×500 view
            // is scaled by 1 to fill or by 0.5 to fit.
            maxOf(width.toFloat() / b.width, height.toFloat() / b.height)
        else
            minOf(width.toFloat() / b.width, height.toFloat() / b.height)
        val dw = b.width * echelle
        val dh = b.height * echelle
        val rect = RectF(
            (width - dw) / 2, (height - dh) / 2,
            (width + dw) / 2, (height + dh) / 2
        )
        canvas.drawBitmap(b, null, rect, peinture)
        if (reperes) {
            // Marqueur de pliage au centre et lignes des tiers.
            canvas.drawLine(rect.centerX(), rect.top, rect.centerX(), rect.bottom, pliFond)
            // The wide dark dashed line is drawn first and the thin light line on top of it, so
            // the centre mark stays visible on both light and dark images.
            canvas.drawLine(rect.centerX(), rect.top, rect.centerX(), rect.bottom, pliTrait)
            canvas.drawLine(rect.left, rect.top + dh / 3, rect.right, rect.top + dh / 3, repere)
            canvas.drawLine(rect.left, rect.top + 2 * dh / 3, rect.right, rect.top + 2 * dh / 3, repere)
        }
    }
}
