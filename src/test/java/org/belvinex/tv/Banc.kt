/*
 * Test bench shared by the activity tests: the phone stand-in, ActiviteTele started under
 * Robolectric with the speech-engine stand-in, keys, waiting on the main looper, texts on screen.
 */
package org.belvinex.tv

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.belvinex.tv.stubs.MoteurVocal
import org.belvinex.tv.stubs.Telephone
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

abstract class Banc {
    init { MoteurVocal.DITS.clear() }
    val telephone = Telephone()
    val adresse = telephone.demarrer()
    private var controleur: ActivityController<ActiviteTele>? = null
    val activite: ActiviteTele get() = controleur!!.get()

    /** Démarre l'activité, le téléphone connu comme dernière adresse ; attend l'appairage et un état. */
    fun demarrer(attendreEtat: Boolean = true): ActiviteTele {
        RuntimeEnvironment.getApplication().getSharedPreferences("liaison", Context.MODE_PRIVATE)
            .edit().putString("derniere", adresse).commit()
        controleur = Robolectric.buildActivity(ActiviteTele::class.java).setup()
        if (attendreEtat) attendre { activite.etat != null }
        return activite
    }

    @After
    fun arreter() {
        controleur?.pause()?.stop()?.destroy()
        telephone.arreter()
    }

    /** Fait tourner le looper principal (son horloge avance) jusqu'à ce que [condition] soit vraie. */
    fun attendre(secondes: Int = 15, condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + secondes * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > fin) throw AssertionError("condition jamais remplie ; écran : ${controleur?.let { textes() }}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun touche(code: Int, maintenue: Long = 0) {
        activite.dispatchKeyEvent(KeyEvent(0, maintenue, KeyEvent.ACTION_DOWN, code, if (maintenue > 0) 1 else 0))
        activite.dispatchKeyEvent(KeyEvent(0, maintenue, KeyEvent.ACTION_UP, code, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Textes visibles à l'écran. */
    fun textes(vue: View = activite.window.decorView): List<String> = when {
        vue.visibility != View.VISIBLE -> emptyList()
        vue is TextView -> listOf(vue.text.toString()).filter { it.isNotBlank() }
        vue is ViewGroup -> (0 until vue.childCount).flatMap { textes(vue.getChildAt(it)) }
        else -> emptyList()
    }

    fun voit(texte: String) = textes().any { texte in it }
}
