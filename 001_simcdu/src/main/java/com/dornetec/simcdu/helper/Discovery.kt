/*
 * Advertises the bridge over mDNS using JmDNS. `lanAddress` picks the IPv4 address to bind, and
 * `announce` registers a service of `TYPE` under the host's short name on a daemon thread.
 * `announce` returns a handle that tears the service down. The thread and the handle share the
 * `jmdns` variable, and closing joins the thread first so that a registration in progress can
 * normally finish before it is unregistered.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.SimCdu
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

/**
 * mDNS / DNS-SD announcement so the phone & tablet apps can find the bridge automatically
 * (no IP typing). A failed announcement is only logged; the apps still connect by address.
 */
object Discovery {
    /**
     * The DNS-SD service type that the apps browse for.
     */
    const val TYPE = "_simcdu._tcp.local."

    /** System property that pins the announcement to one local address. */
    const val BIND_PROPERTY = "simcdu.bind"

    /**
     * The machine's LAN IPv4 for JmDNS to bind to. Looks at interfaces that are up and not
     * loopback or virtual, and prefers a site-local address, then any non-link-local one.
     * The system property `simcdu.bind` names the address instead (for example 127.0.0.1 to keep
     * the announcement on this machine); an address it can't resolve fails the announcement.
     */
    internal fun lanAddress(): InetAddress? = System.getProperty(BIND_PROPERTY)?.let { InetAddress.getByName(it) } ?: runCatching {
        val ipv4 = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
        // A site-local address such as 192.168.x.x wins. Link-local 169.254.x.x addresses are
        // never chosen, so a machine with only those gets null, as it does when enumeration
        // throws.
        ipv4.firstOrNull { it.isSiteLocalAddress } ?: ipv4.firstOrNull { !it.isLinkLocalAddress }
    }.getOrNull()

    /**
     * Announces the bridge on a background thread. Closing the returned handle waits up to
     * 3 s for that thread, then unregisters the service and closes JmDNS.
     */
    fun announce(port: Int, log: (String) -> Unit = {}): AutoCloseable {
        // For example, "desk.lan" becomes "desk". A lookup failure or a blank name falls back to
        // the fixed label.
        val host = runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: "SIM CDU Bridge"
        var jmdns: JmDNS? = null
        // Set by the handle under `lock`, so an instance created after closing is closed at once.
        val lock = Any(); var closed = false
        val t = Thread {
            try {
                val j = JmDNS.create(lanAddress(), host)
                // Set only after `create` succeeds, so the closer sees null if creation failed.
                if (synchronized(lock) { jmdns = j; closed }) { j.close(); return@Thread }
                j.registerService(
                    ServiceInfo.create(TYPE, host, port, 0, 0, mapOf("proto" to SimCdu.PROTOCOL_VERSION.toString(), "ver" to HelperServer.VERSION)))
                log("Announced on the network as \"$host\" ($TYPE, port $port)")
            } catch (e: Exception) {
                log("Network announcement failed: $e (the apps still connect by address)")
            }
        }.apply { isDaemon = true; name = "simcdu-mdns"; start() }
        return AutoCloseable {
            t.join(3000)  // bounded wait for the announcing thread
            // Errors during shutdown are swallowed, and null-safe calls skip cleanup when no
            // instance was created.
            runCatching { synchronized(lock) { closed = true; jmdns }?.run { unregisterAllServices(); close() } }
        }
    }
}
