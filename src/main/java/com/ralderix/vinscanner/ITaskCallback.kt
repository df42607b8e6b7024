/*
 * A single-method callback, so a Kotlin lambda can be passed wherever one is expected.
 */
package com.ralderix.vinscanner

fun interface ITaskCallback<T> {
    fun onReady(value: T)
}
