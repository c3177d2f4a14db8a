// Stand-in for the Google Play services Task type (play-services-tasks is not served): a result that
// completes once, on a worker thread, and then calls its listeners. Only the members the app calls.
package com.google.android.gms.tasks

import java.util.concurrent.Executors

class Task<T> private constructor() {
    private var done = false
    private var value: T? = null
    private var error: Exception? = null
    private val onSuccess = mutableListOf<(T) -> Unit>()
    private val onFailure = mutableListOf<(Exception) -> Unit>()

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(l: (T) -> Unit): Task<T> {
        val now = synchronized(this) { if (!done) onSuccess += l; done }
        if (now && error == null) l(value as T)
        return this
    }

    fun addOnFailureListener(l: (Exception) -> Unit): Task<T> {
        val now = synchronized(this) { if (!done) onFailure += l; done }
        if (now) error?.let(l)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    private fun complete(v: T?, e: Exception?) {
        synchronized(this) { value = v; error = e; done = true }
        if (e == null) onSuccess.forEach { it(v as T) } else onFailure.forEach { it(e) }
    }

    companion object {
        private val worker = Executors.newCachedThreadPool { r -> Thread(r, "task").apply { isDaemon = true } }

        /** A task that runs [work] on a worker thread. */
        fun <T> run(work: () -> T): Task<T> = Task<T>().also { t ->
            worker.execute {
                try { t.complete(work(), null) } catch (e: Exception) { t.complete(null, e) }
            }
        }
    }
}
