package app.automation

import ge.devtool.app.storage.AppLogger
import java.io.File
import java.nio.file.Files

/**
 * Keeps only the most recent N numeric run folders in a scope directory
 * (`<logs>/<scope>/<unix-ts>/…`). The oldest folders beyond the limit are
 * deleted.
 */
object RunFolderPruner {

    /** Default number of run folders kept per scope; older ones are deleted. */
    private const val MAX_RUNS_PER_SCOPE = 10

    /**
     * Under `<logsRoot>/<scope>`, keep only the most recent [keep] top-level
     * run folders. A missing scope dir is skipped silently; a folder that
     * can't be deleted is logged and the rest are still processed.
     *
     * Only top-level numeric folders count — other shapes (configs/, a
     * non-numeric stray) are ignored to avoid clobbering user data.
     */
    fun pruneOldFolders(logsRoot: File, scope: String, keep: Int = MAX_RUNS_PER_SCOPE) {
        // Reject scopes that would escape the logs root: refuse `..` / `/` / absolute paths.
        if (!scope.matches(SAFE_SCOPE_PATTERN)) return
        val scopeDir = logsRoot.resolve(scope) // safe — scope is regex-validated above
        // listFiles returns null when the scope dir is missing or isn't a directory, so the run is
        // skipped silently.
        val candidates = scopeDir.listFiles { f -> isRunFolderCandidate(f) } ?: return
        // Sorted newest first, so drop(keep) leaves only the oldest to delete. With 12 folders and
        // keep 10, the 2 oldest go. A keep of 0 deletes every run folder, and a negative keep
        // makes drop throw.
        candidates
            .sortedWith(NumericNameComparator())
            .drop(keep)
            .forEach { old ->
                if (!old.deleteRecursively()) {
                    AppLogger.w("RunFolders", "Couldn't delete $old")
                }
            }
    }

    /** Real numeric directory (not a symlink). */
    private fun isRunFolderCandidate(f: File): Boolean =
        f.isDirectory && !Files.isSymbolicLink(f.toPath()) && f.name.matches(NUMERIC_PATTERN)

    /** Allowed scope names: no path separators, no leading dot. */
    private val SAFE_SCOPE_PATTERN = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*")

    /** All-digit folder names, as produced for timestamped runs. */
    private val NUMERIC_PATTERN = Regex("\\d+")

    /** Highest numeric timestamp first — that's the newest run. */
    private class NumericNameComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int {
            // Names are all digits, but one too long for a Long parses to null and counts as 0. It
            // then sorts as the oldest and is pruned first.
            val ai = a.name.toLongOrNull() ?: 0L
            val bi = b.name.toLongOrNull() ?: 0L
            // The arguments are swapped to sort in descending order.
            return compareValues(bi, ai)
        }
    }
}
