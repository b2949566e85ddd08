package ge.devtool.app.storage

import java.io.File

/** Where the tool keeps its files. */
object AppPaths {
    /** The folder of the tool's helper files: the `devtool.helperDir` setting, else `~/.devtool/helpers`. */
    fun helperDir(): File =
        File(System.getProperty("devtool.helperDir") ?: "${System.getProperty("user.home")}/.devtool/helpers")
}
