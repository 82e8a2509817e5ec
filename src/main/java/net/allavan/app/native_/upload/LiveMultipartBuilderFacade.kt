package net.allavan.app.native_.upload

import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import okhttp3.RequestBody

/**
 * 운영 [MultipartBuilderFacade] 구현.
 *
 * [MultipartFormDataBuilder]를 내부에서 호출하며, [UploadQueueEntry] 필드를 전달한다.
 *
 * **recordingStartedAt → ISO8601 변환**: `UploadQueueEntry.recordingStartedAt`는 epoch ms Long.
 * `recorded_at` 필드는 ISO8601 UTC 문자열로 전달하므로 여기서 변환한다.
 */
class LiveMultipartBuilderFacade : MultipartBuilderFacade {

    override fun build(entry: UploadQueueEntry): RequestBody {
        // entry.recordingStartedAt: epoch ms Long → ISO8601 UTC 문자열 변환
        val recordedAt = epochMsToIso8601(entry.recordingStartedAt)

        // The file is not opened or checked here. fileName is the last segment of the path.
        val filePart = File(entry.filePath)

        return MultipartFormDataBuilder.build(
            MultipartUploadFields(
                fileData = filePart,
                fileName = filePart.name,
                recordedAt = recordedAt,
                format = "aac",
                source = entry.source,
                captureTimezone = entry.captureTimezone,
                captureMetadata = entry.metadataJson,
            )
        )
    }

    /**
     * epoch ms → ISO8601 UTC 문자열 변환.
     *
     * `DateTimeFormatter.ISO_INSTANT`는 'Z' 접미사를 붙인다.
     */
    private fun epochMsToIso8601(epochMs: Long): String {
        // ISO_INSTANT prints fractional seconds only when they are nonzero. For example, 0 gives
        // "1970-01-01T00:00:00Z" and 1500 gives "1970-01-01T00:00:01.500Z".
        return DateTimeFormatter.ISO_INSTANT.format(
            Instant.ofEpochMilli(epochMs)
        )
    }
}
