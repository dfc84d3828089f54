/*
 * A common supertype that makes each response model Java-Serializable.
 */
package app.keepalive.base

import java.io.Serializable

open class BaseEntity : Serializable
