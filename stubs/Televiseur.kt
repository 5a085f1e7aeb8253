/*
 * Stand-in for the TV set (the remote and the screen are devices): starts the phone stand-in, lets
 * the app's own search find and pair with it, runs ActiviteTele under Robolectric on a 1080p
 * television screen, presses the keys named in -Dtouches one by one, and after each key writes the
 * screen to target/ecrans/NN-KEY.png and prints the texts visible on screen. Surefire runs it only
 * when it is named:  mvn -B -q test -Dtest=Televiseur -Dtouches=VERT,BAS,OK,ATTENDRE,BLEU
 */
package org.belvinex.tv.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import java.io.File
import java.time.Duration
import org.belvinex.tv.Banc
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MoteurVocal::class], qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Televiseur : Banc() {
    private val codes = mapOf(
        "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "RETOUR" to KeyEvent.KEYCODE_BACK,
        "HAUT" to KeyEvent.KEYCODE_DPAD_UP, "BAS" to KeyEvent.KEYCODE_DPAD_DOWN,
        "GAUCHE" to KeyEvent.KEYCODE_DPAD_LEFT, "DROITE" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "MENU" to KeyEvent.KEYCODE_MENU, "INFO" to KeyEvent.KEYCODE_INFO,
        "LECTURE" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "ROUGE" to KeyEvent.KEYCODE_PROG_RED,
        "VERT" to KeyEvent.KEYCODE_PROG_GREEN, "JAUNE" to KeyEvent.KEYCODE_PROG_YELLOW,
        "BLEU" to KeyEvent.KEYCODE_PROG_BLUE,
    ) + (0..9).associate { "$it" to KeyEvent.KEYCODE_0 + it }

    /** Laisse passer [ms] millisecondes, le looper principal suivant l'horloge. */
    private fun laisser(ms: Long) {
        val fin = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            Thread.sleep(25)
        }
    }

    private fun ecran(rang: Int, nom: String) {
        val vue = activite.window.decorView
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        val fichier = File("target/ecrans/%02d-%s.png".format(rang, nom.replace(Regex("[^A-Za-z0-9]"), "_")))
        fichier.parentFile.mkdirs()
        fichier.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[$rang $nom] ${activite.ecran} → $fichier")
        textes().forEach { println("    $it") }
    }

    @Test
    fun allumer() {
        demarrer()
        laisser(1000)
        ecran(0, "DEPART")
        val touches = System.getProperty("touches").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for ((rang, nom) in touches.withIndex()) {
            when {
                nom == "ATTENDRE" -> laisser(2000)
                nom == "MENU5S" -> touche(KeyEvent.KEYCODE_MENU, maintenue = 5000)
                nom.startsWith("ordre:") -> telephone.ordre(nom.removePrefix("ordre:"))
                else -> touche(codes[nom] ?: error("touche inconnue : $nom"))
            }
            laisser(1000)
            ecran(rang + 1, nom)
        }
    }
}
