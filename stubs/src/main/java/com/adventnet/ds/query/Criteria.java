// Stand-in for the host's query criteria: column comparisons joined by AND/OR, as SQL or tested in memory.
package com.adventnet.ds.query;

import static com.adventnet.ds.query.QueryConstants.*;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.adventnet.persistence.Row;

public class Criteria {
	private final Column column;
	private final Object value;
	private final int comparator;
	private final Criteria left;
	private final Criteria right;
	private final String operator;

	public Criteria(Column column, Object value, int comparator) {
		// Only these five comparators are accepted here, and any other throws
		// IllegalArgumentException, unlike the library's Criteria, which also takes comparators
		// such as LIKE and LESS_THAN.
		if (comparator != EQUAL && comparator != NOT_EQUAL && comparator != GREATER_EQUAL && comparator != IN && comparator != NOT_IN) {
			throw new IllegalArgumentException("Unknown comparator " + comparator);
		}
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.left = null;
		this.right = null;
		this.operator = null;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	public Criteria and(Criteria criteria) {
		return new Criteria(this, "AND", criteria);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Criteria criteria) {
		return new Criteria(this, "OR", criteria);
	}

	/** The table of the first column compared. */
	public String getTableName() {
		return left != null ? left.getTableName() : column.getTableName();
	}

	/** The SQL condition; the values go to params, in order. */
	public String toSQL(List<Object> params) {
		if (left != null) {
			return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
		}
		String col = column.toSQL();
		if (value == null && comparator <= NOT_EQUAL) {
			return col + (comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
		}
		if (comparator <= GREATER_EQUAL) {
			params.add(value);
			return col + (comparator == EQUAL ? " = ?" : comparator == NOT_EQUAL ? " <> ?" : " >= ?");
		}
		List<Object> values = values();
		if (values.isEmpty()) {
			return comparator == IN ? "FALSE" : "TRUE";
		}
		params.addAll(values);
		return col + (comparator == IN ? " IN (" : " NOT IN (") + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
	}

	/**
	 * Tests one result: its rows by table name (a joined query's rows of one result). As in SQL, a
	 * null column matches only IS NULL / IS NOT NULL; numbers compare by value whatever their type.
	 */
	public boolean matches(Map<String, Row> rows) {
		if (left != null) {
			return "AND".equals(operator) ? left.matches(rows) && right.matches(rows) : left.matches(rows) || right.matches(rows);
		}
		Row row = rows.get(column.getTableName());
		Object actual = row == null ? null : row.get(column.getColumnName());
		if (value == null && comparator <= NOT_EQUAL) {
			return (actual == null) == (comparator == EQUAL);
		}
		if (actual == null) {
			return false;
		}
		switch (comparator) {
			case EQUAL:
				return compare(actual, value) == 0;
			case NOT_EQUAL:
				return compare(actual, value) != 0;
			case GREATER_EQUAL:
				return value != null && compare(actual, value) >= 0;
			default:
				return values().stream().anyMatch(v -> v != null && compare(actual, v) == 0) == (comparator == IN);
		}
	}

	private List<Object> values() {
		List<Object> values = new ArrayList<>();
		if (value instanceof Collection) {
			values.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				values.add(Array.get(value, i));
			}
		} else {
			values.add(value);
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b) {
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
			} catch (NumberFormatException e) {
				// not both numbers: compared as text below
			}
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable<Object>) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}
}
