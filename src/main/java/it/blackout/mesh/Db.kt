/*
 * Opens the SQLite store "mesh.db" at schema version 9. A fresh database creates table p, then
 * runs the same steps an old one upgrades through from version 2, so both paths reach one schema.
 * Opening a file marked with a higher version throws StoreTooNew instead of downgrading.
 */
package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class Db(c: Context) : SQLiteOpenHelper(c, "mesh.db", null, 9) {
    override fun onCreate(d: SQLiteDatabase) {
        d.execSQL("CREATE TABLE p(id TEXT PRIMARY KEY, ts INTEGER, ttl INTEGER, cipher BLOB)")
        // the remaining tables and columns come from the upgrade steps
        onUpgrade(d, 2, 3)
    }
    /**
     * Each step tests only the old version a, so steps add up: a=6 runs the a<7, a<8 and a<9
     * steps. b is not read.
     */
    override fun onUpgrade(d: SQLiteDatabase, a: Int, b: Int) {
        // Leaving version 1 drops every row of p.
        if (a < 2) d.execSQL("DELETE FROM p")
        if (a < 3) d.execSQL("CREATE TABLE k(grp TEXT, id TEXT, pub BLOB, seen INTEGER, PRIMARY KEY(grp, id))")
        if (a < 4) d.execSQL("ALTER TABLE k ADD COLUMN enc BLOB")
        if (a < 5) {
            d.execSQL("ALTER TABLE k ADD COLUMN encAt INTEGER DEFAULT 0")
            d.execSQL("ALTER TABLE k ADD COLUMN pq BLOB")
            d.execSQL("CREATE TABLE h(id TEXT PRIMARY KEY, data BLOB)")
        }
        if (a < 7) {
            d.execSQL("ALTER TABLE p ADD COLUMN at INTEGER DEFAULT 0")
            d.execSQL("CREATE TABLE g(key TEXT PRIMARY KEY, ts INTEGER, grp TEXT)")
        }
        if (a < 8) d.execSQL("CREATE TABLE q(grp TEXT PRIMARY KEY, data TEXT)")
        if (a < 9) d.execSQL("ALTER TABLE q ADD COLUMN box BLOB")
    }
    override fun onDowngrade(d: SQLiteDatabase, a: Int, b: Int) { throw StoreTooNew(a, b) }
}
