/*
 * Describes one database column by schema, table and column name, with an optional JDBC type code
 * and type name. Equality and hashing use the three names only, while ordering uses schema and
 * table only. So two columns of the same table compare as 0 yet are not equal, and the type fields
 * never affect any of the three.
 */
package com.dorravio.logotronic.dbe;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/** Model class for the metadata of a database column. */
public class DBColumnInfo implements Comparable<DBColumnInfo> {

	public final Optional<Integer> dataType;
	public final Optional<String> typeName;

	public final String schemaName;
	public final String tableName;
	public final String columnName;

	/**
	 * Both type fields are set to Optional.empty(), so readers must handle absent type
	 * information.
	 */
	public DBColumnInfo(String schemaName, String tableName, String columnName) {
		this.dataType = Optional.empty();
		this.typeName = Optional.empty();
		
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.columnName = columnName;
	}

	/**
	 * A null dataType or typeName becomes Optional.empty() instead of failing.
	 */
	public DBColumnInfo(Integer dataType, String typeName, String schemaName, String tableName, String columnName) {
		this.dataType = Optional.ofNullable(dataType);
		this.typeName = Optional.ofNullable(typeName);
		
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.columnName = columnName;
	}

	/**
	 * The column name is not compared, so a stable sort groups columns by schema and table but
	 * keeps their incoming order within a table.
	 */
	@Override
	public int compareTo(DBColumnInfo other) {
		return new CompareToBuilder()
				.append(schemaName, other.schemaName)
				.append(tableName, other.tableName)
				.toComparison();
	}

	@Override
	public int hashCode() {
		return Objects.hash(columnName, schemaName, tableName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DBColumnInfo))
			return false;
		DBColumnInfo other = (DBColumnInfo) obj;
		return Objects.equals(columnName, other.columnName) && Objects.equals(schemaName, other.schemaName)
				&& Objects.equals(tableName, other.tableName);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("schemaName", schemaName)
				.append("tableName", tableName)
				.append("columnName", columnName)
				.build();
	}

}
