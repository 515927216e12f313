package com.seldano.videocall

/**
 * A class representing a computation that has succeeded or failed.
 *
 * The [Success] subclass represents a successful [Value], and the [Failure] subclass represents a
 * failed [Exception].
 */
sealed class Result<out Value, out Exception : java.lang.Exception> {

    /**
     * Uses Nothing as the exception type so a Success fits any Result with the same value type.
     */
    class Success<out Value>(val value: Value) : Result<Value, Nothing>()

    class Failure<out Exception : java.lang.Exception>(val exception: Exception) :
            Result<Nothing, Exception>()

    companion object {
        /**
         * Builds a [Failure] holding a plain [java.lang.Exception].
         */
        fun Failure(): Failure<java.lang.Exception> = Failure(java.lang.Exception())

        /**
         * Always yields a Failure holding the given exception. It never produces a Success.
         */
        fun <Value> of(exception: Exception): Result<Value, Exception> = Failure<java.lang.Exception>(exception)

        /**
         * Wraps the result of a given function [executableFunction] in a [Result] class. An
         * exception thrown by the given function will be captured in the constructed [Result] with
         * a [Failure]. This is similar to the try/catch expression, however, with functional form.
         */
        fun <Value> of(executableFunction: () -> Value?): Result<Value, java.lang.Exception> =
                try {
                    val value = executableFunction()
                    // A null return counts as failure and carries a plain Exception with no
                    // message, so a Success built here never holds null.
                    if (value != null) Success<Value>(value) else Failure()
                } catch (exception: java.lang.Exception) {
                    // Only java.lang.Exception and its subclasses are captured. Other Throwables,
                    // such as Errors, propagate to the caller.
                    Failure(exception)
                }
    }

    /**
     * Returns true if this instance represents a [success] outcome.
     */
    val isSuccess: Boolean
        get() = when (this) {
            is Success -> true
            is Failure -> false
        }

    /**
     * Performs the given [successPathFunction] on this result if computation is [success].
     */
    inline fun success(successPathFunction: (Value) -> Unit): Unit = when (this) {
        is Success -> successPathFunction(value)
        is Failure -> Unit
    }

    /**
     * Performs the given [failurePathFunction] on this result if computation is [failure].
     */
    fun failure(failurePathFunction: (Exception) -> Unit): Unit = when (this) {
        is Success -> Unit
        is Failure -> failurePathFunction(exception)
    }

    /**
     * Returns an outcome of executing either the given [successPathFunction] or
     * the [failurePathFunction] on the value of this outcome, depending on whether the value
     * was successful or represents a failed computation.
     */
    inline fun <Return> fold(
            successPathFunction: (Value) -> Return,
            failurePathFunction: (Exception) -> Return
    ): Return = when (this) {
        is Success<Value> -> successPathFunction(value)
        is Failure<Exception> -> failurePathFunction(exception)
    }

    /**
     * If the computation is [failure], returns a [Failure] with the same exception.
     * Otherwise, returns the result of applying the given [mapFunction] to the [Success] [value].
     */
    inline fun <NewValue> map(
            mapFunction: (Value) -> NewValue
    ): Result<NewValue, Exception> = when (this) {
        is Success<Value> -> Success(mapFunction(value))
        is Failure<Exception> -> Failure(exception)
    }
}
