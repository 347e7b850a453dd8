/*
 * Turns text input into tokens for the SDF parser and runs the embedded control instructions along
 * the way. read() draws characters from current_reader; an include pushes the current reader onto
 * reader_stack and switches to the new resource, and at end of input the finished stream is closed
 * and the previous reader is resumed. Conditional instructions push Booleans on if_stack and are
 * evaluated against the root node's namespace, and while the top is false nextToken skips ordinary
 * characters. Each reader keeps one character of pushback, and the Lexer keeps one token of
 * pushback in unread_token.
 */
package com.galrodor.sdf.parser;

import com.galrodor.debug.Debug;
import com.galrodor.sdf.SDFNodeSimple;
import com.galrodor.sdf.input.StreamFactory;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

public class Lexer
{
  public static final String INCLUDE = "include";
  private static final String RESOURCE = "resource";
  private static final String NO_RESOURCE = "<no resource>";
  private static final String LINE = "line";
  private static final String PRINT = "print";

  private static final String IFDEF    = "ifdef";
  private static final String IFNDEF   = "ifndef";
  private static final String IF       = "if";
  private static final String IFEXISTS = "ifexists";
  private static final String IFNEXISTS= "ifnexists";
  private static final String ELSE     = "else";
  private static final String ENDIF    = "endif";

  /**
   * These tables are indexed directly with a char, so a character code above 255 from the input
   * would throw ArrayIndexOutOfBoundsException in isIdentifier, getIdentifier and nextToken.
   */
  private static boolean[] IS_WHITESPACE = null;
  private static boolean[] IS_IDENTIFIER_START = null;
  private static boolean[] IS_IDENTIFIER_PART = null;

  private static final int CHAR_ARRAY_SIZE = 8192;

  /**
   * Scratch buffer shared by getIdentifier, getControlInstruction and getString. A token that
   * reaches CHAR_ARRAY_SIZE characters throws, so at most 8191 characters fit.
   */
  private char[] charArray = new char[CHAR_ARRAY_SIZE];

  private StreamFactory streamFactory = null;

  /**
   * One-slot token pushback; type TYPE_NONE means the slot is empty, and nextToken drains it
   * before reading any input.
   */
  private Token unread_token = new Token();

  /**
   * Per-input state, so that line numbers, the resource name and a pushed-back character survive
   * while an included resource is being read.
   */
  class ReaderInfo
  {
    InputStream input = null;
    String resource_string = null;
    int line_number = 1;
    int unread_char = -1;

    public ReaderInfo()
    {
    }

    public ReaderInfo(InputStream input, String resource_string)
    {
      this.input = input;
      this.resource_string = resource_string;
      this.line_number = 1;
      this.unread_char = -1;
    }

  }

  /**
   * Holds one Boolean per open if; true means the block is active. Inside a disabled block every
   * nested if pushes false, which keeps endif pairing correct and keeps the whole nested region
   * off.
   */
  private Stack if_stack = new Stack();
  /**
   * Toggled by each masking character seen while disabledByIf is true.
   */
  boolean masked = false;

  /**
   * Maps resource names to an Integer; a resource already present is skipped, so each resource is
   * included at most once per Lexer.
   */
  private Hashtable included_resources = new Hashtable();

  /**
   * Suspended readers of resources that performed an include, resumed in last-in first-out order
   * by read().
   */
  private Stack reader_stack = new Stack();

  private ReaderInfo current_reader = null;

  /**
   * Lookup tables indexed by char code, covering codes 0 to 255.
   */
  static
  {
    int i;
    IS_WHITESPACE = new boolean[256];
    IS_IDENTIFIER_START = new boolean[256];
    IS_IDENTIFIER_PART = new boolean[256];
    for (i = 0; i < IS_WHITESPACE.length; i++) {
      IS_WHITESPACE[i] = (" \t\n\r".indexOf(i) >= 0);
    }
    for (i = 0; i < IS_IDENTIFIER_START.length; i++) {
      // Identifier starts include digits and the characters *?|!; identifier parts additionally
      // allow '.', so dotted names lex as one identifier.
      IS_IDENTIFIER_START[i] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqurstuvwxyz_0123456789*?|!".indexOf(i) >= 0);
    }
    for (i = 0; i < IS_IDENTIFIER_PART.length; i++) {
      IS_IDENTIFIER_PART[i] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqurstuvwxyz_0123456789*?|!.".indexOf(i) >= 0);
    }
  }

  public Lexer()
  {
  }

  public Lexer(InputStream input, String resource_string, StreamFactory streamFactory)
  {
    this.streamFactory = streamFactory;
    current_reader = new ReaderInfo(input, resource_string);
  }

  public final ParseException createParseException(String reason)
  {
    return new ParseException(getCurrentResourceString(), getCurrentLineNumber(), reason);
  }

  public final String getCurrentResourceString()
  {
    return (current_reader != null ? current_reader.resource_string : NO_RESOURCE);
  }

  private final void setCurrentResourceString(String resource)
  {
    if (current_reader != null) {
      current_reader.resource_string = resource;
    }
  }

  public final int getCurrentLineNumber()
  {
    return (current_reader != null ? current_reader.line_number : -1);
  }

  private final void setCurrentLineNumber(int number)
  {
    if (current_reader != null) {
      current_reader.line_number = number;
    }
  }

  private final void incCurrentLineNumber()
  {
    if (current_reader != null) {
      current_reader.line_number++;
    }
  }

  /**
   * Returns a pending unread_char first. At the end of the current stream it closes that stream
   * and pops the including reader, then loops to read from it. It returns -1 only once
   * reader_stack is empty.
   */
  private final int read() throws Exception
  {
    while(true) {
      if (current_reader != null) {
        int result;

        if (current_reader.unread_char >= 0) {
          result = current_reader.unread_char;
          current_reader.unread_char = -1;
          return result;
        } else {
          result = current_reader.input.read();
          if (result != -1) {
            return result;
          }

          current_reader.input.close();
        }
      }

      if (reader_stack.empty()) {
        break;
      }

      current_reader = (ReaderInfo)reader_stack.pop();
    }

    return -1;
  }

  /**
   * Only one token can be pending; a second unread before the next nextToken throws.
   */
  public final void unread(Token t) throws Exception
  {
    // type 0 marks an empty unread slot
    if (unread_token.type != Token.TYPE_NONE) {
      throw new Exception("multiple unreads not supported");
    }

    unread_token.copyFrom(t);
  }

  /**
   * Returns true for an empty string, because the loop body never runs.
   */
  public final static boolean isIdentifier(String name)
  {
    int length = name.length();
    for (int i=0; i<length; i++) {
      if (i == 0) {
        if (!IS_IDENTIFIER_START[name.charAt(i)]) {
          return false;
        }
      } else {
        if (!IS_IDENTIFIER_PART[name.charAt(i)]) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * nextToken places the first character in unread_char before calling, so it is consumed here. If
   * that character cannot start an identifier, it is put back and the buffer stays empty. The
   * first character that is not an identifier part is pushed back for the next read.
   */
  private final void getIdentifier(StringBuffer buffer) throws Exception
  {
    buffer.setLength(0);

    int c;
    char ch;

    if ((c = current_reader.unread_char) >= 0) {
      current_reader.unread_char = -1;
    } else {
      c = read();
    }

    if (c < 0) {
      return;
    }

    ch = (char)c;

    if (!IS_IDENTIFIER_START[ch]) {
      current_reader.unread_char = c;
      return;
    }

    synchronized(charArray) {
      int index = 0;

      charArray[index++] = ch;

      while (index < CHAR_ARRAY_SIZE) {
        if ((c = read()) == -1) {
          break;
        }

        ch = (char)c;
        if (!IS_IDENTIFIER_PART[ch]) {
          current_reader.unread_char = c;
          break;
        }

        charArray[index++] = ch;
      }

      if (index >= CHAR_ARRAY_SIZE) {
        throw new Exception("size of identifier exceeded ("+CHAR_ARRAY_SIZE+")");
      }

      buffer.append(charArray, 0, index);
    }
  }

  private final void getReference(StringBuffer buffer) throws Exception
  {
    getIdentifier(buffer);
  }

  /**
   * Collects the characters after an opening CHAR_CONTROL up to the closing CHAR_CONTROL, which is
   * consumed but not stored. End of input before the closing mark throws a ParseException.
   */
  private final void getControlInstruction(StringBuffer buffer) throws Exception
  {
    int c;

    buffer.setLength(0);

    synchronized(charArray) {
      int index = 0;

      while (index < CHAR_ARRAY_SIZE) {
        if ((c = read()) == -1) {
          throw createParseException("Unexpected EOF when reading control instruction");
        }

        if ((char)c == SDFParserSimple.CHAR_CONTROL) {
          break;
        }

        charArray[index++] = (char)c;
      }

      if (index >= CHAR_ARRAY_SIZE) {
        throw new Exception("size of identifier exceeded ("+CHAR_ARRAY_SIZE+")");
      }

      buffer.append(charArray, 0, index);
    }
  }

  /**
   * Either masking character ends the string, whichever one opened it. The closing character is
   * consumed, and embedded newlines still advance the line number.
   */
  private final void getString(StringBuffer buffer) throws Exception
  {
    int c;

    buffer.setLength(0);

    synchronized(charArray) {
      int index = 0;

      while (index < CHAR_ARRAY_SIZE) {
        if ((c = read()) == -1) {
          throw createParseException("Unexpected EOF when reading value");
        }

        if ((char)c == SDFParserSimple.CHAR_MASKING1 || (char)c == SDFParserSimple.CHAR_MASKING2) {
          break;
        }

        if ((char)c == '\n') {
          incCurrentLineNumber();
        }

        charArray[index++] = (char)c;
      }

      if (index >= CHAR_ARRAY_SIZE) {
        throw new Exception("size of identifier exceeded ("+CHAR_ARRAY_SIZE+")");
      }

      buffer.append(charArray, 0, index);
    }
  }

  /**
   * True only when the innermost if evaluated false; an empty stack means everything is active.
   */
  private final boolean disabledByIf()
  {
    return (if_stack.empty() ? false : ((Boolean)if_stack.peek()).booleanValue() == false);
  }

  /**
   * After trimming, text wrapped in double quotes is returned without them, for example "abc"
   * gives abc. Anything else is looked up relative to node's full name; it returns null when
   * undefined and throws when the value is not a String.
   */
  private final String resolveValue(String argStr, SDFNodeSimple root, SDFNodeSimple node) throws Exception
  {
    String result;

    argStr = argStr.trim();

    if (argStr.startsWith("\"") && argStr.endsWith("\"")) {
      result = argStr.substring(1, argStr.length()-1);
    } else {
      Object value = root.getTraverseNamespace(node.getFullName(), argStr);
      if (value != null) {
        if (value instanceof String) {
          result = (String)value;
        } else {
          throw createParseException("Value in '"+argStr+"\" is not a string value");
        }
      } else {
        result = null;
      }
    }

    return result;
  }

  /**
   * "!=" is searched first because it also contains "=". The reference test leftStr == rightStr
   * makes two undefined sides compare equal. For example, x="1" with x undefined gives null
   * against 1, so the result is false; x!="1" gives true.
   */
  private final boolean checkProperty(String property, SDFNodeSimple root, SDFNodeSimple node) throws Exception
  {
    String leftStr, rightStr;
    boolean result;

    int index;

    index = property.indexOf("!=");

    // !=-style comparisson
    if (index >= 0) {
      leftStr = resolveValue(property.substring(0, index), root, node);
      rightStr = resolveValue(property.substring(index+2, property.length()), root, node);

      if (leftStr == rightStr) {
        result = false;
      } else if (leftStr == null || rightStr == null) {
        result = true;
      } else {
        result = !leftStr.equals(rightStr);
      }

    // normal '=' comparisson
    } else {
      index = property.indexOf("=");

      if (index < 0) {
        throw createParseException("Malformed if-test ("+property+")");
      }

      leftStr = resolveValue(property.substring(0, index), root, node);
      rightStr = resolveValue(property.substring(index+1, property.length()), root, node);

      if (leftStr == rightStr) {
        result = true;
      } else if (leftStr == null || rightStr == null) {
        result = false;
      } else {
        result = leftStr.equals(rightStr);
      }
    }

    return result;
  }

  /**
   * Returns true when the command is recognised and handled, and false so that nextToken hands the
   * instruction to the caller as TYPE_CONTROL_INSTRUCTION. The pooled tokenizer is returned on
   * every exit path.
   */
  private final boolean handleControlInstruction(String instruction, SDFNodeSimple root, SDFNodeSimple node) throws Exception
  {
    SDFStringTokenizer st = SDFPool.borrowSDFStringTokenizer();
    st.reset(instruction, " ");

    try {
      if (!st.hasMoreTokens()) {
        throw createParseException("Malformed instruction '"+instruction+"'");
      }

      String command = st.nextToken();

      if (command.equals(INCLUDE)) {
        // check for resource locator and any other exceptional conditions
        if (streamFactory == null) {
          throw createParseException("include instruction not usable without stream factory");
        }

        if (!st.hasMoreTokens()) {
          throw createParseException("Malformed instruction '"+instruction+"'");
        }

        // everything ok; the chars hold the raw bytes, decode them with the default charset
        String resource = new String(st.nextToken().getBytes("ISO-8859-1"));
        Integer include_counter = (Integer)included_resources.get(resource);

        // never included, include sdf file
        if (include_counter == null) {
          included_resources.put(resource, new Integer(1));
          InputStream in = streamFactory.getStream(resource);
          if (in == null) {
            throw createParseException("resource "+resource+" not found");
          }
          // push old reader info into stack
          if (current_reader != null) {
            reader_stack.push(current_reader);
          }
          // From here read() delivers characters from the included resource and returns to the
          // pushed reader once that resource ends.
          current_reader = new ReaderInfo(in, resource);
        }

        // already included, go to next token
      } else if (command.equals(RESOURCE)) {
        if (st.hasMoreTokens()) {
          setCurrentResourceString(st.nextToken());
        } else {
          throw createParseException("Malformed instruction '"+instruction+"'");
        }

      } else if (command.equals(LINE)) {
        try {
          setCurrentLineNumber(Integer.parseInt(st.nextToken()));
        } catch (java.lang.Exception ne) {
          throw createParseException("Malformed instruction '"+instruction+"'");
        }

      } else if (command.equals(IF)) {
        if (disabledByIf()) {
          if_stack.push(new Boolean(false));
        } else {
          // The condition is the instruction text after the command word. For example, "if mode =
          // \"x\"" yields " mode = \"x\"", which checkProperty then splits at the "=".
          String property = instruction.substring(instruction.indexOf(IF)+IF.length(), instruction.length());
          if_stack.push(new Boolean(checkProperty(property, root, node)));
        }

      } else if (command.equals(IFDEF)) {
        if (disabledByIf()) {
          if_stack.push(new Boolean(false));
        } else {
          if (!st.hasMoreTokens()) {
            throw createParseException("Malformed instruction '"+instruction+"'");
          }

          String name = st.nextToken();
          boolean isDefined = root.getTraverseNamespace(node.getFullName(), name) != null;
          if_stack.push(new Boolean(isDefined));
        }

      } else if (command.equals(IFNDEF)) {
        if (disabledByIf()) {
          if_stack.push(new Boolean(false));
        } else {
          if (!st.hasMoreTokens()) {
            throw createParseException("Malformed instruction '"+instruction+"'");
          }

          String name = st.nextToken();
          boolean isNDefined = root.getTraverseNamespace(node.getFullName(), name) == null;
          if_stack.push(new Boolean(isNDefined));
        }

      } else if (command.equals(IFEXISTS)) {
        if (disabledByIf()) {
          if_stack.push(new Boolean(false));
        } else {
          if (!st.hasMoreTokens()) {
            throw createParseException("Malformed instruction '"+instruction+"'");
          }

          String location = st.nextToken();
          boolean isPresent = checkExistence(location);
          if_stack.push(new Boolean(isPresent));
        }

      } else if (command.equals(IFNEXISTS)) {
        if (disabledByIf()) {
          if_stack.push(new Boolean(false));
        } else {
          if (!st.hasMoreTokens()) {
            throw createParseException("Malformed instruction '"+instruction+"'");
          }

          String location = st.nextToken();
          boolean isPresent = !checkExistence(location);
          if_stack.push(new Boolean(isPresent));
        }

      } else if (command.equals(ELSE)) {
        if (if_stack.empty()) {
          throw createParseException("else without preceeding if");
        }

        // The replaced entry is the negation only when the enclosing level is active. Inside a
        // disabled outer block, else still pushes false.
        Boolean b = (Boolean)if_stack.pop();
        if (disabledByIf()) {
          if_stack.push(new Boolean(false));
        } else {
          if_stack.push(new Boolean(!b.booleanValue()));
        }

      } else if (command.equals(ENDIF)) {
        if (if_stack.empty()) {
          throw createParseException("endif without preceeding if");
        }

        if_stack.pop();

      } else if (command.equals(PRINT)) {
        // check for node name and any other exceptional conditions
        if (!st.hasMoreTokens()) {
          throw createParseException("Malformed instruction '"+instruction+"'");
        }

        // everything ok
        String node_name = st.nextToken();
        if (node_name.startsWith("\"")) {
          // Printing the span between the first and last quote of the whole instruction keeps
          // spaces that the tokenizer would otherwise split on.
          int first_index = instruction.indexOf('\"');
          int last_index = instruction.lastIndexOf('\"');
          System.out.println(instruction.substring(first_index+1, last_index));
        } else {
          Object print_node = root.getTraverseNamespace(node.getFullName(), node_name);
          System.out.println("**** printing node "+node_name+" ****");
          if (print_node == null) {
            System.out.println("<node not found>");
          } else {
            System.out.print(print_node.toString());
          }
          System.out.println("**** end of node "+node_name+" ****");
        }

      } else {
        // if no keyword matched return 'false'
        SDFPool.returnSDFStringTokenizer(st);
        return false;
      }

    } catch (java.lang.Exception e){
      SDFPool.returnSDFStringTokenizer(st);
      throw e;
    }

    SDFPool.returnSDFStringTokenizer(st);
    return true;
  }

  /**
   * Fills result and returns true for each token, and returns false only after all readers are
   * exhausted. Control instructions are checked before disabledByIf, so include, resource, line
   * and print take effect even inside a false if block.
   */
  public final boolean nextToken(Token result, SDFNodeSimple root, SDFNodeSimple node) throws Exception
  {
    int c;
    char ch;

    if (unread_token.type == Token.TYPE_NONE) {
      while (true) {
        if ((c = read()) == -1) {
          break;
        }

        ch = (char)c;
        if (ch == '\n') {
          incCurrentLineNumber();
          continue;
        }

        if (IS_WHITESPACE[ch]) {
          continue;
        }

        if (ch == SDFParserSimple.CHAR_COMMENT) {
          while (true) {
            // A comment runs to the end of the line; reaching end of input ends it silently.
            if ((c = current_reader.input.read()) == -1) {
              break;
            }

            if ((char)c == '\n') {
              incCurrentLineNumber();
              break;
            }
          }
        } else if (ch == SDFParserSimple.CHAR_CONTROL) {
          getControlInstruction(result.buffer);
          String instr = result.buffer.toString();
          if (!handleControlInstruction(instr, root, node)) {
            result.type = Token.TYPE_CONTROL_INSTRUCTION;
            return true;
          }
        } else if (disabledByIf()) {
          if (ch == SDFParserSimple.CHAR_MASKING1 || ch == SDFParserSimple.CHAR_MASKING2) {
            masked = !masked;
          }
          continue;
        } else {
          if (ch == SDFParserSimple.CHAR_MASKING1 || ch == SDFParserSimple.CHAR_MASKING2) {
            result.type = Token.TYPE_STRING;
            getString(result.buffer);
            return true;
          }

          if (ch == SDFParserSimple.CHAR_REF_OPEN) {
            result.type = Token.TYPE_REFERENCE_OPEN;
            getReference(result.buffer);
            return true;
          }

          if (ch == SDFParserSimple.CHAR_REF_CLOSE) {
            result.type = Token.TYPE_REFERENCE_CLOSE;
            result.buffer.setLength(0);
            return true;
          }

          if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqurstuvwxyz_0123456789*?|!".indexOf(ch) >= 0) {
            // Pushing the start character back lets getIdentifier read the identifier from its
            // first character.
            current_reader.unread_char = c;
            result.type = Token.TYPE_IDENTIFIER;
            getIdentifier(result.buffer);
            return true;
          }

          // Any other character, such as punctuation, becomes a single-character token.
          result.type = Token.TYPE_CHAR;
          result.character = ch;
          return true;
        }
      }
    } else {
      result.copyFrom(unread_token);
      unread_token.type = Token.TYPE_NONE;
      return true;
    }

    return false;
  }

  /**
   * Any exception, including the NullPointerException raised when no streamFactory is set, yields
   * false. A stream that is found is closed immediately.
   */
  private boolean checkExistence(String location)
  {
    boolean result = false;

    try {
      location = new String(location.getBytes("ISO-8859-1"));
      InputStream in = streamFactory.getStream(location);
      result = (in!=null ? true : false);
      if (in != null) {
        in.close();
      }
    } catch (Exception e) {
      // do nothing, just notify that we do not have such a file
    }

    Debug.output("check existence of '" + location + "': " + ((result) ? "yes" : "no"));

    return result;
  }
}
