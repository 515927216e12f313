/*
 * Runs the blocking run(parameters) on Dispatchers.IO inside a coroutine launched in the caller's
 * scope, then passes the Result to delegate on that scope's dispatcher.
 */
package com.seldano.videocall.domain

import com.seldano.videocall.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class UseCase<SuccessValue, Parameters> {

    fun execute(
        scope: CoroutineScope,
        parameters: Parameters,
        delegate: (Result<SuccessValue, *>) -> Unit
    ): Job {
        return scope.launch {
            // If the returned Job is cancelled, withContext throws on return and delegate is
            // skipped, but run itself is not interrupted.
            val result = withContext(Dispatchers.IO) {
                run(parameters)
            }
            delegate(result)
        }
    }

    abstract fun run(params: Parameters): Result<SuccessValue, *>
}
