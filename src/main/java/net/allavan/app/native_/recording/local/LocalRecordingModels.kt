/*
 * Decides whether a recording entry falls in the current tenant and vault scope, treating a
 * missing value on either side as no conflict.
 */
package net.allavan.app.native_.recording.local

/**
 * 将条目自身的 tenant/vault 与当前 tenant/vault 逐项比对：两侧都有值（trim 后非空）且不同则不属于当前范围；
 * 任一侧缺失时该项不视为不匹配。
 */
fun LocalRecordingItem.belongsToScope(currentTenantId: String?, currentVaultId: String?): Boolean {
    // Trims the value and maps empty results to null, so " t1 " matches "t1" and a blank value
    // counts as absent.
    fun norm(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
    val tid = norm(currentTenantId)
    val eTenant = norm(tenantId)
    if (tid != null && eTenant != null && tid != eTenant) return false
    val vid = norm(currentVaultId)
    val eVault = norm(vaultId)
    // For example, with current vault null, or with the entry's vault blank, this check passes
    // whatever the other side holds.
    if (vid != null && eVault != null && vid != eVault) return false
    return true
}
