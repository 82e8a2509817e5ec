/*
 * Sealed update status type whose Idle state is a single shared object.
 */
package net.allavan.update.core

/** 更新状态；[UpdateGateway.status] 的取值。 */
sealed class UpdateStatus {
    object Idle : UpdateStatus()
}
