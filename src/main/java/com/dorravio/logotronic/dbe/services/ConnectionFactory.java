/*
 * Opens JDBC connections for a system user, a user named logo and a user named pps. Each user has
 * two candidate passwords. newConnection first tries the password whose index is stored in the
 * external config under a per-user key. If no index is stored or the attempt fails, it tries index
 * 0 and then index 1, and stores whichever index succeeds. It throws only when both candidates
 * fail.
 */
package com.dorravio.logotronic.dbe.services;

import com.dorravio.base.db.JdbcUtils;
import com.dorravio.base.programming.ConsumerEx;
import com.dorravio.logotronic.dbe.DBExportMain;
import com.dorravio.util.Utils;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * implementation of {@link IConnectionFactory}
 */
public class ConnectionFactory implements IConnectionFactory
{
	private static final String UN_SYS_PG = "postgres";
	private static final String UN_SYS_ORACLE = "sys as sysdba";

	/**
	 * The private newConnection tries index 0 before index 1, so the order of each array sets
	 * which password is attempted first.
	 */
	private static final String[] PWS_SYS = {"<PASSWORD_DEFAULT>", "<PASSWORD_SYS>"};

	private static final String UN_LOGO = "logo";
	private static final String[] PWS_LOGO = {"<PASSWORD_DEFAULT>", "<PASSWORD_LOGO>"};

	private static final String UN_PPS = "pps";
	private static final String[] PWS_PPS = {"<PASSWORD_PPS>", "<PASSWORD_DEFAULT>"};

	@Override public Connection newConnectionSys() {
		// The system user name depends on whether loadConfigs chose PostgreSQL.
		return newConnection(Services.get().getConfigService().isWithPostgres() ? UN_SYS_PG : UN_SYS_ORACLE, PWS_SYS, "pwIndexSys");
	}

	@Override public Connection newConnectionLogo() {
		return newConnection(UN_LOGO, PWS_LOGO, "pwIndexLogo");
	}

	@Override public Connection newConnectionPps() {
		return newConnection(UN_PPS, PWS_PPS, "pwIndexPps");
	}

	/**
	 * @param pws the valid passwords for the given user name.
	 */
	@Override public Connection newConnection(String un, String[] pws, String propertyName) {
		Connection connection = null;

		// Stays -1 in the warning when no index was stored.
		int index = -1;
		try {
			String pw = null;
			String value = Services.get().getConfigService().getConfigExternalValue(propertyName);

			if (value != null) {
				// A non-numeric or out-of-range stored value throws here. It is caught, logged and
				// followed by the full retry.
				index = Integer.parseInt(value);
				pw = pws[index];
			}
			if (pw != null) {
				connection = DriverManager.getConnection(Services.get().getConfigService().getJdbcUrl(), un, pw); // can throw
			}
		} catch (Exception e) {
			DBExportMain.logLn(true, "** warn: connection with remembered pw failed (retrying...) (" + un + "/" + index + "):\n" + Utils.toString(e));
		}
		if (connection == null) {
			// The retry stores the index that succeeded, so the next call tries it first.
			connection = newConnection(un, pws, pwIndexSuccess -> Services.get().getConfigService().setConfigExternalValue(propertyName, "" + pwIndexSuccess));
		}

		return connection;
	}

	/**
	 * @param pws the valid passwords for the given user name.
	 */
	private Connection newConnection(String un, String[] pws, ConsumerEx<Integer> pwIndexSuccess) {
		Connection connection = null;

		String jdbcUrl = Services.get().getConfigService().getJdbcUrl();

		try {
			// Only the first two entries of pws are ever used.
			connection = DriverManager.getConnection(jdbcUrl, un, pws[0]); // can throw
			pwIndexSuccess.accept(0);
		} catch (Exception e) {
			connection = JdbcUtils.closeQuietly(connection);

			try {
				connection = DriverManager.getConnection(jdbcUrl, un, pws[1]); // can throw
				pwIndexSuccess.accept(1);
			} catch (Exception e2) {
				connection = JdbcUtils.closeQuietly(connection);

				e.printStackTrace();
				e2.printStackTrace();

				StringBuilder exceptionsMessageShort = new StringBuilder();
				exceptionsMessageShort.append(e.getClass().getSimpleName()).append("=").append(e.getMessage());
				exceptionsMessageShort.append(", ");
				exceptionsMessageShort.append(e2.getClass().getSimpleName()).append("=").append(e2.getMessage());
				// The message joins both failures, for example "SQLException=msg1,
				// SQLException=msg2".
				throw new RuntimeException(exceptionsMessageShort.toString());  
			}
		}
		return connection;
	}
}
