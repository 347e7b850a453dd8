/*
 * Shared singleton that caches SWT images and fonts, plus static text helpers built on regular
 * expressions and number formats. Images load from the classpath under the MapVizard resources
 * folder and are cached by name; fonts are created for the device given to setDevice and cached by
 * a name-size-style key. The static initializer compiles one pattern that pulls four numbers out
 * of free text and one that splits a guidance CSV line into six fields, and it prepares US and
 * German number formats that allow up to six fraction digits.
 */
package com.galrodor.map.geomap.app.MapVizard;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class Utils {
  /**
   * Matches optional digits, at most one dot or comma, then optional digits; since every part is
   * optional it also matches the empty string.
   */
  final static String GUIDANCE_CSV_NUMBER = "([0-9]*[\\.,]?[0-9]*)";
  final static String GUIDANCE_CSV_SEPARATOR = "[\t; ]";
  final static String PATTERN_NUMBER = "([0-9]*[\\.,]?[0-9]*)";
  final static String PATTERN_SEPARATOR = "[\t; ]";
  final static String WHITESPACE_CHARS = "\\s*?";

  /**
   * The single instance returned by getUtils; the image and font caches are held on it.
   */
  final static Utils INSTANCE = new Utils();
  static Pattern pos_pattern = null;
  static Pattern guidance_csv_line = null;

  public static NumberFormat format_6_us = null;
  public static NumberFormat format_6_de = null;

  Device device = null;
  Hashtable fonts  = new Hashtable();
  Hashtable images = new Hashtable();

  public static final Utils getUtils(){
    return Utils.INSTANCE;
  }

  static {
    // create regular expression pattern for position search
    pos_pattern = Pattern.compile(
      PATTERN_NUMBER+PATTERN_SEPARATOR+"*"+
      PATTERN_NUMBER+PATTERN_SEPARATOR+"*"+
      PATTERN_NUMBER+PATTERN_SEPARATOR+"*"+
      PATTERN_NUMBER+
      WHITESPACE_CHARS);

    // Groups are: the leading digits, two numbers, a rule id taking any text, then a quoted rule
    // and a quoted description. Because the groups are greedy, a field can keep embedded quotes.
    guidance_csv_line = Pattern.compile(
      "([0-9]*)"+GUIDANCE_CSV_SEPARATOR+"*"+
      GUIDANCE_CSV_NUMBER+GUIDANCE_CSV_SEPARATOR+
      GUIDANCE_CSV_NUMBER+GUIDANCE_CSV_SEPARATOR+
      "(.*)"+GUIDANCE_CSV_SEPARATOR+
      "\"(.*)\""+GUIDANCE_CSV_SEPARATOR+
      "\"(.*)\""+GUIDANCE_CSV_SEPARATOR+"?"+
      WHITESPACE_CHARS);

    // Up to six fraction digits, formatted with US and German separators respectively.
    Utils.format_6_us = NumberFormat.getInstance(Locale.US);
    Utils.format_6_us.setMaximumFractionDigits(6);

    Utils.format_6_de = NumberFormat.getInstance(Locale.GERMANY);
    Utils.format_6_de.setMaximumFractionDigits(6);

  }

  public void setDevice(Device device) {
    this.device = device;
  }

  /**
   * Throws a RuntimeException naming the resource path when it is not on the classpath. The stream
   * is closed in finally even when ImageData fails to decode it.
   */
  protected Image loadResourceImage(String file) {

    String s = "com/galrodor/map/geomap/app/MapVizard/resources/"+file;

    InputStream in = Utils.class.getClassLoader().getResourceAsStream(s);

    if (in == null) {

      throw new RuntimeException("image resource '" + s + "' not found");

    }

    ImageData data;
    try {
      data = new ImageData(in);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Image image = new Image(null,data);

    return image;
  }

  /**
   * The first request loads the image and later requests with the same name return the same cached
   * Image.
   */
  public Image getResourceImage(String name) {

    Image image = (Image)this.images.get(name);
    if (image == null) {

      image = this.loadResourceImage(name);
      this.images.put(name, image);

    }

    return image;
  }

  /**
   * Uses the device passed to setDevice, so that must be called before fonts are requested.
   */
  protected Font loadFont(String name, int size, int style) {

    return new Font(device,new FontData(name, size, style));

  }

  public Font getFont(String name, int size, int style) {

    // The cache key joins the three values, for example "Arial-10-1", so each distinct combination
    // of name, size and style creates its own Font.
    String font_id = name+"-"+size+"-"+style;

    Font font = (Font)this.fonts.get(font_id);
    if (font == null) {

      font = this.loadFont(name,size,style);
      this.fonts.put(font_id, font);

    }

    return font;
  }

  /**
   * Clips only when the string is longer than prefix + suffix + 3. For example, a 20-character
   * value with prefix 5 and suffix 4 exceeds 12 and becomes 5 chars + "..." + last 4 chars, which
   * is 12 chars.
   */
  public static String clipString(String value, int prefix_length, int suffix_length){

    if (value.length() > prefix_length + suffix_length + 3) {
      return value.substring(0,prefix_length)+"..."+value.substring(value.length() - suffix_length);
    }

    return value;
  }

  /**
   * The pattern can match an empty string, so find succeeds at the earliest position and some
   * groups may be empty. If matching throws, the exception is printed and any unfilled entries
   * stay null.
   */
  public static String[] getPositions(String value){

    String[] positions = new String[4];

    try {

      Matcher pos_matcher = Utils.pos_pattern.matcher(value);
      pos_matcher.find();

      positions[0] = pos_matcher.group(1);
      positions[1] = pos_matcher.group(2);
      positions[2] = pos_matcher.group(3);
      positions[3] = pos_matcher.group(4);

    } catch(Exception e) {

      e.printStackTrace();

    }

    return positions;
  }

  /**
   * Returns null when parsing throws, for example when group is called after find found no match;
   * callers must check for null.
   */
  public static GuidanceCsvLine getCellsFromCsv(String value){

    GuidanceCsvLine line;

    try {

      Matcher pos_matcher = Utils.guidance_csv_line.matcher(value);
      pos_matcher.find();

      line = new GuidanceCsvLine(
         pos_matcher.group(1),
         pos_matcher.group(2),
         pos_matcher.group(3),
         pos_matcher.group(4),
         pos_matcher.group(5),
         pos_matcher.group(6));

    } catch(Exception e){

      e.printStackTrace();
      line = null;

    }

    return line;
  }

  /**
   * Prints two parsed sample lines to standard error; the first sample has an extra quote inside
   * its rule field.
   */
  public static void main(String[] args){

    GuidanceCsvLine line = Utils.getCellsFromCsv(
      "0;48.515979;9.062691;2;\"---------\"--------8\";\"geradeaus weiter auf Bebelstraße halten\"");
    System.err.println(line.number+" "+line.longitude+" "+line.latitude+" "+line.ruleId+" "+line.rule+" "+line.description);

    line = Utils.getCellsFromCsv(
      "0;48.774564;9.145187;2;\"-----------------8\";\"geradeaus weiter auf Bebelstraße halten\"");

    System.err.println(line.number+" "+line.longitude+" "+line.latitude+" "+line.ruleId+" "+line.rule+" "+line.description);

  }
}
