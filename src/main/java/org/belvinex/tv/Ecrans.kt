/*
 * Shared screen helpers: dp scales a size by the display density (at density 2.0, 14f becomes
 * 28f), versionAppli formats the installed package's version and update time, and fond draws the
 * rounded button backgrounds used by the bars and rows.
 */
package org.belvinex.tv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dimension indépendante de la densité de l'écran, en pixels. */
fun dp(context: Context, v: Float): Float = v * context.resources.displayMetrics.density
@JvmName("dpContexte") fun Context.dp(v: Float): Float = dp(this, v)

/** « version (code) · installée le … » pour les mentions à propos. */
fun versionAppli(context: Context): String = try {
    @Suppress("DEPRECATION")
    val pi = context.packageManager.getPackageInfo(context.packageName, 0)
    // From API 28 the long version code is used; older systems fall back to the int code.
    val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    val installe = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH)
        .format(Date(pi.lastUpdateTime))
    "${pi.versionName} ($code) · installée le $installe"
} catch (e: Exception) { "?" }

/** Fond arrondi des boutons ; bordure blanche épaisse quand le bouton a le focus. */
fun fond(ctx: Context, couleur: Int, focus: Boolean, bord: Int = couleur): GradientDrawable =
    GradientDrawable().apply {
        cornerRadius = dp(ctx, 14f); setColor(couleur)
        // With focus the border is 5 dp and white; otherwise it is 2 dp in bord, which defaults to
        // the fill colour so the edge blends in.
        setStroke(dp(ctx, if (focus) 5f else 2f).toInt(), if (focus) Color.WHITE else bord)
    }
@JvmName("fondContexte") fun Context.fond(couleur: Int, focus: Boolean, bord: Int = couleur): GradientDrawable = fond(this, couleur, focus, bord)
