/*
 * Checks that LogFactory, configured with a node id and log4j properties, passes messages to log4j
 * with their level, node id and transaction id, and applies the category levels the properties
 * set. A Collector appender on the log4j logger records the events that get through.
 */
package iaik.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.DefaultLoggerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

public class LogFactoryTest {

  /** Collects the events that reach log4j. */
  static class Collector extends AppenderSkeleton {
    List events = new ArrayList();
    protected void append(LoggingEvent event) { events.add(event); }
    public void close() {}
    public boolean requiresLayout() { return false; }
  }

  @After
  public void reset() {
    // Restores the default configuration and releases the logs, so the node id and properties a
    // test sets do not carry into the next test.
    LogFactory.configure(new DefaultLoggerConfig());
    LogFactory.releaseAll();
  }

  @Test
  public void messagesReachLog4jWithLevelLogIdAndNodeId() {
    Properties props = new Properties();
    // Root level INFO lets warn and info through and drops debug; test.quiet is raised to ERROR.
    props.setProperty("log4j.rootLogger", "INFO");
    props.setProperty("log4j.logger.test.quiet", "ERROR");
    LogFactory.configure(new DefaultLoggerConfig("node-7", props, null));
    LogFactory.releaseAll();

    Log log = LogFactory.getLog("test.loud");
    Collector collector = new Collector();
    Logger.getLogger("test.loud").addAppender(collector);
    log.warn(new TransactionIdImpl("tx-42"), "something happened", null);
    log.debug(new TransactionIdImpl("tx-42"), "not wanted", null);
    log.info(null, "no transaction", null);

    // Two events: the warning and the info message, which is logged even with a null transaction
    // id. The debug call falls below the INFO root level.
    assertEquals(2, collector.events.size());
    LoggingEvent event = (LoggingEvent) collector.events.get(0);
    assertEquals(Level.WARN, event.getLevel());
    String message = event.getRenderedMessage();
    assertTrue(message, message.indexOf("node-7") >= 0);
    assertTrue(message, message.indexOf("tx-42") >= 0);
    assertTrue(message, message.endsWith("something happened"));
    assertTrue(((LoggingEvent) collector.events.get(1)).getRenderedMessage().endsWith("no transaction"));

    // the properties set the level of another category
    Log quiet = LogFactory.getLog("test.quiet");
    assertFalse(quiet.isWarnEnabled());
    assertTrue(quiet.isErrorEnabled());
  }
}
