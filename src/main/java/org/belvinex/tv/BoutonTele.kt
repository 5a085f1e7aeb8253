/*
 * One button of a RangeeBoutons row: the action it runs, its name, the keys that reach it, and its
 * fill, text and border colours (readable text and a border matching the fill by default).
 */
package org.belvinex.tv

/** Bouton d'une rangée : action, nom, touches et couleurs. */
data class BoutonTele(
    val action: String,
    val nom: String,
    val touches: String,
    val couleur: Int,
    val texte: Int = Couleurs.texteSur(couleur),
    val bord: Int = couleur,
)
