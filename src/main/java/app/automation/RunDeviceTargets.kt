package app.automation

/**
 * The device selection a run carries: one target device (`deviceSerial`), several
 * (`deviceSerials`), or none. Unless there is exactly one target, the run also carries a
 * shard spec (`shardMode`).
 */
data class RunDeviceTargets(
    val deviceSerial: String?,
    val deviceSerials: List<String>,
    val shardMode: ShardSpec?,
) {
    companion object {
        /** Blank serials are ignored; with none left, the shard spec uses [count]. */
        fun fromSerials(serials: List<String>, striped: Boolean, count: Int): RunDeviceTargets {
            // Blank serials are dropped before counting, so ["a", " "] is a single target with no
            // shard spec.
            val targets = serials.filter { it.isNotBlank() }
            val mode = if (striped) ShardMode.STRIPED else ShardMode.CONTIGUOUS
            return when {
                targets.size == 1 -> RunDeviceTargets(targets.single(), emptyList(), shardMode = null)
                // With any serials given, the shard count is the number of targets and [count] is
                // ignored.
                targets.isNotEmpty() -> RunDeviceTargets(null, targets, shardMode = ShardSpec(mode, targets.size))
                else -> RunDeviceTargets(null, emptyList(), shardMode = ShardSpec(mode, count))
            }
        }
    }
}
