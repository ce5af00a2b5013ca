// Replacement of the service's backend: command-line start (port from args[0], default 8080).
package com.welnovo.backend

fun main(args: Array<String>) {
    val backend = Backend().start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println(backend.baseUrl)
    Thread.currentThread().join()
}
