/*
 * Declares a repository type with no members beyond those Repository provides.
 */
package app.remote

import app.keepalive.base.Repository

class AppRepository : Repository {

}
