package cz.cyranix

import kotlinx.coroutines.CompletableDeferred

/**
 * Waits for the colors to be completed.
 */
internal suspend fun awaitColors(cj: CompletableDeferred<List<Int?>>): List<Int?> = cj.await()
