/*
 * Key adoption as the phone's setup does it: an ordered broadcast reaching the manifest's receiver.
 */
package org.belvinex.tv

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecepteurLiaisonTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Sends the ordered broadcast that the phone's setup uses, and returns the result code and
     * data the final receiver sees; 0 and null remain if nothing sets them.
     */
    private fun adopter(vararg extras: Pair<String, String>): Pair<Int, String?> {
        var reponse: Pair<Int, String?> = 0 to null
        val intent = Intent("org.belvinex.ADOPTER_CLE")
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        context.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { reponse = resultCode to resultData }
        }, null, 0, null, null)
        // Delivery happens on the main looper, so the looper is idled before the answer is read.
        shadowOf(Looper.getMainLooper()).idle()
        return reponse
    }

    @Test
    fun identifiantPuisCleAdoptee() {
        // Without extras the receiver answers RESULT_OK with this TV's identifier, the same on
        // every call.
        val (code, id) = adopter()
        assertEquals(Activity.RESULT_OK, code)
        assertTrue(!id.isNullOrEmpty())
        assertEquals(id, adopter().second)

        // A 16-character key is adopted, and underscores in the name become spaces.
        assertEquals("ok", adopter("cle" to "0123456789abcdef", "telephone" to "tel1", "nom" to "Salon_de_Marie").second)
        // A freshly built ClientTelephone sees the phone id and name, so the adoption is stored
        // beyond the receiver itself.
        val client = ClientTelephone(context)
        assertEquals("tel1", client.telephoneLie)
        assertEquals("Salon de Marie", client.nomTelephone)
    }

    @Test
    fun cleTropCourteRefusee() {
        // A five-character key is refused with RESULT_CANCELED, and no phone gets linked.
        assertEquals(Activity.RESULT_CANCELED to "refus", adopter("cle" to "court", "telephone" to "tel1"))
        assertEquals("", ClientTelephone(context).telephoneLie)
    }
}
