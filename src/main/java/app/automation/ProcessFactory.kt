package app.automation

import java.util.concurrent.ConcurrentHashMap

/** Claims devices for runs, so that two runs never drive one device. */
fun interface ProcessFactory {
    /** Claims [serials] for the run [key] and returns the release; fails when another run holds one of them. */
    fun claim(key: String, serials: List<String>): () -> Unit

    companion object {
        val Default: ProcessFactory = object : ProcessFactory {
            private val holders = ConcurrentHashMap<String, String>()

            // The check and the claim run under one lock, so two runs can't both pass the check
            // for one serial.
            override fun claim(key: String, serials: List<String>): () -> Unit = synchronized(holders) {
                // A serial held by the same key passes, so a run may claim its own devices again.
                serials.firstOrNull { holders[it] != null && holders[it] != key }?.let {
                    error("Device $it is in use by run ${holders[it]}")
                }
                serials.forEach { holders[it] = key }
                // remove(it, key) drops only entries still mapped to this key; the release runs
                // outside the lock and may be called more than once.
                return { serials.forEach { holders.remove(it, key) } }
            }
        }
    }
}

/** Claims a run's devices when the runner starts it. */
fun interface ClaimHandler {
    fun claim(serials: List<String>): ClaimRelease
}

/** Gives the claimed devices back. */
fun interface ClaimRelease {
    fun release()
}
