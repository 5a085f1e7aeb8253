/*
 * Handles the result of resolving one discovered NSD service. If the resolver reports it is
 * already busy, the listener retries on a new thread with a growing delay, up to attempt 8 and
 * only while the search is active; other failures are only logged. A resolved service is stored as
 * "address:port" in telephone.adressesNsd.
 */
package org.belvinex.tv

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.Inet6Address

internal class ClientTelephoneResolveListener(
    private val essai: Int,
    private val telephone: ClientTelephone,
    private val manager: NsdManager,
    private val info: NsdServiceInfo
) : NsdManager.ResolveListener {
    override fun onResolveFailed(i: NsdServiceInfo, code: Int) {
        if (code == NsdManager.FAILURE_ALREADY_ACTIVE && essai < 8 && telephone.rechercheActive) {
            Thread {
                // The delay grows by 300 ms per attempt: attempt 0 waits 400 ms and attempt 7
                // waits 2500 ms.
                try { Thread.sleep(400L + essai * 300) } catch (_: Exception) {}
                telephone.resoudre(manager, info, essai + 1)
            }.start()
        } else Log.w("ClientTelephone", "résolution refusée : $code")
    }

    override fun onServiceResolved(i: NsdServiceInfo) {
        val hote = i.host ?: return
        // IPv6 addresses are put in brackets so a port can follow, and the zone separator "%" is
        // escaped as "%25" for use in a URL.
        val adresse = if (hote is Inet6Address) "[" + hote.hostAddress!!.replace("%", "%25") + "]"
        else hote.hostAddress ?: return
        Log.i("ClientTelephone", "BelviNex trouvé : ${i.serviceName} $adresse:${i.port}")
        telephone.adressesNsd.add("$adresse:${i.port}")
    }
}
