/*
 * Error that carries the HTTP status code together with a displayable message.
 */
package vip.newtools.app.data

open class ApiException(val code: Int, message: String) : Exception(message)
