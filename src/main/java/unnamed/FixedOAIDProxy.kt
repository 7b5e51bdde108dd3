/*
 * Answers every OAIDProxy request with the one OAID string passed to the constructor.
 */
package unnamed

import com.kwai.monitor.log.OAIDProxy

class FixedOAIDProxy(private val oaid: String) : OAIDProxy {
    override fun getOAID(): String = oaid
}
