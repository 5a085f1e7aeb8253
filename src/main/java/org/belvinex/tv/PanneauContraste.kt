package org.belvinex.tv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * PanneauContraste est le petit panneau de réglages de la télé.
 *
 * Il affiche la liste des réglages disponibles et laisse l'utilisateur
 * passer de l'un à l'autre avec les flèches de la télécommande.
 * Les réglages disponibles changent selon l'écran : le titre et les
 * lignes proposées diffèrent entre le réglage de l'image et les
 * paramètres de lecture. Le panneau ne fait qu'afficher et renvoyer
 * le réglage choisi.
 */
class PanneauContraste(context: Context) : LinearLayout(context) {

    /** Lignes visibles dans l'ordre d'affichage courant. */
    private var quoi = listOf("contraste", "noir")

    /** Numéro de la ligne sur laquelle est posé le rectangle de choix. */
    var ligne: Int = 0
        private set

    /**
     * Afficheurs de lignes (un par réglage possible). Le texte de
     * chaque ligne est posé dans montrer.
     */
    private val lignes = (0..10).map { TextView(context) }

    /** Vrai quand la suppression de la page attend sa confirmation. */
    var suppressionArmee: Boolean = false

    /** Vrai pour masquer la ligne d'aide au pied du panneau. */
    var sansAide: Boolean = false

    /** Vrai pour rappeler les raccourcis des touches chiffrées dans l'aide. */
    var chiffres: Boolean = false

    private val titre: TextView
    private val infoVue: TextView
    private val pied: TextView
    private val aproposVue: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        // fond sombre arrondi sur lequel se détachent les lignes de réglage
        background = GradientDrawable().apply {
            cornerRadius = context.dp(18f)
            setColor(0xF0161616.toInt())
            setStroke(context.dp(2f).toInt(), Color.WHITE)
        }
        val marge = context.dp(24f).toInt()
        setPadding(marge, marge, marge, marge)

        titre = TextView(context).apply {
            text = "⚙ RÉGLAGE DE L'IMAGE"
            setTextColor(Color.WHITE)
            textSize = 26f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, context.dp(12f).toInt())
        }
        addView(titre)

        infoVue = TextView(context).apply {
            setTextColor(Couleurs.CYAN)
            textSize = 22f
            setPadding(0, 0, 0, context.dp(10f).toInt())
            visibility = View.GONE
        }
        addView(infoVue)

        // une ligne de réglage par action possible ; celles qui ne
        // servent pas dans le mode courant restent masquées
        for (vue in lignes) {
            vue.apply {
                setTextColor(Color.WHITE)
                textSize = 26f
                val b = context.dp(10f).toInt()
                setPadding(b * 2, b, b * 2, b)
            }
            addView(vue, LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = context.dp(8f).toInt()
            })
        }

        pied = TextView(context).apply {
            text = "▲ ▼ choisir · ◀ ▶ régler · 8 réglage du téléphone · OK ou Retour : fermer"
            setTextColor(0xFFB8B8B8.toInt())
            textSize = 18f
            setPadding(0, context.dp(10f).toInt(), 0, 0)
        }
        addView(pied)

        // une seule phrase "à propos" affichée en bas du panneau
        aproposVue = TextView(context).apply {
            setTextColor(0xFF8A8A8A.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, context.dp(12f).toInt(), 0, 0)
            visibility = View.GONE
        }
        addView(aproposVue)

        visibility = View.GONE
    }

    /** Déplace le rectangle de choix d'une ligne (sens = -1 ou +1). */
    fun choisir(sens: Int) {
        ligne = (ligne + sens).coerceIn(0, maxOf(0, quoi.size - 1))
    }

    /**
     * Texte de la ligne choisie, les suites d'espaces ramenées à une
     * seule et les bords rognés ; chaîne vide s'il n'y a pas de ligne.
     */
    fun texteLigne(): String =
        lignes.getOrNull(ligne)?.text?.toString()
            ?.replace(Regex("\\s+"), " ")?.trim().orEmpty()

    /** Clé de la ligne choisie (parmi celles actuellement affichées). */
    fun quoiCourant(): String = quoi.getOrNull(ligne) ?: "contraste"

    /**
     * Rafraîchit l'ensemble des lignes du panneau. Les réglages
     * absents du mode courant sont masqués ; inverse à null désigne
     * le réglage de l'image, sinon les paramètres de lecture.
     */
    fun montrer(
        gain: Float,
        pointNoir: Float,
        inverse: Boolean? = null,
        avecContraste: Boolean = true,
        info: String = "",
        recapture: Boolean = false,
        apropos: String = "",
        zoom: String = "",
        voixAbsente: Boolean = false,
        contrasteLocal: Boolean = false,
        exposition: String = "",
        sansSensNiZoom: Boolean = false,
        vitesse: String = "",
        voixNom: String = ""
    ) {
        aproposVue.text = apropos
        aproposVue.visibility = if (apropos.isEmpty()) View.GONE else View.VISIBLE
        infoVue.text = info
        infoVue.visibility = if (info.isEmpty()) View.GONE else View.VISIBLE

        // seuls les réglages utiles dans ce mode entrent dans la liste
        quoi = buildList {
            if (inverse != null && zoom.isNotEmpty() && !sansSensNiZoom) add("zoom")
            if (inverse != null && vitesse.isNotEmpty()) add("vitesse")
            if (inverse != null && voixNom.isNotEmpty()) add("voixchoix")
            if (avecContraste || inverse == null) { add("contraste"); add("noir") }
            if (inverse != null && contrasteLocal) add("telephone")
            if (inverse == null && exposition.isNotEmpty()) add("expo")
            if (recapture) { add("reprise"); add("supprimer") }
            // la ligne « installer la voix » n'apparaît qu'en lecture,
            // quand la voix manque
            if (inverse != null && voixAbsente) add("voix")
        }
        ligne = ligne.coerceIn(0, maxOf(0, quoi.size - 1))

        titre.text = if (inverse != null) "⚙ PARAMÈTRES DE LECTURE" else "⚙ RÉGLAGE DE L'IMAGE"
        pied.visibility = if (sansAide) View.GONE else View.VISIBLE
        pied.text = if (inverse != null)
            "▲ ▼ choisir · ◀ ▶ changer · " +
                (if (chiffres) "raccourcis : 1 3 zoom, 7 9 contraste · bleu : noir et blanc, texte, inversé · " else "") +
                (if (quoiCourant() == "reprise") "OK : recapturer · Retour : fermer" else "OK ou Retour : fermer")
        else "▲ ▼ choisir · ◀ ▶ régler · OK ou Retour : fermer"

        for ((rang, vue) in lignes.withIndex()) {
            val reglage = quoi.getOrNull(rang)
            vue.visibility = if (reglage == null) View.GONE else View.VISIBLE
            vue.text = when (reglage) {
                "expo" -> "EXPOSITION     ◀  $exposition  ▶"
                "contraste" -> "CONTRASTE      ◀  %.1f  ▶".format(gain)
                "noir" -> "POINT NOIR     ◀  %.0f  ▶".format(pointNoir)
                "sens" -> "AFFICHAGE      ◀  " + (
                    if (inverse == true) "INVERSÉ (jaune sur noir)" else "POSITIF (noir sur blanc)") + "  ▶"
                "zoom" -> "ZOOM           ◀  $zoom  ▶"
                "vitesse" -> "VITESSE DE LECTURE   ◀  $vitesse  ▶"
                "voixchoix" -> "VOIX   ◀  $voixNom  ▶"
                "voix" -> "🔊 INSTALLER LA VOIX FRANÇAISE   (OK)"
                "telephone" -> "↺ CONTRASTE DU TÉLÉPHONE   (OK)"
                "reprise" -> "📷 RECAPTURER CETTE PAGE   (OK)"
                "supprimer" -> if (suppressionArmee)
                    "🗑 CONFIRMER : OK pour supprimer · Retour : non"
                else "🗑 SUPPRIMER CETTE PAGE   (OK)"
                else -> ""
            }
            vue.background = context.fond(
                if (rang == ligne) 0xFF2A2A2A.toInt() else Couleurs.SURFACE,
                rang == ligne, Couleurs.BORD)
        }
    }
}
