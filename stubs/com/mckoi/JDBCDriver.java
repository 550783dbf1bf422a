// Stand-in for the McKoi database's JDBC driver: hands each jdbc:mckoi: connection on to H2.
package com.mckoi;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * A JDBC driver for <code>jdbc:mckoi:</code> URLs. Each URL names an in-memory H2 database
 * (found through {@link DriverManager}, so H2 must be on the class path) that lives as long as the
 * JVM: <code>jdbc:mckoi://127.0.0.1/pki</code> and <code>jdbc:mckoi:local://pki</code> give two
 * databases. User and password come from the properties or from the URL's
 * <code>?user=..&amp;password=..</code>. Loading the class registers the driver, as a
 * configuration's <code>DBDriver</code> entry does.
 */
public class JDBCDriver implements Driver {

  /**
   * The prefix of the URLs this driver takes.
   */
  public static final String PREFIX = "jdbc:mckoi:";

  static {
    try {
      DriverManager.registerDriver(new JDBCDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Opens a connection to the H2 database the URL names.
   *
   * @param url the <code>jdbc:mckoi:</code> URL
   * @param info user and password
   * @return the H2 connection, or null if the URL is no McKoi URL
   * @throws SQLException if H2 cannot connect
   */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    Properties props = new Properties();
    if (info != null) {
      props.putAll(info);
    }
    String name = url.substring(PREFIX.length());
    int q = name.indexOf('?');
    if (q >= 0) {
      for (StringTokenizer st = new StringTokenizer(name.substring(q + 1), "&"); st.hasMoreTokens();) {
        String param = st.nextToken();
        int eq = param.indexOf('=');
        if (eq > 0) {
          props.setProperty(param.substring(0, eq), param.substring(eq + 1));
        }
      }
      name = name.substring(0, q);
    }
    return DriverManager.getConnection("jdbc:h2:mem:mckoi_" + name.replaceAll("[^A-Za-z0-9]", "_")
      + ";DB_CLOSE_DELAY=-1", props);
  }

  /**
   * @return true for <code>jdbc:mckoi:</code> URLs
   */
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  /**
   * @return no properties beyond user and password
   */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  /**
   * @return 1
   */
  public int getMajorVersion() {
    return 1;
  }

  /**
   * @return 0
   */
  public int getMinorVersion() {
    return 0;
  }

  /**
   * @return false
   */
  public boolean jdbcCompliant() {
    return false;
  }

  /**
   * @throws SQLFeatureNotSupportedException always: the driver does not log through JUL
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("No parent logger");
  }
}
