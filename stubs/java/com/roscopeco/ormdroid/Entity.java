package com.roscopeco.ormdroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for ORMDroid's Entity (not served by any registry), written from this project's calls.
 * Each subclass is a table named by its class name without dots (org.jalronor.data.Player ->
 * orgjalronordataPlayer), with a column per field named by @Column(name) or else the field's name:
 * String TEXT, int/long/boolean INTEGER (booleans 1/0), float/double REAL, and an Entity field
 * INTEGER holding the other row's key, loaded back with the row. A class's table, and the tables of
 * the entities it refers to, are made (CREATE TABLE IF NOT EXISTS) when the class is first touched.
 */
public abstract class Entity {

	private static final Map<Class<?>, Mapping> MAPPINGS = new HashMap<Class<?>, Mapping>();
	private static final Set<Class<?>> TABLES = new HashSet<Class<?>>();

	protected Entity() {
		if (ORMDroidApplication.isInitialized())
			ensureTable(getClass());
	}

	public static <T extends Entity> Query<T> query(Class<T> type) {
		ensureTable(type);
		return new Query<T>(type);
	}

	/**
	 * Inserts the row and sets its key, or replaces the row that has this key. Referred entities
	 * that have no key yet are saved first, so their keys can be stored.
	 */
	public void save() {
		Mapping m = mapping(getClass());
		ensureTable(getClass());
		ContentValues values = new ContentValues();
		try {
			for (int i = 0; i < m.fields.size(); i++) {
				Field f = m.fields.get(i);
				String column = m.columns.get(i);
				Object v = f.get(this);
				if (f == m.key) {
					continue;
				} else if (v == null) {
					values.putNull(column);
				} else if (v instanceof Entity) {
					Entity other = (Entity) v;
					if (other.key() == 0)
						other.save();
					values.put(column, other.key());
				} else if (v instanceof Boolean) {
					values.put(column, ((Boolean) v) ? 1 : 0);
				} else if (v instanceof Integer || v instanceof Long) {
					values.put(column, ((Number) v).longValue());
				} else if (v instanceof Number) {
					values.put(column, ((Number) v).doubleValue());
				} else {
					values.put(column, v.toString());
				}
			}
			SQLiteDatabase db = ORMDroidApplication.getDatabase();
			long key = key();
			if (key == 0) {
				setKey(db.insertOrThrow(m.table, null, values));
			} else {
				values.put(m.keyColumn, key);
				db.replaceOrThrow(m.table, null, values);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Deletes the row with this entity's key. */
	public void delete() {
		Mapping m = mapping(getClass());
		ensureTable(getClass());
		ORMDroidApplication.getDatabase().delete(m.table, m.keyColumn + " = ?",
				new String[] { String.valueOf(key()) });
	}

	long key() {
		try {
			Object v = mapping(getClass()).key.get(this);
			return v == null ? 0 : ((Number) v).longValue();
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private void setKey(long key) throws IllegalAccessException {
		Field f = mapping(getClass()).key;
		if (f.getType() == int.class || f.getType() == Integer.class)
			f.set(this, (int) key);
		else
			f.set(this, key);
	}

	/** Fills a new entity from the cursor's current row; referred entities are loaded by key. */
	static <T extends Entity> T load(Class<T> type, Cursor c) {
		Mapping m = mapping(type);
		try {
			T e = type.getDeclaredConstructor().newInstance();
			for (int i = 0; i < m.fields.size(); i++) {
				int idx = c.getColumnIndex(m.columns.get(i));
				if (idx < 0 || c.isNull(idx))
					continue;
				Field f = m.fields.get(i);
				Class<?> t = f.getType();
				if (t == String.class)
					f.set(e, c.getString(idx));
				else if (t == int.class || t == Integer.class)
					f.set(e, c.getInt(idx));
				else if (t == long.class || t == Long.class)
					f.set(e, c.getLong(idx));
				else if (t == boolean.class || t == Boolean.class)
					f.set(e, c.getInt(idx) != 0);
				else if (t == float.class || t == Float.class)
					f.set(e, c.getFloat(idx));
				else if (t == double.class || t == Double.class)
					f.set(e, c.getDouble(idx));
				else
					f.set(e, query(t.asSubclass(Entity.class))
							.where(Query.eql(mapping(t).keyColumn, c.getLong(idx))).execute());
			}
			return e;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static String table(Class<?> type) {
		return mapping(type).table;
	}

	static synchronized void forgetTables() {
		TABLES.clear();
	}

	private static synchronized void ensureTable(Class<?> type) {
		if (!TABLES.add(type))
			return;
		Mapping m = mapping(type);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(m.table)
				.append("\" (\"").append(m.keyColumn).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
		List<Class<?>> referred = new ArrayList<Class<?>>();
		for (int i = 0; i < m.fields.size(); i++) {
			Class<?> t = m.fields.get(i).getType();
			String sqlType = "TEXT";
			if (Entity.class.isAssignableFrom(t)) {
				sqlType = "INTEGER";
				referred.add(t);
			} else if (t == int.class || t == Integer.class || t == long.class || t == Long.class
					|| t == boolean.class || t == Boolean.class) {
				sqlType = "INTEGER";
			} else if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
				sqlType = "REAL";
			}
			if (m.fields.get(i) != m.key)
				sql.append(", \"").append(m.columns.get(i)).append("\" ").append(sqlType);
		}
		ORMDroidApplication.getDatabase().execSQL(sql.append(")").toString());
		for (Class<?> t : referred)
			ensureTable(t);
	}

	private static synchronized Mapping mapping(Class<?> type) {
		Mapping m = MAPPINGS.get(type);
		if (m != null)
			return m;
		m = new Mapping();
		m.table = type.getName().replace(".", "");
		for (Class<?> c = type; c != Entity.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				Class<?> t = f.getType();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
						|| !(t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t)
						|| t == Boolean.class || Entity.class.isAssignableFrom(t)))
					continue;
				f.setAccessible(true);
				Column col = f.getAnnotation(Column.class);
				String name = (col != null && col.name().length() > 0) ? col.name() : f.getName();
				if (col != null && col.primaryKey()) {
					m.key = f;
					m.keyColumn = name;
				}
				m.fields.add(f);
				m.columns.add(name);
			}
		}
		if (m.key == null)
			throw new IllegalStateException(type.getName() + " has no @Column(primaryKey = true) field");
		MAPPINGS.put(type, m);
		return m;
	}

	/** A class's table, its fields and their columns. */
	private static class Mapping {
		String table;
		Field key;
		String keyColumn;
		final List<Field> fields = new ArrayList<Field>();
		final List<String> columns = new ArrayList<String>();
	}
}
