package ge.devtool.app.storage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A scope whose children fail on their own: one failed child doesn't cancel the others. */
fun supervisedScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
