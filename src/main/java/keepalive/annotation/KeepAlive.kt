/*
 * A marker with no members that only classes can carry.
 */
package keepalive.annotation

@Target(AnnotationTarget.CLASS)
annotation class KeepAlive
