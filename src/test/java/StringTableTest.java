/*
 * Loads tables through the running MIDlet and checks plain and indexed lookups, the fallback
 * strings for missing keys and indexes, and word wrapping, then a second file with LF line ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class StringTableTest {

  @Test
  public void loadsLooksUpAndWraps() throws Exception {
    GameCanvasTest.startPhone();
    // test.txt begins with a byte order mark: the text before the first [ that load skips
    StringTable table = new StringTable(LodeRunner.getInstance(), "/test.txt");

    assertEquals("Play test", table.lookup("menu.start"));
    // A missing key returns "null: " plus the key rather than null.
    assertEquals("null: menu.end", table.lookup("menu.end"));
    assertEquals("null: version.start", table.lookup("version.start"));
    assertEquals("null: ignore.hidden", table.lookup("ignore.hidden"));

    assertEquals("Play test", table.lookupAt("menu", 0));
    assertEquals("plain line", table.lookupAt("menu", 1));
    // An index past the last value returns "out: " with the key and index.
    assertEquals("out: menu[2]", table.lookupAt("menu", 2));
    assertEquals("null: level9", table.getValues("level9")[0]);

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // One pixel narrower than "three four" forces those two words onto separate lines, while the
    // shorter pairs still fit.
    String[] lines = table.wrapValue("wrap", font, font.stringWidth("three four") - 1);
    assertArrayEquals(new String[] { "one two", "three", "four", "five six" }, lines);

    // LF line ends, with an empty line
    table = new StringTable(LodeRunner.getInstance(), "/lf.txt");
    assertEquals("Play", table.lookup("menu.start"));
    assertEquals("plain line", table.lookupAt("menu", 1));
  }
}
