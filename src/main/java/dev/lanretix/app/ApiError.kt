/*
 * Defines a plain exception type that carries only a message, with no cause or extra fields.
 */
package dev.lanretix.app

class ApiError(message: String) : Exception(message)
