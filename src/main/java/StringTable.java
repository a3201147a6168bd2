/*
 * Parses a UTF-8 resource of bracketed sections into a table that maps each section name to an
 * array of its non-blank lines, after ${...} expansion. load reads the bytes, decodes them, keeps
 * the file's base name as the locale for app.locale, and then splits the text into sections.
 * Lookups take a whole line by position or the value after '=' for a matching key; misses and
 * errors return marker strings instead of throwing. wrapEntry passes a looked-up line to wrapLines
 * to fit it to a font width.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * An I/O-enabled wrapper for a Hashtable that offers string/tuple mappings via
 * resource files (constructor) as well as at run-time (empty constructor and/or
 * via load()).
 */

public class StringTable { 

  Hashtable entries = new Hashtable();
  /**
   * Cleared at the start of each expandProperties call; its result is copied out with toString.
   */
  StringBuffer buffer = new StringBuffer();

  /**
   * Set by load from the file's base name, e.g. "/lang/en.txt" gives "en".
   */
  String locale = null;

  public StringTable() { }
  
  public StringTable(MIDlet midlet, String filename) throws IOException { 
    load(midlet, filename);
  }

  public void load(MIDlet midlet, String filename) throws IOException {
    int    pos          = 0;
    int    nextPos      = 0;
    String entry        = null;
    String name         = null;
    Vector segments     = new Vector();
    
    String text         = decodeUtf8(filename);
    locale              = fileBaseName(filename);

    // Each pass takes one line, from pos up to the next newline, dropping a trailing carriage
    // return; the pass that finds no newline handles the last line and then ends the loop.
    while (true) {
      nextPos = text.indexOf("\n", pos);

      entry = text.substring(pos, (nextPos == -1 ? text.length() : nextPos - (text.startsWith("\r", nextPos - 1) ? 1 : 0)));
      
      // The last line has no newline after it, so it is added to the open section here, before the
      // flush below stores that section.
      if (nextPos == -1) {
        if (name != null && entry != null && entry.trim().length() > 0) {
          segments.addElement(expandProperties(entry, midlet));
        }
      }
     
      // A [name] header, or the end of the text, closes the open section: its lines are stored
      // under its name, replacing any earlier section with that name.
      if ((entry.startsWith("[") && entry.endsWith("]")) || nextPos == -1) {
        if (name != null && segments.size() > 0) {
          String[] entries = new String[segments.size()];
          segments.copyInto(entries); 
          segments = new Vector();
          this.entries.put(name, entries);
        }
        
        if (nextPos == -1) {
          break;
        } else if (entry.equals("[version]") || entry.equals("[ignore]")) {
          name = null;
        } else { 
          entry = entry.substring(1, entry.length() - 1);
          name = entry;
          segments = new Vector();
        }
      } else if (name != null && entry != null && entry.trim().length() > 0) {
        segments.addElement(expandProperties(entry, midlet));
      }
     
      pos = nextPos + 1;
    }
  }
   
  String fileBaseName(String filename) {
    // Keeps the text after the last slash, then the text before the first dot, e.g.
    // "/res/de.lang.txt" gives "de".
    if (filename.indexOf('/') != -1) {
      filename = filename.substring(filename.lastIndexOf('/') + 1, filename.length());
    }
    if (filename.indexOf('.') != -1) {
      filename = filename.substring(0, filename.indexOf('.'));
    }
    return filename; 
  }
  
  // -128 to 127 signed, -1 == 255 == 0xFF
  String decodeUtf8(String filename) throws IOException {

    byte[] buffer = readResource(filename);

    if (buffer == null) {
      throw new IOException("resource not found: " + filename); 
    }
    
    char[] chars = new char[buffer.length];
    
    int pos = 0;
    int charCount = 0;
    int len = buffer.length;
    
    while (pos < len) { 

      // The top four bits of the lead byte give the sequence length: 0-7 means one byte, 12-13 two
      // and 14 three; any other lead, and any truncated or malformed sequence, makes the whole
      // buffer decode with the platform default encoding instead.
      switch ((buffer[pos] & 0xff) >> 4) { 
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          pos++;
          chars[charCount++] = (char)(buffer[pos - 1] & 0xff);
          break;
          
        case 12:
        case 13:
          pos += 2;

          if (pos > len) {
            return new String(buffer, 0, len);
          }
          
          int b2 = buffer[pos-1];
          
          if ((b2 & 0xC0) != 0x80) {
            return new String(buffer, 0, len);
          }

          // E.g. bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
          chars[charCount++] = (char)(((buffer[pos-2] & 0x1F) << 6) |
                                      (buffer[pos-1] & 0x3F));
          break;
          
        case 14:
          pos += 3;

          if (pos > len) {
            return new String(buffer, 0, len);
          }
          
          int b3 = buffer[pos-2];
          int b4 = buffer[pos-1];

          if ((b3 & 0xC0) != 0x80 || (b4 & 0xC0) != 0x80) {
            return new String(buffer, 0, len);
          }
          
          chars[charCount++] = (char)(((buffer[pos-3] & 0x0F) << 12) |
                                      ((buffer[pos-2] & 0x3F) << 6)  |
                                      ((buffer[pos-1] & 0x3F) << 0));
          break;


        default:
          return new String(buffer, 0, len);
      } 
    }

    
    // Drops everything before the first '[', such as a byte-order mark; the text is empty if there
    // is no '['. The fallback returns above keep such leading text.
    int positionOfFirstBracket = 0;
    while (positionOfFirstBracket < charCount && chars[positionOfFirstBracket] != '[') {
      ++positionOfFirstBracket;
    }
    
    return new String(chars, positionOfFirstBracket, charCount - positionOfFirstBracket);
  }

  /**
   * Returns the resource's bytes, read one at a time, or null if the resource is absent or reading
   * fails; both streams are closed in finally.
   */
  byte[] readResource(String filename) { 
    InputStream in = null;
    ByteArrayOutputStream out = null;
    byte[] b = null;
    
    try {
      in = getClass().getResourceAsStream(filename);
      
      if (in != null) {
        out = new ByteArrayOutputStream();

        int val = in.read();
        
        while (val >= 0) {
          out.write(val);
          val = in.read();
        }

        b = out.toByteArray();
      }
    } catch (Exception e) { 
    } finally {
      try { if (in  != null) in.close(); } catch (Exception e) { }
      try { if (out != null) out.close(); } catch (Exception e) { }
    }

    return b;
  }
  
  // Replaces ${name} with the MIDlet property of that name, or the locale for app.locale.
  String expandProperties(String propString, MIDlet midlet) {
    buffer.setLength(0);
    
    int s          = 0;
    int e          = -1;

    String name    = null;
    
    // e marks the end of the previous placeholder, so each pass copies the literal text in
    // between; it starts at -1 so the first copy begins at index 0.
    while ((s = propString.indexOf("${", e + 1)) != -1) {
      buffer.append(propString.substring(e + 1, s));
      
      e = propString.indexOf("}", s);
      
      if (e == -1) {
        buffer.append(propString.substring(s));
        return buffer.toString();
      }

      name = propString.substring(s + 2, e);

      // MIDlet properties take precedence over app.locale, and an unknown name expands to nothing,
      // e.g. "v${x}1" with no property x becomes "v1".
      if (midlet != null && midlet.getAppProperty(name) != null) {
        buffer.append(midlet.getAppProperty(name));
      } else if (name.equals("app.locale")) {
        buffer.append(locale);
      }
    }

    buffer.append(propString.substring(e + 1));
    
    return buffer.toString();
  }

  public String lookup(String token) {
    try {
      if (token == null) {
        throw new NullPointerException("key is null");
      }
      
      if (token.indexOf(".") == -1) {
        return lookupAt(token, 0);
      }
      // Splits at the first dot, e.g. "menu.start" searches section menu for a line whose text
      // before '=' trims to "start".
      String name   = token.substring(0, token.indexOf("."));
      String entry  = token.substring(token.indexOf(".") + 1, token.length());
      
      if (entries.get(name) == null) {
        return "null: " + token;
      }
      
      String[] segments = (String[]) entries.get(name);
      
      for (int i = 0; i < segments.length; i++) {
        if (segments[i].indexOf("=") != -1) {
          if (segments[i].substring(0, segments[i].indexOf("=")).trim().equals(entry)) {
            return segments[i].substring(segments[i].indexOf("=") + 1, segments[i].length()).trim();
          }
        }
      }
      return "null: " + token;
    } catch (Exception e) { 
      return "error: " + token; 
    }
  }

  public String lookupAt(String token, int offset) {
    try {
      
      if (token == null) {
        throw new NullPointerException("key is null");
      }
      
      if (entries.get(token) == null) {
        return "null: " + token + "[" + offset + "]";
      }
      
      String[] segments = (String[]) entries.get(token);

      // An offset past the end gives an "out:" marker; a negative offset throws and gives
      // "error:".
      if (offset >= segments.length) {
        return "out: " + token + "[" + offset + "]";
      }
      
      // Lines without '=' come back whole and untrimmed; other lines return the trimmed text after
      // the first '='.
      if (segments[offset].indexOf("=") == -1) {    
        return segments[offset];
      } else {
        return segments[offset].substring(segments[offset].indexOf("=") + 1,
                                          segments[offset].length()).trim();
      }
    } catch (Exception e) { 
      return "error: " + token + "[" + offset + "]";
    }
  }
  
  public String[] getValues(String token) {
    try {
      
      if (token == null) {
        throw new NullPointerException("key is null");
      }
      
      if (entries.get(token) == null) {
        return new String[] { "null: " + token };
      }

      // Returns the stored array itself, so a caller's changes to it show up in later lookups.
      return (String[]) entries.get(token);
    } catch (Exception e) { 
      return new String[] { "error: " + token };
    }
  }
  
  public String[] wrapEntry(String token, int offset, Font font, int maxWidth) { 
    try {
      if (token == null) {
        throw new NullPointerException("key is null");
      }

      // A missing entry reaches wrapLines as marker text such as "null: name[0]" and is wrapped
      // like any other value.
      String[] lines = wrapLines(lookupAt(token, offset), font, maxWidth);
      
      if (lines == null) {
        return new String[] { "null: " + token };
      }
      
      return lines;
    } catch (Exception e) { 
      return new String[] { "error: " + token };
    }
  }
  
  public String[] wrapValue(String token, Font font, int maxWidth) {
    return wrapEntry(token, 0, font, maxWidth);
  }
  
  // Splits at the literal two-character sequences \n or \r, then word-wraps each part to maxWidth.
  String[] wrapLines(String str, Font font, int maxWidth) {
    int offset = 0;
    int lastOffset = 0;
    int len = str.length();

    int start = 0;
    
    Vector lines = new Vector();
    String line = "";
    String word = "";
    
    while (true) {
      // Uses whichever of the two escape sequences comes first; start then skips its two
      // characters, e.g. a, backslash, n, b yields "a" and "b".
      offset = str.indexOf("\\n", lastOffset);

      lastOffset = str.indexOf("\\r", lastOffset);
      if (lastOffset != -1 && (offset == -1 || lastOffset < offset)) {
        offset = lastOffset;
      }
      
      if (offset == -1) {
        break;
      }
      
      lines.addElement(str.substring(start, offset));
      
      start = offset + 2;
      lastOffset = start;
    }

    lines.addElement(str.substring(start, len));
    
    String[] rawLines = new String[lines.size()];

    lines.copyInto(rawLines);
    
    lines = new Vector();

    for (int rawIndex = 0; rawIndex < rawLines.length; rawIndex++) {
      lastOffset = 0;
      line = "";
      word = "";
      int length = rawLines[rawIndex].length();
  
      while (true) {
        offset = rawLines[rawIndex].indexOf(" ", lastOffset);
  
        if (offset == -1) {
          break; 
        }
  
        word = rawLines[rawIndex].substring(lastOffset, offset); 

        // A word that would push the line past maxWidth starts a new line; the width test always
        // counts a separating space.
        if (font.stringWidth(line + " " + word) > maxWidth) {
          lines.addElement(line);
          line = word;
        } else {
          line += (lastOffset == 0 ? "" : " ") + word; 
        }
  
        lastOffset = offset + 1;
      }
    
      // Handles the text after the last space; when it fits it is joined with one space, so a raw
      // line "ok" with no spaces yields " ok".
      word = rawLines[rawIndex].substring(lastOffset, length); 
      
      if (font.stringWidth(line + " " + word) > maxWidth) {
        lines.addElement(line); 
        if (word != null && word.trim().length() != 0) {
          lines.addElement(word);
        }
      } else {
        lines.addElement(line + " " + word); 
      }
    }

    String[] output = new String[lines.size()];
    lines.copyInto(output);
    
    return output;
  }

  public String[] getRawValues(String name) {
    // Returns null for an unknown name, whereas getValues returns a marker.
    return (String[]) entries.get(name);
  }

  public String[] getValuesWithDefaults(String name, String[] strings, String[] strings1) {
    
    return getRawValues(name);
  }

}
