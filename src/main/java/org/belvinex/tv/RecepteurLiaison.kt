package org.belvinex.tv

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.UUID

/**
 * Récepteur de la liaison avec le téléphone (action
 * org.belvinex.ADOPTER_CLE).
 *
 * Trois cas (extras de l'Intent) :
 * - sans extra « cle » → renvoyer l'identifiant de l'appareil, créé et
 *   enregistré au premier appel ;
 * - « cle » d'au moins 16 caractères et « telephone » non vide → adopter
 *   la clé et répondre « ok » ;
 * - sinon → répondre « refus ».
 */
class RecepteurLiaison : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "org.belvinex.ADOPTER_CLE") return
        val prefs = context.getSharedPreferences("liaison", Context.MODE_PRIVATE)
        val cle = intent.getStringExtra("cle").orEmpty()
        val telephone = intent.getStringExtra("telephone").orEmpty()
        if (cle.isEmpty()) {
            val appareil = prefs.getString("appareil", null)?.takeIf { it.isNotEmpty() }
                ?: UUID.randomUUID().toString().replace("-", "").take(12)
                    .also { prefs.edit().putString("appareil", it).commit() }
            resultCode = Activity.RESULT_OK
            resultData = appareil
            return
        }
        if (cle.length < 16 || telephone.isEmpty()) {
            resultCode = Activity.RESULT_CANCELED
            resultData = "refus"
            return
        }
        prefs.edit()
            .putString("cle", cle)
            .putString("telephone", telephone)
            // les _ reçus dans le nom redeviennent des espaces
            .putString("nomTelephone",
                (intent.getStringExtra("nom") ?: "").replace('_', ' '))
            .remove("derniere")
            .commit()
        resultCode = Activity.RESULT_OK
        resultData = "ok"
    }
}
