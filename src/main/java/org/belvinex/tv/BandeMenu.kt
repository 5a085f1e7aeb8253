/*
 * Builds a bar of large coloured buttons along one screen edge: a row at the top, or a column when
 * the position is "DROITE". definir clears everything and rebuilds it, so libelle, surligner and
 * infos act on the views from the last definir call. The gear button and the infos text are not
 * added to boutons, so they are never counted, renamed or highlighted.
 */
package org.belvinex.tv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Bandeau de boutons géants relié à un bord de l'écran : en haut, ou à droite
 * (« DROITE ») sous forme de colonne.
 */
class BandeMenu(context: Context) : LinearLayout(context) {
    /**
     * Parallel lists: surligner reads couleurs[i] for boutons[i], so both lists must change
     * together, as they do in definir.
     */
    private val boutons = mutableListOf<TextView>()
    private val couleurs = mutableListOf<Int>()
    /**
     * Replaced by a new view on each definir; before the first call this view is not attached to
     * the bar, so text set then is never shown.
     */
    private var infos = TextView(context)
    /**
     * Any value other than "DROITE" gives the horizontal layout and the 70 dp thickness.
     */
    var position: String = "HAUT"
        private set

    init {
        setBackgroundColor(Color.BLACK)
    }

    /** Reconstruit le bandeau : [items] en premier, bouton réglage facultatif, infos. */
    fun definir(pos: String, items: List<Pair<String, Int>>, reglage: (() -> Unit)? = null) {
        position = pos
        removeAllViews()
        // Both lists are cleared along with the views, so indices stay aligned across rebuilds.
        boutons.clear()
        couleurs.clear()
        val lateral = pos == "DROITE"
        orientation = if (lateral) VERTICAL else HORIZONTAL
        gravity = if (lateral) Gravity.CENTER_HORIZONTAL or Gravity.TOP else Gravity.CENTER_VERTICAL
        val marge = dp(context, 10f).toInt()
        setPadding(marge, marge, marge, marge)
        for ((libelle, couleur) in items) {
            val b = TextView(context).apply {
                text = libelle
                setTextColor(Couleurs.texteSur(couleur))
                textSize = 20f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                background = fond(context, couleur, false)
                setPadding(dp(context, 16f).toInt(), 0, dp(context, 16f).toInt(), 0)
            }
            val lp = if (lateral) LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 58f).toInt())
            else LayoutParams(0, dp(context, 48f).toInt(), 1f)
            val m = dp(context, 5f).toInt()
            lp.setMargins(m, m, m, m)
            addView(b, lp)
            boutons.add(b)
            couleurs.add(couleur)
        }
        if (reglage != null) {
            addView(TextView(context).apply {
                text = "⚙"
                setTextColor(Color.WHITE)
                textSize = 26f
                gravity = Gravity.CENTER
                background = fond(context, Couleurs.SURFACE, false, Couleurs.BORD)
                setOnClickListener { reglage() }
                // Not focusable, so D-pad navigation skips it and only a click or touch runs
                // reglage.
                isFocusable = false
                isFocusableInTouchMode = false
                contentDescription = "Réglage du contraste"
            }, (if (lateral) LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 58f).toInt())
            else LayoutParams(dp(context, 64f).toInt(), dp(context, 48f).toInt())).apply {
                val m = dp(context, 5f).toInt()
                setMargins(m, m, m, m)
            })
        }
        infos = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
        }
        addView(infos, if (lateral)
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(context, 16f).toInt() }
        else LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            .apply { marginStart = dp(context, 12f).toInt() })
    }

    val nbBoutons: Int
        get() = boutons.size
    /**
     * An out-of-range rank reads as an empty string; the setter below ignores it.
     */
    fun libelle(rang: Int): String = boutons.getOrNull(rang)?.text?.toString() ?: ""
    fun libelle(rang: Int, texte: String) {
        boutons.getOrNull(rang)?.text = texte
    }

    /** Met en avant le bouton [rang] et atténue les autres (aucun si null). */
    fun surligner(rang: Int?) {
        boutons.forEachIndexed { i, b ->
            val actif = i == rang
            b.background = fond(context, couleurs[i], actif)
            // With null every button is fully opaque. Otherwise the chosen button is opaque with a
            // white border and is enlarged by 8%, and the others fade to 35%; a rank matching no
            // button dims them all.
            b.alpha = if (rang == null || actif) 1f else 0.35f
            b.scaleX = if (actif) 1.08f else 1f
            b.scaleY = b.scaleX
        }
    }

    fun infos(t: String) {
        infos.text = t
    }

    /** Épaisseur du bandeau selon sa position. */
    fun epaisseur(): Int = dp(context, if (position == "DROITE") 250f else 70f).toInt()
}
