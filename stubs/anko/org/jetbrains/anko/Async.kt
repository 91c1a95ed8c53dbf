// Stand-in for Anko's doAsync (org.jetbrains.anko), which no registry here serves: it runs the
// block on a background thread, one block after another.
package org.jetbrains.anko

import java.util.concurrent.Executors
import java.util.concurrent.Future

private val backgroundThread = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = backgroundThread.submit<Unit> { task() }
