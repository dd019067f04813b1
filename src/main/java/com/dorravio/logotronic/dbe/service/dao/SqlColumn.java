package com.dorravio.logotronic.dbe.service.dao;

import com.dorravio.logotronic.dbe.services.Services;

import java.sql.Types;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes one select-list entry: a name, an optional JDBC type and type name, and an optional
 * SQL expression. Entries are ordered by name alone, so a sorted set treats two with the same name
 * as duplicates. toColumnNamesString joins a collection into a comma-separated select list.
 */
class SqlColumn implements Comparable<SqlColumn>{
	public final Optional<Integer> dataType;
	public final Optional<String> typeName;
	public final String name;
	/**
	 * Null means the column is read directly by name. Otherwise this expression is selected under
	 * the column's name.
	 */
	public String value;
	
	public SqlColumn(String name, String value) {
		this.dataType = Optional.empty();
		this.typeName = Optional.empty();
		this.name = name;
		this.value = value;
	}
	
	public SqlColumn(Optional<Integer> dataType, Optional<String> typeName, String name, String value) {
		this.dataType = dataType;
		System.out.println(">>> dataType=" + dataType.orElse(null));
		this.typeName = typeName;
		this.name = name;
		this.value = value;
	}

	@Override
	public int compareTo(SqlColumn o) {
		return CMP.compare(this, o);
	}
	
	/**
	 * A null column sorts before any other.
	 */
	public static Comparator<SqlColumn> CMP = (x, y) -> (x == null ? -1 : y == null ? 1 : StringUtils.compare(x.name, y.name));
	
	public static String toColumnNamesString(Collection<SqlColumn> column, String mainTableAlias) {
		return String.join(", ", column.stream().map(e -> {
			String castSuffix = "";
			System.out.println(">>>  isPg=" + Services.get().getConfigService().isWithPostgres() + " isPresent=" + e.dataType.filter(e2 -> e2.equals(Types.BIT)).isPresent() + " notEmpty=" + (e.value == null || e.value != null && e.value.length() > 0));
			// on Postgres, BIT columns are cast to int
			if( Services.get().getConfigService().isWithPostgres() &&
					e.dataType.filter(e2 -> e2.equals(Types.BIT)).isPresent() &&
					(e.value == null || (e.value != null && e.value.length() > 0)) 
					) {
				castSuffix = "::int";
			}
			String ret;
			// Without an alias, a column with a null value is written as its bare name.
			if( mainTableAlias != null )
				ret = e.value == null ? mainTableAlias + "." + e.name + castSuffix : e.value + castSuffix + " as " + e.name;
			else
				ret = e.value == null ? e.name + castSuffix : e.value + castSuffix + " as " + e.name;
			
			return ret;
		}).collect(Collectors.toList()));
	}
}
