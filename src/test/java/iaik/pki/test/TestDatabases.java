package iaik.pki.test;

/**
 * The JDBC URLs of the test databases (servers from .ci/start-databases; the McKoi URL goes to
 * the stand-in driver in stubs/, which keeps its data in H2 in memory).
 */
public class TestDatabases {

  /** PostgreSQL: env PKI_TEST_POSTGRESQL_URL, by default the local test server. */
  public static final String POSTGRESQL_URL = env("PKI_TEST_POSTGRESQL_URL",
    "jdbc:postgresql://127.0.0.1:15432/pki?user=pki&password=pki");

  /** MariaDB through the MySQL driver: env PKI_TEST_MYSQL_URL, by default the local test server. */
  public static final String MYSQL_URL = env("PKI_TEST_MYSQL_URL",
    "jdbc:mysql://127.0.0.1:13306/pki?user=pki&password=pki");

  /** McKoi: the stand-in driver, loaded here as a configuration's DBDriver entry loads it. */
  public static final String MCKOI_URL = load("com.mckoi.JDBCDriver",
    "jdbc:mckoi://127.0.0.1/pki?user=pki&password=pki");

  private static String load(String driver, String url) {
    try {
      Class.forName(driver);
    } catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
    return url;
  }

  private static String env(String name, String defaultValue) {
    String value = System.getenv(name);
    return value != null ? value : defaultValue;
  }
}
