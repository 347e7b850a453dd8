/*
 * Reads a compact binary tree format into nodes produced by the supplied factory. The stream
 * starts with a string table, then one TYPE_SDFNODE byte, then the root node's entries. parse
 * fills string_table first, and loadSDFNode and loadObject then resolve every key and string value
 * by index into it, so parse must run before either of them. The data and chars buffers are reused
 * across strings and calls.
 */
package com.galrodor.sdf.parser;

import com.galrodor.sdf.SDFNodeSimple;

import java.io.InputStream;
import java.util.Vector;

public class CSDFParser
{
  public final static String CSDF_MAGIC = "csdf";

  public final static int TYPE_STRING  = 1;
  public final static int TYPE_SDFNODE = 2;
  public final static int TYPE_VECTOR  = 3;

  byte data[] = new byte[16];
  char chars[] = new char[16];

  String[] string_table = null;

  SDFNodeBaseFactory node_factory = null;

  public CSDFParser(SDFNodeBaseFactory factory)
  {
    node_factory = factory;
  }

  /**
   * Decodes a big-endian variable-length integer of 7-bit groups, where a set high bit means
   * another byte follows. For example, bytes 0x81 0x05 give 1 after the first byte, then (1<<7)|5
   * = 133.
   */
  public final static int readInt(InputStream in) throws Exception {
    int c;
    int result = 0;

    do {
      if ((c = in.read()) < 0) {
        throw new Exception("Unexpected EOF");
      }
      result = (result << 7) | (c & 0x7f);
    } while ((c & 0x80) == 0x80);

    return result;
  }

  public SDFNodeSimple parse(InputStream in) throws Exception
  {
    SDFNodeSimple result = node_factory.createSDFNodeBase();
    parse(in, result);
    return result;
  }

  public void parse(InputStream in, SDFNodeSimple node) throws Exception
  {
    int str_count = readInt(in);
    if (str_count < 0) {
      throw new Exception("invalid string count");
    }
    Vector strings = new Vector();

    for (int i=0; i<str_count; i++) {
      int length = readInt(in);
      if (length < 0) {
        throw new Exception("invalid string length");
      }

      // The data buffer grows by doubling, capped at the string length. For length 40: read into
      // 16 bytes, grow to min(40,32)=32, read to 32, grow to 40, read the rest.
      for (int num_read=0; num_read<length; ) {
        if (num_read == data.length) {
          int capacity = (int)Math.min((long)length, 2L * data.length);
          byte grown[] = new byte[capacity];
          System.arraycopy(data, 0, grown, 0, num_read);
          data = grown;
        }

        int n = in.read(data, num_read, Math.min(length, data.length) - num_read);

        if (n < 0) {
          throw new Exception("Unexpected EOF");
        }

        num_read += n;
      }

      if (chars.length < length) {
        chars = new char[length];
      }

      // TODO: load UNICODE string
      for (int j=0; j<length; j++) {
        // Each byte becomes one char with the same code, 0 to 255.
        chars[j] = (char)(data[j] & 0xff);
      }
      strings.addElement(new String(chars, 0, length));
    }
    string_table = new String[strings.size()];
    strings.copyInto(string_table);

    if (in.read() != TYPE_SDFNODE) {
      throw new Exception("expected sdf node entry");
    }
    loadSDFNode(in, node);
  }

  public void loadSDFNode(InputStream in, SDFNodeSimple node) throws Exception
  {
    int size = readInt(in);
    for (int i=0; i<size; i++) {
      String key = lookupString(readInt(in));
      Object value = loadObject(in);
      node.putHere(key, value);
    }
  }

  /**
   * Reads a type byte, then its payload. Nested nodes and vectors recurse, so nesting depth
   * follows the input.
   */
  public Object loadObject(InputStream in) throws Exception
  {
    Object result;
    int t = in.read();
    switch (t)
    {
      case TYPE_SDFNODE:
        SDFNodeSimple inner = node_factory.createSDFNodeBase();
        loadSDFNode(in, inner);
        result = inner;
        break;
      case TYPE_STRING:
        result = lookupString(readInt(in));
        break;
      case TYPE_VECTOR:
        Vector vec = new Vector();
        int size = readInt(in);
        for (int i=0; i<size; i++) {
          vec.addElement(loadObject(in));
        }
        result = vec;
        break;
      default:
        throw new Exception("unknown node type");
    }
    return result;
  }

  private String lookupString(int index) throws Exception
  {
    if (string_table == null || index < 0 || index >= string_table.length) {
      throw new Exception("invalid string index");
    }
    return string_table[index];
  }

}
