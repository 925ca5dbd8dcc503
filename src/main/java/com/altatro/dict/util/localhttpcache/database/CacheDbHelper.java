/*
 * Opens the local HTTP cache database through SQLiteOpenHelper, and ORMLite works on it through an
 * AndroidConnectionSource built over this helper. On create the HttpCacheEntity table is made. On
 * upgrade that table is dropped and made again, which discards cached rows. getDao hands out
 * ORMLite DAOs for entity classes.
 */
package com.altatro.dict.util.localhttpcache.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altatro.dict.util.localhttpcache.entities.HttpCacheEntity;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.DatabaseTableConfigUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class CacheDbHelper extends SQLiteOpenHelper {

	private AndroidConnectionSource connectionSource;

	/**
	 * Only context and name reach the base class; the base always gets null and version 1,
	 * whatever factory and version are passed.
	 */
	public CacheDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, null, 1);
		connectionSource = new AndroidConnectionSource(this);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// During this callback the database is still being opened, so it is wrapped and saved as
		// ORMLite's special connection for table creation to use directly. In finally it is
		// cleared only if it was saved here.
		DatabaseConnection conn = connectionSource.getSpecialConnection();
		boolean clearSpecial = false;
		if (conn == null) {
			conn = new AndroidDatabaseConnection(database, true);
			try {
				connectionSource.saveSpecialConnection(conn);
				clearSpecial = true;
			} catch (SQLException e) {
				throw new IllegalStateException("Could not save special connection", e);
			}
		}
		try {
			createTables();
		} catch (CacheException ex) {
			// A CacheException from table creation is absorbed, so opening goes on without the
			// table.
			CacheDbHelper.class.getName();
		} finally {
			if (clearSpecial) {
				connectionSource.clearSpecialConnection(conn);
			}
		}
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		DatabaseConnection conn = connectionSource.getSpecialConnection();
		boolean clearSpecial = false;
		if (conn == null) {
			conn = new AndroidDatabaseConnection(database, true);
			try {
				connectionSource.saveSpecialConnection(conn);
				clearSpecial = true;
			} catch (SQLException e) {
				throw new IllegalStateException("Could not save special connection", e);
			}
		}
		try {
			try {
				// dropTable recreates the table right after dropping it, so an upgrade leaves an
				// empty table.
				resetTables();
			} catch (CacheException ex) {
				CacheDbHelper.class.getName();
			}
		} finally {
			if (clearSpecial) {
				connectionSource.clearSpecialConnection(conn);
			}
		}
	}

	@Override
	public void close() {
		super.close();
	}

	private void resetTables() throws CacheException {
		CacheDbHelper.class.getName();
		dropTable(HttpCacheEntity.class);
	}

	private void createTables() throws CacheException {
		try {
			CacheDbHelper.class.getName();
			TableUtils.createTable(connectionSource, HttpCacheEntity.class);
		} catch (final SQLException e) {
			CacheDbHelper.class.getName();
			throw new CacheException("Can't create database");
		}
	}

	/**
	 * Reuses a DAO that ORMLite has already cached for the class. Otherwise it builds one from a
	 * table config read from the class when there is one, or else from the class itself. The
	 * unchecked cast relies on the caller's D matching the DAO type.
	 */
	public final <D extends Dao<T, ?>, T> D getDao(final Class<T> clazz) throws SQLException {
		@SuppressWarnings("unchecked")
		D dao = (D) DaoManager.lookupDao(connectionSource, clazz);
		if (dao == null) {
			final DatabaseTableConfig<T> tableConfig = DatabaseTableConfigUtil.fromClass(connectionSource, clazz);
			if (tableConfig == null) {
				dao = DaoManager.createDao(connectionSource, clazz);
			} else {
				dao = DaoManager.createDao(connectionSource, tableConfig);
			}
		}

		return dao;
	}

	public final void dropTable(final Class<?> clazz) {
		try {
			// The drop ignores a missing table; any failure in dropping or recreating is printed,
			// not thrown.
			TableUtils.dropTable(connectionSource, clazz, true);
			createTables();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
