/*
 * Shows a vertical, scrollable list of books with a header, a footer hint and a bottom button
 * band, driven by remote-style focus moves. definir rebuilds one row per book and keeps each row
 * and its cover slot, so vignette can fill covers later by book id and peindre can highlight the
 * focused row. deplacer and selectionner move the focus, keep it inside the list bounds, repaint
 * and scroll; livreCourant reads the focused book. Before definir runs, focus moves do nothing and
 * livreCourant returns null.
 */
package org.belvinex.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Écran « MES LIVRES » : liste des livres. */
class ListeLivres(context: Context) : FrameLayout(context) {

    private val liste = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val defilement = ScrollView(context)
    private var livres: List<ClientTelephone.Livre> = emptyList()
    /**
     * Rows by position, parallel to livres; peindre and the scroll in deplacer index it with
     * focus.
     */
    private val vues = ArrayList<LinearLayout>()
    /**
     * Cover slots keyed by book id; if ids repeat, the last row's slot wins.
     */
    private val images = HashMap<Int, ImageView>()
    /**
     * Index into livres, not a book id; stays 0 on an empty list.
     */
    var focus = 0
        private set

    /** Bande de boutons en bas. */
    val bande = BandeMenu(context)
    private val piedLivres = TextView(context)

    /** Masque / affiche la bande de boutons et le pied de page. */
    fun sansBoutons(m: Boolean) {
        bande.visibility = if (m) View.GONE else View.VISIBLE
        // The footer copies the band's visibility so both hide and show together.
        piedLivres.visibility = bande.visibility
    }

    init {
        setBackgroundColor(Color.BLACK)
        val corps = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val p = dp(context, 40f).toInt(); setPadding(p * 3, p, p * 3, p)
        }
        corps.addView(TextView(context).apply {
            text = "MES LIVRES"; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(context, 16f).toInt())
        })
        defilement.addView(liste)
        // Zero height with weight 1 lets the scroll view fill the leftover space, keeping footer
        // and band at the bottom.
        corps.addView(defilement, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        piedLivres.apply {
            text = "▲ ▼ choisir un livre · OK lire · ▶ capturer · ≡ menu des boutons · Retour fermer"
            setTextColor(0xFFB8B8B8.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setPadding(0, dp(context, 16f).toInt(), 0, 0)
        }
        corps.addView(piedLivres)
        bande.definir("BAS", listOf(
            "FERMER" to Couleurs.ROUGE,
            "CAPTURER" to Couleurs.VERT,
            "COUVERTURE" to Couleurs.BLEU,
        ))
        corps.addView(bande, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bande.epaisseur()))
        addView(corps, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Charge la liste ; le livre d'identifiant actif reçoit le focus. */
    fun definir(l: List<ClientTelephone.Livre>, actif: Int) {
        livres = l
        // All three are cleared together so row indexes match the new list; old covers are
        // dropped.
        liste.removeAllViews(); vues.clear(); images.clear()
        for (livre in l) {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val p = dp(context, 12f).toInt(); setPadding(p, p, p * 2, p)
            }
            val iv = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            row.addView(iv, LinearLayout.LayoutParams(dp(context, 64f).toInt(), dp(context, 90f).toInt()).apply { marginEnd = dp(context, 20f).toInt() })
            images[livre.id] = iv
            row.addView(TextView(context).apply {
                // A blank title shows as a placeholder, and finished books get a check suffix.
                var t = livre.titre; if (t.isBlank()) t = "Sans titre"
                if (livre.termine) t += "   ✓ terminé"
                text = t; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            liste.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(context, 8f).toInt() })
            vues.add(row)
        }
        // An unknown actif gives -1, which is raised to 0: ids [5, 9] with actif 7 focus the first
        // book.
        focus = l.indexOfFirst { it.id == actif }.coerceAtLeast(0)
        peindre()
    }

    /**
     * Ids missing from the current list are ignored, such as a cover arriving after the list was
     * replaced.
     */
    fun vignette(id: Int, image: Bitmap) { images[id]?.setImageBitmap(image) }

    fun deplacer(sens: Int) {
        if (livres.isEmpty()) return
        // Clamped, not wrapped: with 3 books, focus 2 and sens +1 stays at 2.
        focus = (focus + sens).coerceIn(0, livres.size - 1)
        peindre()
        // Posted so the scroll runs after layout, leaving 40dp above the focused row.
        vues.getOrNull(focus)?.let { v -> defilement.post { defilement.smoothScrollTo(0, v.top - dp(context, 40f).toInt()) } }
    }

    fun livreCourant(): ClientTelephone.Livre? = livres.getOrNull(focus)

    /** Place le focus sur le livre donné. */
    fun selectionner(id: Int) {
        val i = livres.indexOfFirst { it.id == id }
        // Turns the absolute index into a relative step so deplacer's clamp, repaint and scroll
        // are reused; an unknown id leaves focus unchanged.
        if (i >= 0) deplacer(i - focus)
    }

    /**
     * Only the focused row gets the lighter color and a true flag passed to fond.
     */
    private fun peindre() = vues.forEachIndexed { i, v ->
        v.background = fond(context, if (i == focus) 0xFF2A2A2A.toInt() else Couleurs.SURFACE, i == focus, Couleurs.BORD)
    }
}
