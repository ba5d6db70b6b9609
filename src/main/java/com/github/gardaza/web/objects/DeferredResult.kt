/*
 * Holds one value, set once, and hands it either to a handler registered earlier or to a thread
 * blocked in waitAndGet. setResult and setErrorResult take the same path: they store the value
 * under the object's lock, complete the internal future, then take and call any waiting handler.
 * waitAndGet blocks on that future for up to timeoutValue milliseconds and then runs the
 * completion callback. On timeout, interruption or a failed future, it marks the object expired
 * and returns timeoutResult instead. Callbacks are read only when waitAndGet runs, so they must be
 * registered before it is called.
 */
package com.github.gardaza.web.objects

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Consumer

/**
 * timeoutValue is in milliseconds; timeoutResult is what waitAndGet returns when no value arrives.
 */
class DeferredResult<T> @JvmOverloads constructor(
        val timeoutValue: Long = 0,
        private val timeoutResult: Any = RESULT_NONE
) {
    private var timeoutCallback: Runnable? = null
    private var errorCallback: Consumer<Throwable>? = null
    private var completionCallback: Runnable? = null
    private var resultHandler: DeferredResultHandler? = null

    /**
     * Volatile so the checks outside the lock see writes made under it.
     */
    @Volatile
    private var result: Any? = RESULT_NONE

    /**
     * Set only in getOrDefault; once true, later results and handlers are ignored.
     */
    @Volatile
    private var expired: Boolean = false

    /**
     * Completed with the same value as result; it is what wakes a waitAndGet caller.
     */
    private val futureResult = CompletableFuture<Any>()

    fun isSetOrExpired(): Boolean {
        return result != RESULT_NONE || expired
    }

    fun hasResult(): Boolean {
        return result != RESULT_NONE
    }

    fun getResult(): Any? {
        val resultToCheck = this.result
        return if (resultToCheck != RESULT_NONE) resultToCheck else null
    }

    fun onTimeout(callback: Runnable) {
        this.timeoutCallback = callback
    }

    fun onError(callback: Consumer<Throwable>) {
        this.errorCallback = callback
    }

    fun onCompletion(callback: Runnable) {
        this.completionCallback = callback
    }

    fun setResultHandler(resultHandler: DeferredResultHandler) {
        // Cheap check without the lock, repeated inside it because expiry may race.
        if (expired) return
        var resultToHandle: Any? = null
        synchronized(this) {
            if (expired) return
            resultToHandle = result
            // With no result yet, the handler waits for setResultInternal; otherwise it is called
            // now, outside the lock, and its exceptions are printed.
            if (resultToHandle == RESULT_NONE) {
                this.resultHandler = resultHandler
                return
            }
        }
        try {
            resultHandler.handleResult(resultToHandle)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    fun setResult(result: T): Boolean {
        return setResultInternal(result)
    }

    private fun setResultInternal(result: Any?): Boolean {
        // Same double check as setResultHandler: the first returns fast, the second decides under
        // the lock.
        if (isSetOrExpired()) {
            return false
        }
        var resultHandlerToUse: DeferredResultHandler? = null
        synchronized(this) {
            if (isSetOrExpired()) {
                return false
            }
            this.result = result
            futureResult.complete(result)
            resultHandlerToUse = resultHandler
            if (resultHandlerToUse == null) {
                return true
            } else {
                // Cleared so the handler runs once; it is then called after the lock is released.
                resultHandler = null
            }
        }
        // Unlike in setResultHandler, an exception from the handler here reaches the caller of
        // setResult.
        resultHandlerToUse?.handleResult(result)
        return true
    }

    fun waitAndGet(): Any {
        // With the default timeoutValue of 0, get does not wait: an unfinished future times out at
        // once and timeoutResult is returned.
        val value = getOrDefault(futureResult, timeoutResult, timeoutValue, TimeUnit.MILLISECONDS)
        completionCallback?.run()
        return value
    }

    /**
     * Stored through the same path as setResult, so an error value is indistinguishable from a
     * normal one.
     */
    fun setErrorResult(result: Any): Boolean {
        return setResultInternal(result)
    }

    private fun <T> getOrDefault(future: CompletableFuture<T>, defaultValue: T, timeout: Long, unit: TimeUnit): T {
        return try {
            future[timeout, unit]
        } catch (e: Exception) {
            // A timeout runs the timeout callback, an interruption or a failed future the error
            // callback; either way this result expires and the default comes back.
            if (e is InterruptedException || e is ExecutionException || e is TimeoutException) {
                expired = true
                if (e is TimeoutException) {
                    timeoutCallback?.run()
                } else {
                    errorCallback?.accept(e)
                }
                defaultValue
            } else {
                // Any other exception propagates and leaves expired false.
                throw e
            }
        }
    }

    interface DeferredResultHandler {
        fun handleResult(result: Any?)
    }

    companion object {
        // Sentinel marking that no result has been set yet.
        private val RESULT_NONE = Object()
    }
}
