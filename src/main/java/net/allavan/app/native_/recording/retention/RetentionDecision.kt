package net.allavan.app.native_.recording.retention

/**
 * 本地录音留存决策。该文件有两个独立的决策入口：
 *  - [retentionDecision]：按 `(active, verifiedUploaded, grantRevision, policy, hasDurablePurgeIntent)`
 *    决定单个文件走 processing / purge / retain / waitPolicy 分支。
 *  - [RetentionDecision.decide]：兼容入口，当前对任何上传状态都返回 [RetentionDecision.Keep]。
 */
sealed class RetentionDecision {
    /** 兼容入口 [decide] 的结果：保留文件。 */
    object Keep : RetentionDecision()

    /** 活动中或尚未验证上传的记录，GC 不碰。 */
    object PROCESSING : RetentionDecision()

    /**
     * 已验证上传，且已有 purge intent，或当前策略允许本地删除。
     */
    object PURGE : RetentionDecision()

    /**
     * 已验证上传，策略 effectiveLocal 且 grantRevision > policy.purgeThrough，本地保留。
     */
    object RETAIN : RetentionDecision()

    /**
     * 已验证上传，但策略未到（policy == null 或 revision < grantRevision），等待策略，不删除。
     */
    object WAIT_POLICY : RetentionDecision()

    internal companion object {
        /** 兼容入口：当前对任何上传状态都返回 [Keep]。 */
        fun decide(
            state: UploadState?,
            ageMs: Long,
            freeBytes: Long,
        ): RetentionDecision {
            // Every UploadState value and null is listed, so the when covers all inputs.
            when (state) {
                UploadState.Pending,
                UploadState.Uploading,
                UploadState.FailedRecoverable,
                -> return Keep
                UploadState.Completed -> return Keep
                UploadState.FailedPermanent -> return Keep
                null -> return Keep
            }
        }
    }
}

/**
 * per-file 决策分发器，纯函数。
 *
 * - [active]：记录仍在活动中时为 true，直接返回 [RetentionDecision.PROCESSING]。
 * - [verifiedUploaded]：远端已验证上传；为 false 时同样返回 [RetentionDecision.PROCESSING]。
 * - [grantRevision]：该文件对应的策略 revision 要求。
 * - [policy]：当前 scope 的缓存策略，可为 null。
 * - [hasDurablePurgeIntent]：已落盘的 purge intent 存在时直接返回 [RetentionDecision.PURGE]。
 */
internal fun retentionDecision(
    active: Boolean,
    verifiedUploaded: Boolean,
    grantRevision: Long,
    policy: RetentionPolicySnapshot?,
    hasDurablePurgeIntent: Boolean,
): RetentionDecision {
    // This check runs before the purge intent, so a recorded intent never purges an active or
    // unverified file.
    if (active || !verifiedUploaded) return RetentionDecision.PROCESSING

    // A durable intent wins over the policy, so a purge recorded earlier replays even with no
    // policy or a newer one.
    if (hasDurablePurgeIntent) return RetentionDecision.PURGE

    if (policy == null) return RetentionDecision.WAIT_POLICY
    // Example with grantRevision 5: policy revision 4 gives WAIT_POLICY. Revision 5,
    // effectiveLocal and purgeThrough 4 give RETAIN. purgeThrough 5, or effectiveLocal false,
    // gives PURGE.
    return if (policy.revision < grantRevision) RetentionDecision.WAIT_POLICY
    else if (policy.effectiveLocal && grantRevision > policy.purgeThrough) {
        RetentionDecision.RETAIN
    } else RetentionDecision.PURGE
}
