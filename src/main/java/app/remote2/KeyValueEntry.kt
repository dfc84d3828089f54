/*
 * Mutable key-value pair with a selection flag; all fields start empty or false.
 */
package app.remote2

import app.keepalive.base.BaseEntity

class KeyValueEntry : BaseEntity() {
    var key: String = ""
    var select: Boolean = false
    var value: String = ""
}
