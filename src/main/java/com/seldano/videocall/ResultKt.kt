@file:JvmName("ResultKt")

package com.seldano.videocall

/**
 * If the computation is [Result.failure], returns a [Result.Failure] with the same exception.
 * Otherwise, returns the result of applying the given [mapFunction]
 * to the success [Result.Success.value].
 */
inline fun <Value, NewValue, Exception : java.lang.Exception> Result<Value, Exception>.flatMap(
    mapFunction: (Value) -> Result<NewValue, Exception>
): Result<NewValue, Exception> = when (this) {
    is Result.Success<Value> -> mapFunction(value)
    is Result.Failure<Exception> -> Result.Failure(exception)
}
