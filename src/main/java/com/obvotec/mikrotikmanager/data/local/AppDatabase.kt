/*
 * Room database over the routers table at schema version 2, opened by create under the file name
 * NAME.
 */
package com.obvotec.mikrotikmanager.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

@Database(
    entities = [RouterEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun routers(): RouterDao

    companion object {
        const val NAME = "mikrotik-manager.db"

        /** Registered upgrade paths, oldest→newest. */
        val MIGRATIONS: Array<Migration> =
            arrayOf(Migrations.MIGRATION_1_2)

        /**
         * Each call builds a new instance. Without MIGRATION_1_2 registered here, Room would
         * refuse to open an existing version-1 file.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, NAME)
                .addMigrations(*MIGRATIONS)
                .build()
    }
}
