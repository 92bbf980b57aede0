/*
 * Holds whether JavaScript is enabled, with a Java-callable default that enables it.
 */
package com.moengage.core.config

public class JavaScriptConfig(public val isJavaScriptEnabled: Boolean) {
    /**
     * Unlike the other config strings here, this one starts with a class label.
     */
    override fun toString(): kotlin.String {
        return "JavascriptConfig(isJavascriptEnabled=$isJavaScriptEnabled)"
    }

    public companion object {
        @JvmStatic
        public fun defaultConfig(): JavaScriptConfig {
            return JavaScriptConfig(isJavaScriptEnabled = true)
        }
    }
}
