package iaik.pki.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private String read(InputStream in) throws IOException {
    try {
      byte[] buf = new byte[100];
      return new String(buf, 0, in.read(buf), "UTF-8");
    } finally {
      in.close();
    }
  }

  @Test
  public void openURLStreamReencodesLatin1EscapedFileUrl() throws Exception {
    File file = new File(folder.getRoot(), "caf\u00e9 list.crl");
    FileOutputStream out = new FileOutputStream(file);
    out.write("content".getBytes("UTF-8"));
    out.close();
    String dir = folder.getRoot().toURI().toString();

    // escaped as UTF-8: opened as it is
    assertEquals("content", read(Utils.openURLStream(dir + "caf%C3%A9%20list.crl", null)));
    // escaped as ISO-8859-1: decoded as such and opened again encoded as UTF-8
    assertEquals("content", read(Utils.openURLStream(dir + "caf%E9%20list.crl", null)));
  }

  /** A separator of two characters is cut out whole from the pieces. */
  @Test
  public void splitStringByAttributeDropsTheWholeSeparator() {
    assertArrayEquals(new String[] {"a", "b", "c"}, StringUtil.splitStringByAttribute("a::b::c", "::"));
  }
}
