/*
 * Checks ModernHook's callback contract through host.call, which routes a call to a hooked method
 * through its callbacks. Target counts how many times a real method body runs. The host field
 * loads modules for STORE when each test instance is built, which happens before hookMethod is
 * called. attachRefusesApiBelow102 shows that this loading throws IllegalStateException when the
 * host's api is 101.
 */
package net.renvezo.sleepstore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.framework.FrameworkHost

class ModernHookTest {
    class Target {
        var calls = 0
        /**
         * A single instance, so assertSame can prove the caller receives the original throwable
         * and not a wrapper.
         */
        val failure = IllegalStateException("original")

        fun echo(value: String): String {
            calls++
            return value
        }

        fun fail(): String {
            calls++
            throw failure
        }
    }

    private val host = FrameworkHost(javaClass.classLoader!!).apply { loadModules(STORE) }
    private val target = Target()

    @Test
    fun callbacksSkipTheOriginalChangeItsArgsAndSeeItsException() {
        val echo = Target::class.java.getMethod("echo", String::class.java)
        ModernHook.hookMethod(echo, object : ModernHook.Callback() {
            override fun beforeHookedMethod(param: ModernHook.Param) {
                // Setting result in the before callback skips the original method; otherwise the
                // argument is rewritten and the original returns the new value.
                if (param.args[0] == "skip") param.result = "set" else param.args[0] = "changed"
            }
        })
        // "skip" returns "set" and the body never runs (calls stays 0), while "value" becomes
        // "changed" and runs the body once.
        assertEquals("set", host.call(echo, target, "skip"))
        assertEquals(0, target.calls)
        assertEquals("changed", host.call(echo, target, "value"))
        assertEquals(1, target.calls)

        var seen = false
        val fail = Target::class.java.getMethod("fail")
        ModernHook.hookMethod(fail, object : ModernHook.Callback() {
            override fun afterHookedMethod(param: ModernHook.Param) {
                seen = param.hasThrowable()
            }
        })
        // The original's exception still reaches the caller as the same instance after
        // afterHookedMethod has run.
        assertSame(target.failure, assertThrows(IllegalStateException::class.java) { host.call(fail, target) })
        assertTrue(seen)
        // 2 counts one call to echo and one call to fail.
        assertEquals("the original ran once", 2, target.calls)
    }

    @Test
    fun attachRefusesApiBelow102() {
        assertThrows(IllegalStateException::class.java) { FrameworkHost(javaClass.classLoader!!, api = 101).loadModules(STORE) }
    }
}
