/*
 * Builds the TV home screen as a black vertical column with five parts: a logo row, an
 * announcement banner, an info row with the cover beside the title and details, a row of buttons,
 * and a footer of key hints. Callers fill it through four methods: definir sets the book name and
 * page count, couverture sets the cover bitmap, annoncer shows a message, and versions rebuilds
 * the about text. sansBoutons hides the buttons and footer together. Every announcement uses the
 * same clearing Runnable, so a new one cancels the pending clear of the one before.
 */
package org.belvinex.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class AccueilTele(context: Context) : LinearLayout(context) {
    private val titre = TextView(context)
    private val detail = TextView(context)
    /** Couverture du livre en cours (masquée sans image). */
    private val vignetteVue = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        visibility = View.GONE
    }
    /**
     * Public so the owner can reach the button row directly; its buttons are set again on every
     * definir call.
     */
    val rangee = RangeeBoutons(context, 190f, 24f)
    private val piedAccueil = TextView(context)
    // bandeau d'annonce : jaune sur noir, effacé après 3 s sauf s'il est permanent
    private val annonceVue = TextView(context).apply {
        setTextColor(Color.YELLOW); textSize = 24f; gravity = Gravity.CENTER
        maxLines = 2
    }
    /**
     * Kept as a single instance so removeCallbacks in annoncer can cancel an earlier pending
     * clear; clearing only empties the text, so the banner keeps its height.
     */
    private val effacerAnnonce = Runnable { annonceVue.text = "" }
    /** Texte « à propos » : versions de la télé et, si connue, du téléphone. */
    var apropos: String = ""
        private set

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.BLACK)
        // Logo BelviNex en tête
        val logo = LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER
            addView(ImageView(context).apply {
                setImageResource(R.mipmap.ic_launcher)
            }, LayoutParams(dp(context, 60f).toInt(), dp(context, 60f).toInt()).apply {
                marginEnd = dp(context, 16f).toInt()
            })
            addView(TextView(context).apply {
                text = "BelviNex"; setTextColor(Color.WHITE)
                textSize = 34f; typeface = Typeface.DEFAULT_BOLD
            })
        }
        addView(logo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        titre.setTextColor(Color.WHITE)
        titre.textSize = 28f
        titre.gravity = Gravity.CENTER
        detail.setTextColor(0xFFD6D6D6.toInt())
        detail.textSize = 20f
        detail.gravity = Gravity.CENTER

        // The banner has a fixed 64 dp height, so it reserves its space even when empty and the
        // rows below do not move when a message appears.
        addView(annonceVue, LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 64f).toInt()))

        val info = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, dp(context, 14f).toInt(), 0, dp(context, 20f).toInt())
            addView(vignetteVue, LayoutParams(dp(context, 130f).toInt(), dp(context, 180f).toInt())
                .apply { marginEnd = dp(context, 24f).toInt() })
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                addView(titre)
                addView(detail)
            })
        }
        addView(info, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(rangee, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(context, 40f).toInt(); marginEnd = dp(context, 40f).toInt()
        })
        piedAccueil.text = "◀ ▶ choisir · OK valider · touches de couleur : accès direct"
        piedAccueil.setTextColor(0xFFB8B8B8.toInt())
        piedAccueil.textSize = 18f
        piedAccueil.gravity = Gravity.CENTER
        piedAccueil.setPadding(0, dp(context, 24f).toInt(), 0, 0)
        addView(piedAccueil)
        // Called once with an empty phone version so apropos already holds the TV version before
        // any phone is known.
        versions("")
    }

    /** Masque (ou réaffiche) la rangée de boutons et le pied d'accueil. */
    fun sansBoutons(m: Boolean) {
        rangee.visibility = if (m) View.GONE else View.VISIBLE
        // The footer copies the row's visibility, so the key hints never show without the buttons.
        piedAccueil.visibility = rangee.visibility
    }

    /** Mentions des versions — la TV connaît la sienne (et, quand il est connecté, celle
     *  du téléphone). */
    fun versions(telephone: String) {
        // With an empty argument apropos is one line; any non-empty value adds a second line
        // naming the phone version.
        apropos = "À propos · BelviNex TV ${versionAppli(context)}" +
                (if (telephone.isEmpty()) "" else "\nBelviNex (téléphone) $telephone")
    }

    fun annoncer(texte: String, permanent: Boolean = false) {
        annonceVue.text = texte
        // Any pending clear is cancelled first, so a permanent message is not erased by an earlier
        // message's timer and a new transient message gets its full 3000 ms.
        removeCallbacks(effacerAnnonce)
        if (!permanent) postDelayed(effacerAnnonce, 3000)
    }

    fun couverture(image: Bitmap?) {
        vignetteVue.setImageBitmap(image)
        // A null bitmap makes the cover GONE, which also drops its 130 dp width and 24 dp margin,
        // so the title and details centre alone.
        vignetteVue.visibility = if (image == null) GONE else VISIBLE
    }

    fun definir(livre: String, nbPages: Int, derniereAction: String) {
        // isBlank counts a name made only of spaces as no book.
        titre.text = if (livre.isBlank()) "Aucun livre" else "Livre en cours : $livre"
        // For example, 0 gives "Aucune page", 1 gives "1 page" and 12 gives "12 pages".
        detail.text = if (nbPages == 0) "Aucune page"
        else if (nbPages == 1) "1 page" else "$nbPages pages"
        // The same four buttons are rebuilt on each call. The first passes white and black colours
        // explicitly; the others take a palette colour.
        rangee.definir(listOf(
            BoutonTele("continuer", "LECTURE", "OK · ▶‖", Color.WHITE, Color.BLACK, Color.WHITE),
            BoutonTele("livres", "MES LIVRES", "touche verte", Couleurs.VERT),
            BoutonTele("loupe", "LOUPE", "touche bleue", Couleurs.BLEU),
            BoutonTele("loupeocr", "LOUPE AUDIO", "touche jaune", Couleurs.JAUNE),
        ))
    }
}
