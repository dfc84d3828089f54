/*
 * A response envelope of code, message and payload; ApiClient treats any code other than 200 as an
 * error.
 */
package app.keepalive.network

class ResponseData<T>(val code: Int, val msg: String?, val data: T?)
