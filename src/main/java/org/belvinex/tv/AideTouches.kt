/*
 * Creates the remote-control key help card: centred white text on a nearly opaque dark rounded
 * panel with a thin grey border. It starts hidden, so its owner must set the text and make it
 * visible.
 */
package org.belvinex.tv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.TextView

/**
 * Fiche d'aide des touches de la télécommande, masquée par défaut.
 */
class AideTouches(context: Context) : TextView(context) {
    init {
        setTextColor(Color.WHITE)
        textSize = 22f
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            cornerRadius = dp(context, 18f)
            setColor(0xF0161616.toInt())
            setStroke(dp(context, 2f).toInt(), 0xFF333333.toInt())
        }
        val p = dp(context, 14f).toInt()
        // Side padding is twice the top and bottom padding: 28 dp and 14 dp.
        setPadding(p * 2, p, p * 2, p)
        visibility = View.GONE
    }
}
