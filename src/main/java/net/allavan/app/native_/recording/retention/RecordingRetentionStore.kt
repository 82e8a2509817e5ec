/*
 * Keeps retention policy snapshots, per-path purge intents and per-scope migration progress in
 * three in-memory maps that mirror one JSON file. The first public call loads that file lazily
 * through ensureLoaded. Each mutating method changes its map, then rewrites the whole file through
 * persist, and puts the previous value back if the write throws. savePolicy refuses snapshots
 * whose revision is lower than the cached one. It then caps the policy cache at POLICY_CACHE_LIMIT
 * scopes by evicting the lowest checkedAtMs.
 */
package net.allavan.app.native_.recording.retention

import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 留存与 GC 的共享持久化状态，单独文件保存，重启后可恢复。全部读改写方法均为 `@Synchronized`，
 * 调用方免自行加锁。
 *
 * 三类状态：
 *  - `policies`：每个 scope 缓存的最新 [RetentionPolicySnapshot]，按 revision 单调保留高版本。
 *  - `purgeIntents`：`path -> {scopeKey, recordedAtMs}`，删除意图的持久记录。
 *  - `migration`：每个 scope 的分光进度 [ScopeMigrationProgress]。
 *
 * 整库为单个 JSON 文件：[persist] 先写 `<file>.tmp`，再用 [File.renameTo] 替换；
 * 加载时文件读取失败或 JSON 损坏则重置为空存储。
 */
class RecordingRetentionStore(
    private val file: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Keyed by OwnerScope.key. trimPolicyCache runs after every accepted save, so the map never
     * holds more than POLICY_CACHE_LIMIT entries once a save returns.
     */
    private val policies = LinkedHashMap<String, RetentionPolicySnapshot>()   // scopeKey -> 最新策略快照
    /**
     * Values are kept as raw JSONObject, so persist writes them back unchanged and
     * purgeIntentCount filters them by their scopeKey string.
     */
    private val purgeIntents = LinkedHashMap<String, JSONObject>()       // canonical path -> {scopeKey, recordedAtMs}
    private val migration = LinkedHashMap<String, ScopeMigrationProgress>() // scopeKey -> 分光进度
    /**
     * Set by the first ensureLoaded call, so the file is read at most once per instance.
     */
    private var loaded = false

    /** 读取某 scope 的缓存策略（重启后从文件恢复）。 */
    @Synchronized
    fun policyFor(scope: OwnerScope): RetentionPolicySnapshot? {
        ensureLoaded()
        return policies[scope.key]
    }

    /**
     * 按 [RetentionPolicySnapshot.revision] 单调保留新快照。
     * 返回 true 表示已接受（持久化），false 表示被拒重放（无副作用）。
     * 异常：[persist] 抛出时回滚内存 + 抛出。
     */
    @Synchronized
    fun savePolicy(snapshot: RetentionPolicySnapshot): Boolean {
        ensureLoaded()
        val known = policies[snapshot.scope.key]
        // The comparison is strict, so an equal revision is accepted and overwrites. With known
        // revision 5, incoming 5 is stored and incoming 4 returns false.
        if (known != null && snapshot.revision < known.revision) {
            Log.w(
                TAG,
                "savePolicy: 拒绝旧版本响应 scope=${snapshot.scope.key} " +
                    "incoming=${snapshot.revision} known=${known.revision}",
            )
            return false
        }
        // The map is updated before persist so the written file already contains the new snapshot.
        // prev is the rollback value.
        val prev = policies.put(snapshot.scope.key, snapshot)
        try {
            persist()
        } catch (e: Exception) {
            // 持久化失败：还原内存状态
            if (prev != null) policies[snapshot.scope.key] = prev else policies.remove(snapshot.scope.key)
            throw e
        }
        // 超过 [POLICY_CACHE_LIMIT] 时按 checkedAtMs 升序淘汰最旧的策略缓存。
        trimPolicyCache()
        return true
    }

    /** 超过上限时按 checkedAtMs 升序淘汰最旧的 scope 缓存，淘汰后尽力落盘。 */
    private fun trimPolicyCache() {
        if (policies.size <= POLICY_CACHE_LIMIT) return
        // This evicts the oldest entries by checkedAtMs. For example, 9 cached scopes with a limit
        // of 8 evict exactly the one with the smallest checkedAtMs.
        val evict = policies.entries
            .sortedBy { it.value.checkedAtMs }
            .take(policies.size - POLICY_CACHE_LIMIT)
            .map { it.key }
        var removed = false
        for (k in evict) {
            policies.remove(k)
            removed = true
        }
        // A failed write is ignored here, so the file can keep the evicted scopes until a later
        // persist succeeds. A reload in between brings them back.
        if (removed) runCatching { persist() }
    }

    /** purge intent 查询（已落盘，进程重启后仍可查）。 */
    @Synchronized
    fun hasPurgeIntent(canonicalPath: String): Boolean {
        ensureLoaded()
        return purgeIntents.containsKey(canonicalPath)
    }

    /** 待重放的 purge intent 集合快照（按写入顺序）。 */
    @Synchronized
    fun purgeIntentPaths(): Set<String> {
        ensureLoaded()
        // Copies the keys, so the caller can iterate while intents are recorded or cleared.
        return purgeIntents.keys.toSet()
    }

    /** 按 scope 统计挂起的 purge intent 数。 */
    @Synchronized
    fun purgeIntentCount(scope: OwnerScope): Int {
        ensureLoaded()
        // An entry without a scopeKey reads as an empty string and is never counted.
        return purgeIntents.values.count { it.optString("scopeKey") == scope.key }
    }

    /**
     * 写入 purge intent，返回前落盘。
     * 同 path 重复写入覆盖旧条目；持久化失败时回滚内存并抛出。
     */
    @Synchronized
    fun recordPurgeIntent(canonicalPath: String, scope: OwnerScope) {
        ensureLoaded()
        val entry = JSONObject()
            .put("scopeKey", scope.key)
            .put("recordedAtMs", clock())
        // Recording the same path again replaces the entry, which refreshes recordedAtMs to the
        // current clock value.
        val prev = purgeIntents.put(canonicalPath, entry)
        try {
            persist()
        } catch (e: Exception) {
            if (prev != null) purgeIntents[canonicalPath] = prev else purgeIntents.remove(canonicalPath)
            throw e
        }
    }

    /** 清除 purge intent 并落盘。不存在的 path 是 no-op。 */
    @Synchronized
    fun clearPurgeIntent(canonicalPath: String) {
        ensureLoaded()
        // An absent path returns before persist, so no disk write happens.
        if (!purgeIntents.containsKey(canonicalPath)) return
        val prev = purgeIntents.remove(canonicalPath)
        try {
            persist()
        } catch (e: Exception) {
            if (prev != null) purgeIntents[canonicalPath] = prev
            throw e
        }
    }

    /** 分光进度快照（首次无记录返回 [ScopeMigrationProgress] 的空白初值）。 */
    @Synchronized
    fun progressFor(scope: OwnerScope): ScopeMigrationProgress {
        ensureLoaded()
        // The blank default is not stored. Only saveProgress puts an entry into the map and the
        // file.
        return migration[scope.key] ?: ScopeMigrationProgress()
    }

    /** 持久化某 scope 的新分光进度。 */
    @Synchronized
    fun saveProgress(scope: OwnerScope, progress: ScopeMigrationProgress) {
        ensureLoaded()
        val prev = migration.put(scope.key, progress)
        try {
            persist()
        } catch (e: Exception) {
            if (prev != null) migration[scope.key] = prev else migration.remove(scope.key)
            throw e
        }
    }

    // ---- internal ----

    private fun ensureLoaded() {
        if (loaded) return
        // This is set before any read. A failed read or a corrupt file therefore leaves the store
        // empty and is not retried by this instance.
        loaded = true
        if (!file.exists()) return
        val text = try {
            file.readText()
        } catch (e: Exception) {
            Log.e(TAG, "load: 读取文件失败，重置为空存储: ${e.message}")
            // 让随后的 persist 用空状态覆盖坏文件
            runCatching { persist() }
            return
        }
        // A blank file yields an empty store without rewriting the file.
        if (text.isBlank()) return
        try {
            val root = JSONObject(text)
            val pj = root.optJSONObject("policies") ?: JSONObject()
            for (k in pj.keys()) {
                // getJSONObject throws JSONException when the value is not an object, which resets
                // the whole store. Non-object purge and migration entries below are only skipped.
                val obj = pj.getJSONObject(k)
                // Snapshots rejected by snapshotFromJson are dropped from memory, so the next
                // persist removes them from the file.
                snapshotFromJson(obj)?.let { policies[k] = it }
            }
            val dj = root.optJSONObject("purgeIntents") ?: JSONObject()
            for (k in dj.keys()) {
                val obj = dj.optJSONObject(k) ?: continue
                purgeIntents[k] = obj
            }
            val mj = root.optJSONObject("migration") ?: JSONObject()
            for (k in mj.keys()) {
                val obj = mj.optJSONObject(k) ?: continue
                migration[k] = progressFromJson(obj)
            }
        } catch (e: JSONException) {
            // 文件内容损坏：整库丢弃，重置为空
            Log.e(TAG, "load: 存储文件损坏，重置为空存储: ${e.message}")
            // All three maps are cleared because parsing may already have filled some of them
            // before the exception.
            policies.clear(); purgeIntents.clear(); migration.clear()
            runCatching { persist() }
        }
    }

    /** 序列化整库到 `file.tmp`，删除旧文件后再 rename 到 `file`。 */
    private fun persist() {
        val root = JSONObject()
        root.put("schemaVersion", SCHEMA_VERSION)

        val pj = JSONObject()
        for ((k, v) in policies) pj.put(k, snapshotToJson(v))
        root.put("policies", pj)

        val dj = JSONObject()
        for ((k, v) in purgeIntents) dj.put(k, v)
        root.put("purgeIntents", dj)

        val mj = JSONObject()
        for ((k, v) in migration) mj.put(k, progressToJson(v))
        root.put("migration", mj)

        // 父目录不存在时先 mkdir（首次写入）
        file.parentFile?.let { parent -> if (!parent.exists()) parent.mkdirs() }

        // The temporary file sits in the same directory as the target, so the rename stays within
        // one directory.
        val tmp = File(file.parent, file.name + ".tmp")
        tmp.writeText(root.toString())
        // The old file is deleted first, so between these two steps the data exists only in the
        // .tmp file.
        if (file.exists()) file.delete()
        // A false result becomes an exception, which is what makes the calling mutators roll back
        // their in-memory change.
        if (!tmp.renameTo(file)) {
            throw IllegalStateException("RecordingRetentionStore.persist: renameTo 失败: ${tmp.path} -> ${file.path}")
        }
    }

    private fun snapshotToJson(s: RetentionPolicySnapshot): JSONObject = JSONObject()
        .put("tenantId", s.scope.tenantId)
        .put("vaultId", s.scope.vaultId)
        .put("userId", s.scope.userId)
        .put("revision", s.revision)
        .put("effectiveLocal", s.effectiveLocal)
        .put("purgeThrough", s.purgeThrough)
        .put("checkedAtMs", s.checkedAtMs)

    /**
     * Each id that is missing or empty becomes null before being passed to OwnerScope.of. A null
     * result from OwnerScope.of drops the entry.
     */
    private fun snapshotFromJson(o: JSONObject): RetentionPolicySnapshot? {
        val scope = OwnerScope.of(
            o.optString("tenantId").takeIf { it.isNotEmpty() },
            o.optString("vaultId").takeIf { it.isNotEmpty() },
            o.optString("userId").takeIf { it.isNotEmpty() },
        ) ?: return null
        val rev = o.optLong("revision", -1L)
        val pt = o.optLong("purgeThrough", -1L)
        // A missing revision or purgeThrough reads as -1, and 0 is also rejected. For example,
        // revision 3 with purgeThrough 0 returns null.
        if (rev < 1L || pt < 1L) return null
        return RetentionPolicySnapshot(
            scope = scope,
            revision = rev,
            effectiveLocal = o.optBoolean("effectiveLocal", false),
            purgeThrough = pt,
            checkedAtMs = o.optLong("checkedAtMs", 0L),
        )
    }

    private fun progressToJson(p: ScopeMigrationProgress): JSONObject = JSONObject()
        .put("cursor", p.cursorPath ?: JSONObject.NULL)
        .put("done", p.done)
        .put("pending", JSONArray().apply { for (s in p.pending) put(s) })
        .put("blocked", JSONArray().apply { for (s in p.blocked) put(s) })
        .put("unresolved", p.unresolved)

    private fun progressFromJson(o: JSONObject): ScopeMigrationProgress {
        // 每个列表字段：读取 → 过滤空串 → 保序去重
        val pending = progressFromJsonList(o, "pending")
        val blocked = progressFromJsonList(o, "blocked")
        return ScopeMigrationProgress(
            cursorPath = o.optString("cursor").takeIf { it.isNotEmpty() },
            done = o.optBoolean("done", false),
            pending = pending,
            blocked = blocked,
            unresolved = o.optInt("unresolved", 0),
        )
    }

    /** 单字段的 JSONArray → 去重 + 去空串后的 [List]。重复 recordingId 折叠为一条（保序）。 */
    private fun progressFromJsonList(o: JSONObject, key: String): List<String> {
        val arr = o.optJSONArray(key) ?: return emptyList()
        val seen = LinkedHashSet<String>()
        val res = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i)
            // Empty strings and repeats are skipped while order is kept. For example,
            // ["a","","a","b"] becomes ["a","b"].
            if (v.isNotEmpty() && seen.add(v)) res.add(v)
        }
        return res
    }

    companion object {
        private const val TAG = "RecordingRetentionStore"
        private const val SCHEMA_VERSION = 1
        // policies 缓存上限：超过即按 checkedAtMs 升序淘汰最旧 scope 缓存。
        private const val POLICY_CACHE_LIMIT = 8
    }
}
