package net.allavan.app.native_.upload

import android.os.Build
import org.json.JSONObject

/**
 * `capture_metadata` 직렬화 팩토리.
 *
 * 키는 `snake_case` 유지.
 */
internal object CaptureMetadataFactory {

    /**
     * `capture_metadata` 직렬화 — JSON 문자열 반환.
     *
     * @param captureMode         캡처 모드
     * @param deviceModel         기본값 `Build.MODEL`
     * @param deviceOsVersion     기본값 `Build.VERSION.RELEASE`
     * @param appVersion          앱 버전
     * @param codec               기본값 `aac`
     * @param container           기본값 `adts`
     * @param sampleRate          샘플레이트(Hz)
     * @param channels            채널 수
     * @param bitrate             비트레이트(bps)
     * @param elapsedMs           클라이언트 기록 시간ms. 0보다 클 때만 추가.
     * @param splitReason         자동 분할 사유. 값 있을 때만 추가.
     * @param silenceMsBeforeCut  컷 직전 무음 길이ms. 값 있을 때만 추가.
     */
    fun build(
        captureMode: String,
        deviceModel: String = Build.MODEL,
        deviceOsVersion: String = Build.VERSION.RELEASE,
        appVersion: String,
        codec: String = "aac",
        container: String = "adts",
        sampleRate: Int,
        channels: Int,
        bitrate: Int,
        elapsedMs: Long? = null,
        splitReason: String? = null,
        silenceMsBeforeCut: Long? = null,
    ): String {
        // Sample rate, channel count and bitrate are written exactly as given, with no range
        // checks.
        val audioJson = JSONObject().apply {
            put("codec", codec)
            put("container", container)
            put("sample_rate", sampleRate)
            put("channels", channels)
            put("bitrate", bitrate)
        }
        val deviceInfoJson = JSONObject().apply {
            put("model", deviceModel)
            put("os_version", deviceOsVersion)
            put("app_version", appVersion)
        }
        // The result nests two objects, so its shape is {"capture_mode", "device_info": {...},
        // "audio": {...}} plus any optional keys.
        return JSONObject().apply {
            put("capture_mode", captureMode)
            put("device_info", deviceInfoJson)
            put("audio", audioJson)
            // 조건부 키 (값 있을 때만 추가)
            if (elapsedMs != null && elapsedMs > 0L) put("elapsed_ms", elapsedMs)
            // Only null is left out, so an empty string is still written as "split_reason".
            if (splitReason != null) put("split_reason", splitReason)
            // A value of 0 is still written here, unlike elapsedMs, where 0 or less drops the key.
            if (silenceMsBeforeCut != null) put("silence_ms_before_cut", silenceMsBeforeCut)
        }.toString()
    }
}
