/*
 * Holds process-wide values that any thread can read, and each field is volatile on its own.
 * Because the setters are private, only the methods below change them. configure,
 * configureEnvironment and clearVaultId each touch their own fields, and resetForTest restores all
 * four defaults.
 */
package net.allavan.app.native_.runtime

/**
 * 进程级共享配置（volatile 可见性）。
 *
 * `vaultId` 通过 `configure` 写入，通过 `clearVaultId` 清除。
 *
 * 环境快照：`appLocale` / `systemTimezoneId`，以及 `appLocaleIsUserSelected`
 * （`appLocale` 是否为用户显式选择）。
 */
object NativeRuntimeConfig {
    @Volatile
    var vaultId: String? = null
        /**
         * Writes go only through configure, clearVaultId and resetForTest.
         */
        private set

    @Volatile
    var appLocale: String? = null
        private set

    @Volatile
    var appLocaleIsUserSelected: Boolean = false
        private set

    @Volatile
    var systemTimezoneId: String? = null
        private set

    fun configure(vaultId: String) {
        this.vaultId = vaultId
    }

    /**
     * Omitting isUserSelected marks the locale as not user-chosen, and passing null clears the
     * locale or timezone.
     */
    fun configureEnvironment(
        appLocale: String?,
        systemTimezoneId: String?,
        isUserSelected: Boolean = false,
    ) {
        this.appLocale = appLocale
        this.appLocaleIsUserSelected = isUserSelected
        this.systemTimezoneId = systemTimezoneId
    }

    /**
     * 显式清除 vaultId。
     */
    fun clearVaultId() {
        // Only vaultId is cleared; the locale and timezone snapshot keep their values.
        vaultId = null
    }

    /**
     * 供测试重置所有静态字段，避免跨测试污染。
     */
    fun resetForTest() {
        vaultId = null
        appLocale = null
        appLocaleIsUserSelected = false
        systemTimezoneId = null
    }
}
