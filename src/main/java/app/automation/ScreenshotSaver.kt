/*
 * Copies a run's kept screen image over a reference picture after checking both ends. The source
 * must be a file under projectDir, and the target must be a .png under some project's screenshots
 * folder. saveError runs the same check and returns its message, while saveScreenshot turns a
 * failed check or write into an IOException that names the run.
 */
package app.automation

import ge.devtool.app.storage.AtomicFiles
import java.io.File
import java.io.IOException

/**
 * Writes a run copy to a project's screenshots folder.
 */
object ScreenshotSaver {

    /**
     * Same check as [saveScreenshot]; returns why it would refuse, or null.
     */
    fun saveError(run: ArtifactRef, projectDir: File): String? =
        checkSaveTarget(run, projectDir).exceptionOrNull()?.message

    /**
     * The target is validated before the source is read, so a refused save writes nothing.
     */
    fun saveScreenshot(run: ArtifactRef, projectDir: File) {
        val plan = checkSaveTarget(run, projectDir).getOrElse {
            throw IOException("Can't accept \"${run.name}\": ${it.message}")
        }
        try {
            AtomicFiles.write(plan.target.absoluteFile, plan.source.readBytes())
        } catch (e: IOException) {
            // When the exception has no message, its class name is used instead, and the original
            // stays attached as the cause.
            throw IOException("Can't accept \"${run.name}\": ${e.message ?: e::class.simpleName}", e)
        }
    }

    private class SavePlan(val source: File, val target: File)

    /**
     * runCatching turns each error/check failure into a Result whose message is the text given
     * here.
     */
    private fun checkSaveTarget(run: ArtifactRef, projectDir: File): Result<SavePlan> = runCatching {
        val source = run.actual ?: error("the run kept no copy of the screen")
        val target = run.expectedReference ?: error("the run didn't say where the picture is saved")
        /**
         * Canonical paths resolve symlinks and "..", and File.startsWith compares whole path
         * components.
         */
        check(source.isFile && source.canonicalFile.startsWith(projectDir.canonicalFile)) {
            "the run's copy of the screen is gone"
        }
        check(target.name.endsWith(".png")) { "the saved picture isn't a .png" }
        check(target.findProjectDir() != null) {
            "the saved picture isn't in a project's screenshots folder"
        }
        SavePlan(source, target)
    }

    /**
     * Finds the project directory whose screenshots folder holds this path.
     */
    private fun File.findProjectDir(): File? {
        val start = absoluteFile.normalize()
        // Walks upward to the nearest ancestor named screenshots whose parent is a project
        // directory.
        val shots = generateSequence(start.parentFile) { it.parentFile }
            .firstOrNull { it.name == "screenshots" && ProjectDetector.isProjectDir(it.parentFile ?: return@firstOrNull false) }
            ?: return null
        val dir = shots.parentFile ?: return null
        // The target may not exist yet, so its nearest existing ancestor is canonicalized to
        // confirm it still lies under that project after symlinks.
        val existing = generateSequence(start) { it.parentFile }.first { it.exists() }
        return dir.takeIf { existing.canonicalFile.startsWith(it.canonicalFile) }
    }
}
