/*
 * Exposes one fixed application version string through a singleton object.
 */
package com.valrifen.checkers.app.version

object AppVersion {
    val full: String = "0.1.0+68aa312"
}
