package net.allavan.app.native_.upload

/**
 * 上传队列 identity 判定的纯函数。
 */
object UploadIdentityGuard {

    /**
     * 当前 [currentTenantId] + [currentVaultId] 与队列 entry 是否仍属同一上传身份。
     *
     * 任一当前字段为空（`isNullOrEmpty`）直接返回 `false`。
     */
    fun matches(
        entryTenantId: String,
        entryVaultId: String,
        currentTenantId: String?,
        currentVaultId: String?,
    ): Boolean {
        // short-circuit empty fields
        if (currentTenantId.isNullOrEmpty() || currentVaultId.isNullOrEmpty()) return false
        // Comparison is exact, so an entry with empty stored ids can never match.
        return currentTenantId == entryTenantId && currentVaultId == entryVaultId
    }
}
