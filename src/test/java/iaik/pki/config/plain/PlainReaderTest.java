/*
 * Parses one fixed text with PlainReader, then checks section lookup and the typed reads of
 * PlainParamReader. The text covers comment lines, blank lines, the "=" and space separators,
 * section names that differ only in case, a key containing a space and a line with no value. The
 * second test expects a distinct error id for each kind of bad or missing value.
 */
package iaik.pki.config.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pki.config.ParserException;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PlainReaderTest {

  /**
   * "[MemoryCertStore]" and "[memorycertstore]" differ only in case. "a b=c" is split at "="
   * rather than at the space. "novalueline" has no separator.
   */
  private static final String TEXT =
      "# comment\n"
    + "; another comment\n"
    + "[Common]\n"
    + "Timeout=60000\n"
    + "DoArchiveAll = TRUE\n"
    + "ChainingMode pkix\n"
    + "Negative=-5\n"
    + "Bad=12x\n"
    + "\n"
    + "[MemoryCertStore]\n"
    + "id=cs-01\n"
    + "[memorycertstore]\n"
    + "id=cs-02\n"
    + "[Odd]\n"
    + "a b=c\n"
    + "novalueline\n";

  @Test
  public void readsSectionsAndTypedValues() throws Exception {
    PlainReader reader = new PlainReader(new ByteArrayInputStream(TEXT.getBytes("UTF-8")));

    // Section lookup ignores case, so "COMMON" finds "[Common]"; the same holds for "odd" below.
    Section common = reader.getSection("COMMON");
    assertEquals(60000L, PlainParamReader.readLong(common, "Timeout", false));
    assertEquals(60000, PlainParamReader.readInt(common, "Timeout", false, true));
    assertTrue(PlainParamReader.readBoolean(common, "DoArchiveAll", false));
    // A missing key read as optional yields false for a boolean, and -1 for an int two lines
    // below.
    assertFalse(PlainParamReader.readBoolean(common, "Missing", true));
    assertEquals("pkix", PlainParamReader.readString(common, "ChainingMode", false));
    assertEquals(-1, PlainParamReader.readInt(common, "Missing", true, true));
    assertNull(PlainParamReader.readString(null, "id", false));
    assertNull(common.getParameter("# comment"));

    // Both sections whose names differ only in case are returned, in file order.
    Section[] stores = reader.getSections("MemoryCertStore");
    assertEquals(2, stores.length);
    assertEquals("cs-01", PlainParamReader.readString(stores[0], "id", false));
    assertEquals("cs-02", PlainParamReader.readString(stores[1], "id", false));

    Section odd = reader.getSection("odd");
    // The key keeps its inner space, and a line without a separator adds no parameter.
    assertEquals("c", odd.getParameter("a b"));
    assertNull(odd.getParameter("novalueline"));
    assertNull(reader.getSection("none"));
  }

  @Test
  public void rejectsBadValues() throws Exception {
    Section common = new PlainReader(new ByteArrayInputStream(TEXT.getBytes("UTF-8")))
      .getSection("common");
    // The int read with the required flag gives one id per case: ":2" for the non-numeric "12x",
    // ":1" for -5 and ":0" for a missing key.
    assertRejected(common, "Bad", "PlainConfigFactory:2");
    assertRejected(common, "Negative", "PlainConfigFactory:1");
    assertRejected(common, "Missing", "PlainConfigFactory:0");
    try {
      // readLong reports the same "12x" with ":1", not ":2", so the ids differ between the int and
      // long readers.
      PlainParamReader.readLong(common, "Bad", false);
      fail("not a long");
    } catch (ParserException e) {
      assertEquals("PlainConfigFactory:1", e.getUniqueId());
    }
  }

  private void assertRejected(Section section, String key, String id) {
    try {
      PlainParamReader.readInt(section, key, false, true);
      fail(key + " accepted");
    } catch (ParserException e) {
      assertEquals(id, e.getUniqueId());
    }
  }
}
