package org.belvinex.tv

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * RangeeBoutons : une rangée de boutons codés en couleur, navigable
 * à la télécommande. Le focus se déplace avec deplacer ou choisir,
 * et l'action retenue se lit avec actionCourante. Chaque bouton
 * affiche son nom, et sous lui ses touches quand il en a.
 */
class RangeeBoutons(
    context: Context,
    private val hauteurDp: Float,
    private val tailleNom: Float = 22f
) : LinearLayout(context) {

    private var boutons: List<BoutonTele> = emptyList()
    private val vues = ArrayList<LinearLayout>()
    var focus = 0
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    /**
     * Installe une nouvelle liste de boutons (sans effet si elle est
     * identique). Si l'action courante n'est plus proposée, tombe sur
     * focusInitial (borné à la taille de la liste).
     */
    fun definir(liste: List<BoutonTele>, focusInitial: Int = 0) {
        if (liste == boutons) return
        val protegee = boutons.getOrNull(focus)?.action
        boutons = liste
        removeAllViews()
        vues.clear()
        for (bouton in liste) {
            val vue = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                setPadding(
                    context.dp(8f).toInt(), context.dp(8f).toInt(),
                    context.dp(8f).toInt(), context.dp(8f).toInt())
                addView(TextView(context).apply {
                    text = bouton.nom
                    setTextColor(bouton.texte)
                    textSize = tailleNom
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                })
                if (bouton.touches.isNotEmpty()) {
                    addView(TextView(context).apply {
                        text = bouton.touches
                        setTextColor(bouton.texte)
                        alpha = 0.85f
                        textSize = 15f
                        gravity = Gravity.CENTER
                        setPadding(0, context.dp(6f).toInt(), 0, 0)
                    })
                }
            }
            addView(vue, LayoutParams(0, context.dp(hauteurDp).toInt(), 1f).apply {
                val marge = context.dp(7f).toInt()
                setMargins(marge, marge, marge, marge)
            })
            vues.add(vue)
        }
        focus = liste.indexOfFirst { it.action == protegee }
            .takeIf { it >= 0 }
            ?: focusInitial.coerceIn(0, maxOf(0, liste.size - 1))
        peindre()
    }

    /** Avance (1) ou recule (-1) le focus avec boucle sur les bords. */
    fun deplacer(sens: Int) {
        if (boutons.isEmpty()) return
        focus = (focus + sens + boutons.size) % boutons.size
        peindre()
    }

    /** Pose le focus sur l'action demandée (sinon ne change rien). */
    fun choisir(action: String) {
        val nouveau = boutons.indexOfFirst { it.action == action }
        if (nouveau >= 0) {
            focus = nouveau
            peindre()
        }
    }

    /** Action du bouton focalisé (null si la rangée est vide). */
    fun actionCourante(): String? = boutons.getOrNull(focus)?.action

    /** Nom du bouton focalisé (null si la rangée est vide). */
    fun nomCourant(): String? = boutons.getOrNull(focus)?.nom

    private fun peindre() {
        vues.forEachIndexed { rang, vue ->
            val bouton = boutons[rang]
            vue.background = context.fond(
                bouton.couleur, rang == focus, bouton.bord)
        }
    }
}
