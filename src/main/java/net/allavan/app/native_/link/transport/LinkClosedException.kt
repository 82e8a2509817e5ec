/*
 * Declared as thrown by LinkTransport send and receive, with the default message "link closed".
 */
package net.allavan.app.native_.link.transport

class LinkClosedException(message: String = "link closed") : Exception(message)
