/*
 * Contract for destinations that receive each dispatched log event.
 */
package net.allavan.app.native_.logging

import java.io.IOException

interface LogSink { @Throws(IOException::class) fun write(event: LogEvent) }
