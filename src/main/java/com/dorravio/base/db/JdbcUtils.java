/*
 * Runs JDBC work in one transaction per call and offers a fluent builder for issuing SQL and
 * mapping results. queryC takes a connection from the DataSource, turns auto-commit off, commits
 * after the callback and rolls back when the callback throws; execute, update, query, executeC and
 * updateC all go through it. The builder chain is builder(), then of(...), then sql(...),
 * statement(...) or dbMetaData(...), then one terminal call. The nested builder classes share the
 * outer instance's connection, flags, statements and result set. Static helpers walk, filter and
 * map result sets into values, lists or maps keyed by column.
 */
package com.dorravio.base.db;

import com.dorravio.base.programming.ConsumerEx;
import com.dorravio.base.programming.ExceptionUtils;
import com.dorravio.base.programming.FunctionEx;
import com.dorravio.base.programming.PredicateEx;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.sql.DataSource;

public class JdbcUtils {
	/**
	 * Reverse lookup from java.sql.Types constant values to their names, built once at class load;
	 * for example, sqlTypesMapperI2S.get(Types.VARCHAR) gives "VARCHAR".
	 */
	public static final Map<Integer, String> sqlTypesMapperI2S = createSqlTypesValuesMapper();
	
	/**
	 * Prints each column of the current row as a tab-indented name=value line, so the caller must
	 * already have moved rs onto a row with next().
	 */
	public static void showRowWithColumns(ResultSet rs) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		
		walkColumns(rs, rsmd,
			(columnName, value) -> {
					System.out.println("\t" + columnName + "=" + value);
			}
		);
	}
	
	/**
	 * Reads every public static field of java.sql.Types through reflection; getInt(null) works
	 * because those fields are static. Any reflection failure surfaces as a RuntimeException
	 * during class initialisation.
	 */
	private static Map<Integer, String> createSqlTypesValuesMapper() {
		try {
			Map<Integer, String> ret = new HashMap<>();
			Field[] fields = Types.class.getFields();
			
			for(Field field:fields) {
				if(Modifier.isStatic(field.getModifiers())) {
					ret.put(field.getInt(null), field.getName());
				}
			}
			
			return ret;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The builder is bound with of(connection), which leaves commitAtEnd and closeAtEnd false, so
	 * terminal calls neither commit nor close; queryC owns both the transaction and the
	 * connection.
	 */
	public static void execute(DataSource dataSource, ConsumerEx<JdbcBuilder1.JdbcBuilder2> consumer) {
		queryC(dataSource, (Connection connection) -> {
			consumer.accept(builder().of(connection));
			return null;
		});
	}
	
	public static int update(DataSource dataSource, FunctionEx<JdbcBuilder1.JdbcBuilder2, Integer> mapper) {
		return queryC(dataSource, (Connection connection) -> {
			return mapper.apply(builder().of(connection));
		});
	}
	
	public static <R> R query(DataSource dataSource, FunctionEx<JdbcBuilder1.JdbcBuilder2, R> mapper) {
		return queryC(dataSource, (Connection connection) -> {
			return mapper.apply(builder().of(connection));
		});
	}
	
	/**
	 * Same transaction handling as queryC, for callbacks that use the raw Connection and return
	 * nothing.
	 */
	public static void executeC(DataSource dataSource, ConsumerEx<Connection> consumer) {
		queryC(dataSource, connection -> {
			consumer.accept(connection);
			return null;
		});
	}
	
	public static int updateC(DataSource dataSource, FunctionEx<Connection,Integer> mapper) {
		return queryC(dataSource, connection -> {
			return mapper.apply(connection);
		});
	}
	
	/**
	 * Returns the mapper's result after commit. A RuntimeException is rethrown unchanged after
	 * rollback; a checked exception is wrapped in RuntimeException after rollback.
	 */
	public static <R> R queryC(DataSource dataSource, FunctionEx<Connection,R> mapper) {
		try {
			Connection connection = null;
			
			try {
				connection = dataSource.getConnection();
				
				// With auto-commit off, every statement the mapper runs joins one transaction that
				// commits or rolls back as a whole.
				connection.setAutoCommit(false);
				
				R ret = mapper.applyEx(connection);
				
				connection.commit();
				connection.setAutoCommit(true);
				
				return ret;
			} catch (RuntimeException e) {
				if(connection != null) {
					connection.rollback();
					// Setting connection to null keeps the finally block from closing it a second
					// time.
					connection.close(); connection = null;
				}
				throw e;
			} catch (Exception e) {
				if(connection != null) {
					connection.rollback();
					connection.close(); connection = null;
				}
				throw new RuntimeException(e);
			} finally {
				if(connection != null) {
					connection.close(); connection = null;
				}
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	
	/**
	 * JDBC columns are 1-based, so the loop runs from 1 through getColumnCount inclusive; values
	 * come from the row rs currently points at.
	 */
	public static void walkColumns(ResultSet rs, ResultSetMetaData rsmd, BiConsumer<String, Object> consumer) {
		try {
			for(int i = 1; i <= rsmd.getColumnCount(); i++) {
				consumer.accept(rsmd.getColumnName(i), rs.getObject(i));
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Calls consumer once per remaining row and closes rs in the finally block, even if the
	 * consumer throws.
	 */
	public static void walkResultSet(ResultSet rs, ConsumerEx<ResultSet> consumer) {
		try {
			while(rs.next()) {
				consumer.accept(rs);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(rs);
		}
	}
	
	/**
	 * Returns the first row accepted by filterOptional, mapped by mapper, or simply the first row
	 * when the filter is null. It returns null when no row qualifies. For example, with rows A, B
	 * and C and a filter matching only B, it returns mapper(B) and never reads C. rs is left open.
	 */
	public static <R> R mapResultSet1(ResultSet rs, PredicateEx<ResultSet> filterOptional, FunctionEx<ResultSet, R> mapper) {
		try {
			if(filterOptional != null) {
				while(true) {
					if(!rs.next()) {
						return null;
					}
					
					if(filterOptional.test(rs)) {
						return mapper.apply(rs);
					}
				}
			} else {
				if(rs.next()) {
					return mapper.apply(rs);
				}
				return null;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Collects mapped rows in cursor order; when no row qualifies, the result is an empty list,
	 * not null. rs is closed afterwards, including on failure.
	 */
	public static <R> List<R> mapResultSet(ResultSet rs, PredicateEx<ResultSet> filterOptional, FunctionEx<ResultSet, R> mapper) {
		List<R> ret = new ArrayList<>();
		
		try {
			if(filterOptional != null) {
				while(rs.next()) {
					if(filterOptional.test(rs)) {
						ret.add(mapper.apply(rs));
					}
				}
			} else {
				while(rs.next()) {
					ret.add(mapper.apply(rs));
				}
			}
			return ret;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(rs);
		}
	}
	
	/**
	 * Each row becomes a map keyed by upper-cased column label, so labels "id" and "ID" share one
	 * key and the later column's value is kept.
	 */
	public static List<Map<String, Object>> mapResultSetToListMap(ResultSet rs, PredicateEx<ResultSet> filterOptional) {
		return mapResultSet(rs, filterOptional,
			rowSet -> {
				Map<String, Object> row = new HashMap<>();
				
				ResultSetMetaData meta = rowSet.getMetaData();
		        // Labels are read with 1-based indexes, while getObject fetches each value by
		        // label rather than by index.
		        for( int i=0 ; i<meta.getColumnCount() ; i++ ){
		            String label = meta.getColumnLabel(i+1);
		            row.put(label.toUpperCase(), rowSet.getObject(label));
		        }
				
		        return row;
			}
		);
	}
	
	public static JdbcBuilder1 builder() {
		return new JdbcBuilder1();
	}
	
	/**
	 * Holds the connection and the two end-of-call flags that closeConnection reads; each of(...)
	 * returns a JdbcBuilder2 tied to this instance. of(connection) and of(connection, closeAtEnd)
	 * leave the flags they don't take at their current values, which are false on a fresh builder.
	 */
	public static class JdbcBuilder1 {
		private Connection connection;
		private boolean commitAtEnd;
		private boolean closeAtEnd;
		
		public JdbcBuilder2 of(Connection connection) {
			this.connection = connection;
			return new JdbcBuilder2();
		}
		
		public JdbcBuilder2 of(Connection connection, boolean closeAtEnd) {
			this.connection = connection;
			this.closeAtEnd = closeAtEnd;
			return new JdbcBuilder2();
		}
		
		public JdbcBuilder2 of(Connection connection, boolean commitAtEnd, boolean closeAtEnd) {
			this.connection = connection;
			this.commitAtEnd = commitAtEnd;
			this.closeAtEnd = closeAtEnd;
			return new JdbcBuilder2();
		}
		
		/**
		 * Runs after every terminal call. A commit failure is thrown, and the connection is still
		 * closed when closeAtEnd is set.
		 */
		public void closeConnection() {
			try {
				if(commitAtEnd) {
					connection.commit();
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} finally {
				if(closeAtEnd) {
					closeQuietly(connection);
				}
			}
		}
		
		/**
		 * Holds the SQL text and whichever statement or result set the chosen setup call prepared;
		 * terminal calls use stmt when it is non-null and otherwise use pstmt.
		 */
		public class JdbcBuilder2 {
			private String sql;
			private Statement stmt;
			private PreparedStatement pstmt;
			private ResultSet rs;
		
			/**
			 * The mapper picks a metadata query, for example md -> md.getTables(null, null, "%",
			 * null), and its ResultSet is kept for JdbcBuilder3MD.
			 */
			public JdbcBuilder3MD dbMetaData(FunctionEx<DatabaseMetaData, ResultSet> mapper) {
				try {
					rs = mapper.apply(connection.getMetaData());
					return new JdbcBuilder3MD();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			
			public JdbcBuilder3 sql(String sql) {
				try {
					this.sql = sql;
					stmt = connection.createStatement();
					return new JdbcBuilder3();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			
			/**
			 * Opens a forward-only, read-only cursor that closes at commit; the fetch size hints
			 * how many rows the driver pulls per round trip, for example 500.
			 */
			public JdbcBuilder3 sql(String sql, int cursorFetchSize) {
				try {
					this.sql = sql;
					stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
					stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
					stmt.setFetchSize(cursorFetchSize);
					return new JdbcBuilder3();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			
			/**
			 * The parameter setter runs right away, before any terminal call; a null setter leaves
			 * the parameters unbound.
			 */
			public JdbcBuilder3 sql(String sql, ConsumerEx<PreparedStatement> paramsSetterOptional) {
				try {
					this.sql = sql;
					pstmt = connection.prepareStatement(sql);
					if(paramsSetterOptional != null) {
						paramsSetterOptional.accept(pstmt);
					}
					return new JdbcBuilder3();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			
			public JdbcBuilder3 sql(String sql, int cursorFetchSize, ConsumerEx<PreparedStatement> paramsSetterOptional) {
				try {
					this.sql = sql;
					pstmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
					pstmt.setFetchDirection(ResultSet.FETCH_FORWARD);
					pstmt.setFetchSize(cursorFetchSize);
					if(paramsSetterOptional != null) {
						paramsSetterOptional.accept(pstmt);
					}
					return new JdbcBuilder3();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			
			/**
			 * The given Statement runs sql and is closed by the terminal call, so ownership passes
			 * to the builder.
			 */
			public JdbcBuilder3 statement(Statement stmt, String sql) {
				this.sql = sql;
				this.stmt = stmt;
				return new JdbcBuilder3();
			}
			
			/**
			 * The prepared statement is not closed by the terminal calls, which close only the
			 * statements made by sql(...). The caller keeps ownership of it.
			 */
			public JdbcBuilder3 statement(PreparedStatement pstmt) {
				this.pstmt = pstmt;
				return new JdbcBuilder3();
			}
			
			public class JdbcBuilder3 {
				/**
				 * Statements are closed in the inner finally, then closeConnection runs in the
				 * outer finally, so it runs whether or not execution succeeded.
				 */
				public void execute() {
					try {
						ExceptionUtils.toRTE(() -> {
							try {
								if(stmt != null) {
									stmt.execute(sql);
								} else {
									pstmt.execute();
								}
							} finally {
								stmt = closeQuietly(stmt);
								// A prepared statement made by sql(...) is the builder's own;
								// statement(pstmt) sets no sql, so the caller's stays open.
								if(sql != null) {
									closeQuietly(pstmt);
								}
							}
						});
					} finally {
						closeConnection();
					}
				}
				
				/**
				 * Returns the affected-row count from whichever statement was prepared, with the
				 * same cleanup order as execute.
				 */
				public int update() {
					try {
						return ExceptionUtils.toRTE(() -> {
							try {
								if(stmt != null) {
									return stmt.executeUpdate(sql);
								} else {
									return pstmt.executeUpdate();
								}
							} finally {
								stmt = closeQuietly(stmt);
								if(sql != null) {
									closeQuietly(pstmt);
								}
							}
						});
					} finally {
						closeConnection();
					}
				}
				
				/**
				 * The result set is closed as soon as mapper returns, so mapper must finish
				 * reading it and must not return the ResultSet itself.
				 */
				public <R> R query(FunctionEx<ResultSet, R> mapper) {
					try {
						return ExceptionUtils.toRTE(() -> {
							ResultSet rs = null;
							
							try {
								if(stmt != null) {
									rs = stmt.executeQuery(sql);
								} else {
									rs = pstmt.executeQuery();
								}
								return mapper.apply(rs);
							} finally {
								closeQuietly(rs);
								stmt = closeQuietly(stmt);
								if(sql != null) {
									closeQuietly(pstmt);
								}
							}
						});
					} finally {
						closeConnection();
					}
				}
				
				/**
				 * walkResultSet closes rs, and the finally block in query closes it again; JDBC
				 * treats closing an already closed ResultSet as a no-op.
				 */
				public void forEach(ConsumerEx<ResultSet> consumer) {
					query(rs -> {
						walkResultSet(rs, consumer);
						return null;
					});
				}
				
				public <R> R get(FunctionEx<ResultSet, R> mapper) {
					return get((PredicateEx<ResultSet>) null, mapper);
				}
				
				public <R> R get(PredicateEx<ResultSet> filterOptional, FunctionEx<ResultSet, R> mapper) {
					return query(rs -> mapResultSet1(rs, filterOptional, mapper));
				}
				
				public <R> List<R> getList(FunctionEx<ResultSet, R> mapper) {
					return getList(null, mapper);
				}
				
				public <R> List<R> getList(PredicateEx<ResultSet> filterOptional, FunctionEx<ResultSet, R> mapper) {
					return query(rs -> mapResultSet(rs, filterOptional, mapper));
				}
				
				public List<Map<String, Object>> getListMap(PredicateEx<ResultSet> filterOptional) {
					return query(rs -> mapResultSetToListMap(rs, filterOptional));
				}
			}
			
			/**
			 * Works on the result set captured by dbMetaData. Only query closes the statement and
			 * runs closeConnection; the other calls hand rs to the static helpers, which close it
			 * in every case except get.
			 */
			public class JdbcBuilder3MD {
				public <R> R query(FunctionEx<ResultSet, R> mapper) {
					try {
						return ExceptionUtils.toRTE(() -> {
							try {
								return mapper.apply(rs);
							} finally {
								rs = closeQuietly(rs);
								stmt = closeQuietly(stmt);
							}
						});
					} finally {
						closeConnection();
					}
				}
				
				public void forEach(ConsumerEx<ResultSet> consumer) {
					walkResultSet(rs, consumer);
				}
				
				public <R> R get(FunctionEx<ResultSet, R> mapper) {
					return get((PredicateEx<ResultSet>) null, mapper);
				}
				
				public <R> R get(PredicateEx<ResultSet> filterOptional, FunctionEx<ResultSet, R> mapper) {
					return mapResultSet1(rs, filterOptional, mapper);
				}
				
				public <R> List<R> getList(FunctionEx<ResultSet, R> mapper) {
					return getList(null, mapper);
				}
				
				public <R> List<R> getList(PredicateEx<ResultSet> filterOptional, FunctionEx<ResultSet, R> mapper) {
					return mapResultSet(rs, filterOptional, mapper);
				}
				
				public List<Map<String, Object>> getListMap(PredicateEx<ResultSet> filterOptional) {
					return mapResultSetToListMap(rs, filterOptional);
				}
			}
		}
	}
	
	/**
	 * Closes without failing on null and always returns null, so callers can close and clear a
	 * field in one assignment such as stmt = closeQuietly(stmt); a failing close is rethrown as
	 * RuntimeException.
	 */
	public static ResultSet closeQuietly(ResultSet rs) {
		try {
			if(rs != null) {
				rs.close();
			}
			return null;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Same contract as the ResultSet overload.
	 */
	public static Statement closeQuietly(Statement s) {
		try {
			if(s != null) {
				s.close();
			}
			return null;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Same contract as the ResultSet overload.
	 */
	public static Connection closeQuietly(Connection c) {
		try {
			if(c != null) {
				c.close();
			}
			return null;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
}
