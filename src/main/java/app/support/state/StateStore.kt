/*
 * An empty class with no members or behaviour.
 */
package app.support.state

class StateStore
