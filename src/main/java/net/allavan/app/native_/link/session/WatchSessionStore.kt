package net.allavan.app.native_.link.session

/**
 * Store for the watch's session state. Read once when [WatchSessionMachine] is created, which then
 * writes every transition back.
 */
interface WatchSessionStore {
    /** The last persisted state, or null if none has ever been written. */
    fun read(): WatchSessionState?

    /** Persist the current state. */
    fun write(state: WatchSessionState)
}
