// Stand-in for the host's data access: a small object layer over JDBC to the shared PostgreSQL database.
package com.adventnet.servicedesk.utils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

public class DataAccessUtil {
	private static final Logger LOGGER = Logger.getLogger(DataAccessUtil.class.getName());
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/** A new connection from the node's conf/database_params.conf (url, username, password). */
	public Connection getConnection() throws SQLException {
		Properties conf = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("server.home"), "conf", "database_params.conf"))) {
			conf.load(in);
		} catch (IOException e) {
			throw new SQLException("Cannot read database_params.conf", e);
		}
		Properties props = new Properties();
		props.setProperty("user", conf.getProperty("username"));
		props.setProperty("password", conf.getProperty("password"));
		// Text values are typed by the database, as the column they are compared with or stored in.
		props.setProperty("stringtype", "unspecified");
		return DriverManager.getConnection(conf.getProperty("url"), props);
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.setCriteria(criteria);
		return get(query);
	}

	/** Each result's rows (one per table, none for a table whose selected columns are all null) stay together. */
	public DataObject get(SelectQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = query.toSQL(params);
		List<Column> columns = query.getSelectColumns();
		String firstTable = query.getTableList().get(0).getTableName();
		DataObject data = new DataObject();
		try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Row> rows = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Column column = columns.isEmpty() ? null : columns.get(i - 1);
					String name = column == null ? meta.getColumnLabel(i).toUpperCase(Locale.ROOT) : column.getColumnName();
					rows.computeIfAbsent(column == null ? firstTable : column.getTableName(), Row::new).getValues().put(name, rs.getObject(i));
				}
				rows.values().removeIf(row -> row.getValues().values().stream().allMatch(Objects::isNull));
				if (!rows.isEmpty()) {
					data.addRows(rows.values());
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException("Query failed: " + sql, e);
		}
		return data;
	}

	/** Inserts every row; each row then holds what was stored, generated IDs included. */
	public DataObject add(DataObject data) throws DataAccessException {
		Set<String> tables = new LinkedHashSet<>();
		try (Connection con = getConnection()) {
			con.setAutoCommit(false);
			for (Row row : data.getAllRows()) {
				Map<String, Object> values = row.getValues();
				String sql = "INSERT INTO " + row.getTableName() + (values.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", values.keySet()) + ") VALUES (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")") + " RETURNING *";
				try (PreparedStatement ps = prepare(con, sql, new ArrayList<>(values.values())); ResultSet rs = ps.executeQuery()) {
					rs.next();
					ResultSetMetaData meta = rs.getMetaData();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						values.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
					}
				}
				row.getChangedColumns().clear();
				tables.add(row.getTableName());
			}
			con.commit();
		} catch (SQLException e) {
			throw new DataAccessException("Adding rows failed", e);
		}
		clearCache(tables);
		return data;
	}

	/** Writes the changed columns of each row, found by its primary key. */
	public void update(DataObject data) throws DataAccessException {
		for (Row row : data.getAllRows()) {
			if (!row.getChangedColumns().isEmpty()) {
				UpdateQuery query = new UpdateQueryImpl(row.getTableName());
				row.getChangedColumns().forEach(column -> query.setUpdateColumn(column, row.get(column)));
				query.setCriteria(keyCriteria(row));
				update(query);
				row.getChangedColumns().clear();
			}
		}
	}

	public void update(UpdateQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = query.toSQL(params);
		if (sql != null) {
			write(sql, params, query.getTableName());
		}
	}

	/** Deletes the rows matching the criteria from the table of its column. */
	public void delete(Criteria criteria) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String table = criteria.getTableName();
		write("DELETE FROM " + table + " WHERE " + criteria.toSQL(params), params, table);
	}

	static Criteria keyCriteria(Row row) throws DataAccessException {
		List<Object> key = row.getPK();
		if (key == null) {
			throw new DataAccessException("No primary key value in " + row);
		}
		List<String> columns = Row.getPKColumns(row.getTableName());
		Criteria criteria = new Criteria(Column.getColumn(row.getTableName(), columns.get(0)), key.get(0), QueryConstants.EQUAL);
		for (int i = 1; i < columns.size(); i++) {
			criteria = criteria.and(Column.getColumn(row.getTableName(), columns.get(i)), key.get(i), QueryConstants.EQUAL);
		}
		return criteria;
	}

	private void write(String sql, List<Object> params, String table) throws DataAccessException {
		try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new DataAccessException("Write failed: " + sql, e);
		}
		clearCache(List.of(table));
	}

	private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
		LOGGER.log(Level.FINE, "{0} {1}", new Object[] { sql, params });
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	/** As the host does after a write: the cached data tied to the written tables is dropped. */
	private static void clearCache(Collection<String> tables) {
		if (!tables.isEmpty()) {
			try {
				CacheManager.getCacheRepository().removeCachedData(new ArrayList<>(tables));
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "Clearing the cached data of " + tables + " failed", e);
			}
		}
	}
}
