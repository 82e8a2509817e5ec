// Stands in for KeystoreSecretStore: the AndroidKeyStore it encrypts with does not exist under
// Robolectric. Holds the session and the needs-reauth flag in memory.
package net.allavan.app.native_.auth

class InMemorySecretStore(
    var session: AuthSession? = null,
    var writable: Boolean = true,
) : SecretStore {
    var needsReauth = false

    override fun read(): AuthSession? = session

    override fun write(session: AuthSession): Boolean {
        if (writable) this.session = session
        return writable
    }

    override fun clear() {
        session = null
    }

    override fun writeNeedsReauth(value: Boolean) {
        needsReauth = value
    }

    override fun readNeedsReauth(): Boolean = needsReauth
}
