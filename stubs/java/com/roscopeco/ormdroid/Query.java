package com.roscopeco.ormdroid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ORMDroid's Query (not served by any registry), written from this project's calls:
 * Entity.query(Class).where(...) with an SQL condition or a condition built by eql/and (values go
 * in as parameters); execute() gives the first row or null, executeMulti() every row.
 */
public class Query<T extends Entity> {

	private final Class<T> type;
	private String where;
	private String[] args;

	Query(Class<T> type) {
		this.type = type;
	}

	/** The condition is used as written after WHERE (it may end with ORDER BY). */
	public Query<T> where(String sql) {
		where = sql;
		args = null;
		return this;
	}

	public Query<T> where(Condition condition) {
		where = condition.sql;
		args = condition.args.toArray(new String[condition.args.size()]);
		return this;
	}

	public T execute() {
		List<T> rows = run(true);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public List<T> executeMulti() {
		return run(false);
	}

	private List<T> run(boolean firstOnly) {
		String sql = "SELECT * FROM " + Entity.table(type) + (where == null ? "" : " WHERE " + where);
		List<T> rows = new ArrayList<T>();
		Cursor c = ORMDroidApplication.getDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				rows.add(Entity.load(type, c));
				if (firstOnly)
					break;
			}
		} finally {
			c.close();
		}
		return rows;
	}

	/**
	 * column = value, the value taken as a parameter (booleans as 1/0, an entity by its key); a
	 * null value gives column IS NULL.
	 */
	public static Condition eql(String column, Object value) {
		Condition c = new Condition();
		if (value == null) {
			c.sql = column + " IS NULL";
			return c;
		}
		c.sql = column + " = ?";
		if (value instanceof Boolean)
			c.args.add(((Boolean) value) ? "1" : "0");
		else if (value instanceof Entity)
			c.args.add(String.valueOf(((Entity) value).key()));
		else
			c.args.add(String.valueOf(value));
		return c;
	}

	public static Condition and(Condition... parts) {
		Condition c = new Condition();
		StringBuilder sql = new StringBuilder();
		for (Condition p : parts) {
			sql.append(sql.length() == 0 ? "(" : " AND (").append(p.sql).append(")");
			c.args.addAll(p.args);
		}
		c.sql = sql.toString();
		return c;
	}

	/** An SQL condition with its parameter values. */
	public static class Condition {
		String sql;
		final List<String> args = new ArrayList<String>();
	}
}
