/*
 * A marker interface with no members, for repository classes.
 */
package app.keepalive.base

interface Repository
