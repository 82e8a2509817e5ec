/*
 * Keeps a queue of upload entries in memory, keyed by uploadId, and mirrors it to one JSON file by
 * rewriting the whole file after every change. Call load first: the map starts empty, and persist
 * writes exactly what the map holds, so writing before load would replace the entries on disk.
 * insert, update and remove restore the map and rethrow if the write fails, so memory and disk
 * stay in step. pruneExpiredEntries removes entries by state and age and then writes once.
 * UploadQueueEntry encodes and decodes each entry.
 */
package net.allavan.app.native_.upload

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * JSONArray 持久化上传队列。
 *
 * schemaVersion 1：顶层 `{"schemaVersion":1,"entries":[...]}`；原子写入（.tmp + rename）；
 * 每次变更立即持久化。
 *
 * 非 thread-safe。
 *
 * [clock] 可注入；默认使用 System.currentTimeMillis()。
 */
class UploadQueue(
    private val file: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        private const val TAG = "UploadQueue"
        private const val SCHEMA_VERSION = 1

        /** 已完成条目冗余 TTL（ms），604_800_000 L（= 7 × 86_400_000）。 */
        const val COMPLETED_ENTRY_TTL_MS: Long = 604_800_000L
    }

    // Insertion order is the order in the file and in entries(). Replacing an existing uploadId
    // keeps its original position, because LinkedHashMap does not reorder a key that is put again.
    private val map: LinkedHashMap<String, UploadQueueEntry> = LinkedHashMap()

    /**
     * 从磁盘重载内存状态。文件缺失 → 空列表。
     * 文件损坏 → 记录并清空（队列丢失不致命）。
     */
    fun load(): List<UploadQueueEntry> {
        // The map is cleared first so that a repeated load replaces the current contents rather
        // than merging with them.
        map.clear()

        if (!file.exists()) return emptyList()

        val content = try {
            file.readText()
        } catch (e: Exception) {
            Log.e(TAG, "load: 读取文件失败，重置为空队列: ${e.message}")
            // On a read failure, the now-empty map is written back, which replaces the unreadable
            // file with an empty queue.
            persist()
            return emptyList()
        }

        // A blank file gives an empty queue, and the file on disk is left untouched.
        if (content.isBlank()) return emptyList()

        try {
            val root = JSONObject(content)
            val arr = root.getJSONArray("entries")
            val entries = mutableListOf<UploadQueueEntry>()
            for (i in 0 until arr.length()) {
                val entryJson = arr.getJSONObject(i)
                val entry = UploadQueueEntry.fromJson(entryJson)
                // If the file holds the same uploadId twice, the map keeps the later entry while
                // the returned list contains both.
                map[entry.uploadId] = entry
                entries.add(entry)
            }
            return entries
        } catch (e: Exception) {
            // Any parse failure discards every entry, not just the bad one. This includes a
            // missing entries array or an unknown state thrown by UploadQueueEntry.fromJson.
            Log.e(TAG, "load: 队列文件损坏，重置为空队列: ${e.message}")
            map.clear()
            persist()
            return emptyList()
        }
    }

    /**
     * 以 uploadId 为键插入或替换条目。立即持久化。
     */
    fun insert(entry: UploadQueueEntry) {
        // The old entry is kept so that a failed write can put it back instead of dropping the
        // key.
        val previous = map[entry.uploadId]
        map[entry.uploadId] = entry
        try {
            persist()
        } catch (e: Exception) {
            // 以 try-catch 回滚内存状态
            if (previous != null) map[entry.uploadId] = previous else map.remove(entry.uploadId)
            throw e
        }
    }

    /**
     * insert 的别名 — 替换同 uploadId 的条目。
     */
    fun update(entry: UploadQueueEntry) {
        insert(entry)
    }

    /**
     * 按 uploadId 移除条目。立即持久化。
     */
    fun remove(uploadId: String) {
        val removed = map.remove(uploadId)
        // Removing an unknown id changes nothing and writes nothing.
        if (removed != null) {
            try {
                persist()
            } catch (e: Exception) {
                // 以 try-catch 回滚内存状态
                map[uploadId] = removed
                throw e
            }
        }
    }

    /**
     * 返回当前快照（防御性副本）。
     */
    fun entries(): List<UploadQueueEntry> {
        return map.values.toList()
    }

    /**
     * 按 uploadId 查找条目；不存在时返回 null。
     */
    fun byId(uploadId: String): UploadQueueEntry? {
        return map[uploadId]
    }

    /**
     * 冗余 TTL 清理：仅移除同时满足以下条件的条目
     * state == Completed && sidecarUploadedSynced == true && createdAt < clock() - ttlMs。
     * 返回被移除的 uploadId 列表。
     */
    fun pruneExpiredEntries(ttlMs: Long = COMPLETED_ENTRY_TTL_MS): List<String> {
        // Example: a clock of 1_000_000_000_000 with the default TTL gives a cutoff of
        // 999_395_200_000. An entry created exactly at the cutoff is kept, because the comparison
        // is strict.
        val cutoff = clock() - ttlMs
        val toRemove = map.values.filter {
            it.state == UploadEntryState.Completed &&
                it.sidecarUploadedSynced &&
                it.createdAt < cutoff
        }
        // The write is skipped when nothing has expired.
        if (toRemove.isEmpty()) return emptyList()

        for (entry in toRemove) {
            map.remove(entry.uploadId)
        }
        persist()
        return toRemove.map { it.uploadId }
    }

    /**
     * 原子写入：写入到 `file.tmp`，若有则删除 `file`，重命名 `.tmp`。
     */
    private fun persist() {
        val root = JSONObject()
        root.put("schemaVersion", SCHEMA_VERSION)
        val arr = JSONArray()
        for (entry in map.values) {
            arr.put(entry.toJson())
        }
        root.put("entries", arr)

        // 确保父目录存在
        val parent = file.parentFile
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }

        // The temp file sits beside the target, so the rename stays within one directory.
        val tmpFile = File(file.parent, file.name + ".tmp")
        tmpFile.writeText(root.toString())

        // The existing file is deleted first so that renameTo can take its name.
        if (file.exists()) {
            file.delete()
        }
        // A false return becomes an exception, which lets insert and remove roll the map back.
        if (!tmpFile.renameTo(file)) {
            throw IllegalStateException("UploadQueue.persist: renameTo 失败: ${tmpFile.path} -> ${file.path}")
        }
    }
}
