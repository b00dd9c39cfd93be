package com.dorrario.example

import com.dorrario.stubs.ReactHost
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the module as an app does and calls the methods named in -Dcalls, separated by ';', each
 * with its arguments split on spaces: `-Dcalls="write draft hello; read draft"`. Arguments are
 * converted to the method's types as the bridge does, and each result or rejection is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = ReactHost()
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            val method = host.module.javaClass.methods.single { it.name == words[0] && it.isAnnotationPresent(ReactMethod::class.java) }
            val args = method.parameterTypes.filter { it != Promise::class.java }.mapIndexed { index, type ->
                val word = words.getOrElse(index + 1) { "" }
                when (type) {
                    Double::class.javaPrimitiveType -> word.toDouble()
                    Boolean::class.javaPrimitiveType -> word.toBoolean()
                    else -> word
                }
            }
            val printed = if (method.parameterTypes.lastOrNull() == Promise::class.java) {
                val call = host.call { method.invoke(host.module, *args.toTypedArray(), it.promise) }
                call.error?.let { "rejected ${it["code"]}: ${it["message"]}" } ?: "resolved ${call.value}"
            } else "returned ${method.invoke(host.module, *args.toTypedArray())}"
            println("$line -> $printed")
        }
    }
}
