/*
 * Holds the schema upgrade steps that AppDatabase registers.
 */
package com.obvotec.mikrotikmanager.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object Migrations {
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing rows get NULL in the new column, which RouterEntity reads as a null
            // localHost.
            db.execSQL("ALTER TABLE routers ADD COLUMN localHost TEXT")
        }
    }
}
