/*
 * Room access to the routers table. Flow queries are for observing, suspend calls are for one-off
 * reads and writes, and the per-id updates change status and pin columns.
 */
package com.obvotec.mikrotikmanager.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RouterDao {

    /**
     * Re-emits the whole list, sorted by name, whenever Room sees the routers table change.
     */
    @Query("SELECT * FROM routers ORDER BY name")
    fun observeAll(): Flow<List<RouterEntity>>

    @Query("SELECT * FROM routers WHERE id = :id")
    fun observe(id: String): Flow<RouterEntity?>

    @Query("SELECT * FROM routers WHERE id = :id")
    suspend fun get(id: String): RouterEntity?

    @Query("SELECT COUNT(*) FROM routers")
    suspend fun count(): Int

    /**
     * A second insert with an existing id throws instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(router: RouterEntity)

    /**
     * Matches by primary key and returns 0 when no row has that id.
     */
    @Update
    suspend fun update(router: RouterEntity): Int

    /**
     * Touches only the status columns. Every other field stays as stored, and an unknown id
     * changes nothing.
     */
    @Query("UPDATE routers SET online = 1, model = :model, version = :version, lastUptime = :uptime WHERE id = :id")
    suspend fun markOnline(id: String, model: String, version: String, uptime: String)

    @Query("UPDATE routers SET online = 0 WHERE id = :id")
    suspend fun markOffline(id: String)

    @Query("DELETE FROM routers WHERE id = :id")
    suspend fun delete(id: String)

    /** Atomic "store the cert iff we don't have one yet" — returns rows changed. */
    @Query("UPDATE routers SET pinnedCertSha256 = :sha256 WHERE id = :id AND pinnedCertSha256 IS NULL")
    suspend fun pinIfUnpinned(id: String, sha256: String): Int
}
