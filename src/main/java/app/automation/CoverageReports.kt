package app.automation

import ge.devtool.app.storage.AtomicFiles
import java.io.File

/** Coverage report reads, path rewrites, and validation. */
object CoverageReports {
  /** Reads a coverage report from the run directory, returning null when missing. */
  fun readCoverageReport(runDir: File): CoverageReport? {
    // Without a top-level coverage.json, every coverage.json up to two levels deep is read
    // (in relative-path order) and their files are merged into one report.
    val direct = runDir.resolve("coverage.json")
    // A top-level report wins; nested reports are then neither read nor merged.
    if (direct.isFile) return CoverageParser.parse(direct.readText())
    // runDir is depth 0, so this finds coverage.json files in direct subdirectories. Sorting makes
    // the merge order independent of filesystem listing order.
    val nested = runDir.walkTopDown()
      .maxDepth(2)
      .filter(::isCoverageFile)
      .sortedWith { a, b -> a.relativeTo(runDir).path.compareTo(b.relativeTo(runDir).path) }
      .toList()
      .takeIf { it.isNotEmpty() }
      ?: return null
    // Files from all nested reports are concatenated; duplicate paths are kept, not merged.
    return CoverageReport(files = nested.flatMap { loadReportEntries(runDir, it) })
  }

  /**
   * Sets [sourceRoot] and [repoRoot] on every file of the run directory's top-level coverage.json
   * and writes it back. Does nothing when that file is missing.
   */
  fun rewriteReportPaths(runDir: File, sourceRoot: String, repoRoot: String) {
    val direct = runDir.resolve("coverage.json")
    if (!direct.isFile) return

    // Only files are rewritten; the rest of the report is copied as parsed.
    val report = CoverageParser.parse(direct.readText())
    AtomicFiles.writeText(
      direct,
      CoverageParser.format(
        report.copy(
          files = report.files.map {
            // Overwrites both roots on every file, whatever they held before.
            it.copy(sourceRoot = sourceRoot, repoRoot = repoRoot)
          },
        ),
      ),
    )
  }

  /**
   * Returns [path] when it resolves (canonically) inside [root], or null when it escapes it.
   */
  private fun resolveInside(root: File, path: String): String? {
    val canonicalRoot = root.canonicalFile
    // Canonical resolution applies "..": with prefix "a", "../../x" resolves outside root and
    // gives null.
    val resolved = File(canonicalRoot, path).canonicalFile
    if (!resolved.toPath().startsWith(canonicalRoot.toPath())) return null

    // The caller gets the unresolved relative path, not the canonical one.
    return path
  }

  /**
   * Loads one nested report. File paths and relative entry paths are prefixed with the report's
   * directory relative to [root]; a prefixed entry path that escapes [root] becomes null.
   * Absolute and missing entry paths are left unchanged.
   */
  private fun loadReportEntries(root: File, reportFile: File): List<CoverageFile> {
    // Uses '/' separators on every OS: runDir/shard1/coverage.json gives "shard1".
    val prefix = reportFile.parentFile.relativeTo(root).invariantSeparatorsPath
    return CoverageParser.parse(reportFile.readText()).files.map { file ->
      val coverage = file.coverage.copy(
        entries = file.coverage.entries.map { coverage ->
          val relative = coverage.path?.takeIf { !File(it).isAbsolute }
          // Entries with no path or an absolute path keep their path unchanged.
          if (relative == null) coverage else coverage.copy(path = resolveInside(root, "$prefix/$relative"))
        },
      )
      // File paths are always prefixed, with no absolute-path or escape check.
      file.copy(path = "$prefix/${file.path}", coverage = coverage)
    }
  }

  private fun isCoverageFile(file: File): Boolean = file.isFile && file.name == "coverage.json"
}
