package net.allavan.app.native_.upload

/**
 * 업로드 시도 결과 분류 타입.
 *
 * - [Succeeded]: 성공.
 * - [Retryable]: 재시도 가능한 실패.
 * - [Permanent]: 재시도 없이 실패 처리.
 */
sealed class AttemptOutcome {
    /** 업로드 성공. */
    object Succeeded : AttemptOutcome()

    /** 재시도 가능한 실패. [errorCode], [message]는 실패 사유. */
    data class Retryable(val errorCode: String, val message: String) : AttemptOutcome()

    /** 영구 실패. [errorCode], [message]는 실패 사유. */
    data class Permanent(val errorCode: String, val message: String) : AttemptOutcome()
}
