/*
 * Holds the fixed ARGB colours shared by the screens and chooses readable text colours: only the
 * exact JAUNE value gets black text, and every other background, CYAN included, gets white.
 */
package org.belvinex.tv

import android.graphics.Color

/**
 * Palette de couleurs de l'interface.
 */
object Couleurs {
    const val ROUGE = 0xFFC62820.toInt()
    const val BLEU = 0xFF2459C4.toInt()
    const val VERT = 0xFF177A42.toInt()
    const val JAUNE = 0xFFFFD21F.toInt()
    const val CYAN = 0xFF7FE3FF.toInt()
    const val SURFACE = 0xFF161616.toInt()
    const val BORD = 0xFF3A3A3A.toInt()

    /** Encre à employer sur chaque couleur d'aplat (noir sur jaune, blanc ailleurs). */
    fun texteSur(fond: Int): Int = if (fond == JAUNE) Color.BLACK else Color.WHITE
}
