package net.allavan.app.native_.upload

/**
 * 업로드 큐 등록 입력.
 *
 * @param audioFilePath               녹음 오디오 파일 경로.
 * @param startedAtIso                ISO8601 UTC 녹음 시작 시각.
 * @param format                      오디오 포맷.
 * @param source                      source 레이블.
 * @param captureMetadataJson         capture_metadata 직렬화 문자열.
 * @param tenantId                    tenant_id.
 * @param vaultId                     vault_id.
 * @param recordingStartedAtMs        세그먼트 녹음 시작 epoch ms.
 * @param captureTimezone             녹음 디바이스 IANA 타임존 (예: "Asia/Seoul"). nullable.
 * @param sessionStartedAt            라이브 세션 시작 시각. nullable.
 * @param liveSessionId               라이브 세션 식별자. nullable.
 * @param segmentIndex                세그먼트 순서. nullable.
 * @param sourceDeviceId              녹음 기기 식별자. nullable.
 */
data class EnqueueRequest(
    // 녹음 오디오 파일 경로.
    val audioFilePath: String,
    // ISO8601 UTC 녹음 시작 시각.
    val startedAtIso: String,
    // 오디오 포맷.
    val format: String,
    // source 레이블.
    val source: String,
    // capture_metadata 직렬화 문자열.
    val captureMetadataJson: String,
    // tenant_id.
    val tenantId: String,
    // vault_id.
    val vaultId: String,
    // 세그먼트 녹음 시작 epoch ms.
    val recordingStartedAtMs: Long,
    // 녹음 기기 IANA 타임존 (예: "Asia/Seoul"). nullable.
    val captureTimezone: String?,
    // 라이브 세션 시작 시각. nullable.
    val sessionStartedAt: String? = null,
    // 라이브 세션 식별자. nullable.
    val liveSessionId: String? = null,
    // 세그먼트 순서. nullable.
    val segmentIndex: Int? = null,
    // 녹음 기기 식별자. nullable.
    val sourceDeviceId: String? = null,
)
