/*
 * Being private, the tag is visible only within this file.
 */
package app.lifecycle

private const val APP_TAG: String = "core.app"
