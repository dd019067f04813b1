package com.dorravio.logotronic.dbe.services;

import java.sql.Connection;

/**
 * interface for the connection factory
 */
public interface IConnectionFactory
{
	/**
	 * create a new connection as the database system user. use JdbcUtils.closeQuietly(connection) after usage.
	 * @return new Connection
	 * @throws RuntimeException if the connection could not be established
	 */
	public Connection newConnectionSys();

	/**
	 * create a new connection as logo. use JdbcUtils.closeQuietly(connection) after usage.
	 * @return new Connection
	 * @throws RuntimeException if the connection could not be established
	 */
	public Connection newConnectionLogo();

	/**
	 * create a new connection as pps. use JdbcUtils.closeQuietly(connection) after usage.
	 * @return new Connection
	 * @throws RuntimeException if the connection could not be established
	 */
	public Connection newConnectionPps();

	/**
	 * create a new connection with the given username and passwords; use JdbcUtils.closeQuietly(connection) after usage.
	 * @return new Connection
	 * @throws RuntimeException if the connection could not be established
	 */
	public Connection newConnection(String un, String[] pws, String propertyName);
}
