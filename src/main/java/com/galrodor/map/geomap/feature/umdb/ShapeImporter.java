/*
 * Decodes a WKB-style binary geometry stream into a DoubleGeometry. An optional header record,
 * marked by code -1, decides how lengths and coordinates are encoded, the scale, relative point
 * encoding, point tags and trailing extra data. It is kept in the header field, so it still
 * applies to later readGeometry calls on the same instance. readGeometry dispatches on the
 * geometry code to readers that append points to the result and type the first point of each part
 * as line, area, area part or point. Offsets set by setOffset are added to single points and to
 * the first point of each point run.
 */
package com.galrodor.map.geomap.feature.umdb;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.util.ReadHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShapeImporter
{
  // Geometry type code
  public final static byte GeometryCode = (byte) 0;
  public final static byte PointCode = (byte) 1;
  public final static byte LinearRingCode = (byte) 2;
  public final static byte LineStringCode = (byte) 3;
  public final static byte PolygonCode = (byte) 4;
  public final static byte MultiPointCode = (byte) 5;
  public final static byte MultiLineStringCode = (byte) 6;
  public final static byte MultiPolygonCode = (byte) 7;
  public final static byte ArcCode = (byte) 8;
  public final static byte PieCode = (byte) 9;
  public final static byte MultiLinearRingCode = (byte) 10;

  public final static byte GeometryCollectionCode = (byte) 200;
  public final static byte ClosedGeometryCollectionCode = (byte) 201;
  public final static byte NoGeometryCode = (byte) 100;
  public final static byte HeaderCode = (byte) -1;

  // Header flags
  public final static int HeaderDimension = 1;
  /**
   * Bit flags in header.fields. readHeader reads the optional fields for the dimension, coordinate
   * size, scale and subset type in that order, and only when their bit is set.
   */
  public final static int HeaderCoordSize = 1<<1;
  public final static int HeaderScale = 1<<2;
  public final static int HeaderNoExtraData = 1<<3;
  public final static int HeaderFlexLen = 1<<4;
  public final static int HeaderFlexPoint = 1<<5;
  public final static int HeaderRelativePoint = 1<<6;
  public final static int HeaderSubSetType = 1<<7;
  public final static int HeaderNoPointTag = 1<<8;
  public final static int HeaderRelativePoint2 = 1<<9;

  // Sub set type
  public final static byte SubSetNoType = (byte) 0x0;
  public final static byte SubSetNoPositionType = (byte) 0x1;
  public final static byte SubSetAbsolutePositionType = (byte) 0x2;
  public final static byte SubSetRelativePositionType = (byte) 0x3;
  public final static byte SubSetPositionBitFieldType = (byte) 0x4;

  public static long byte_counter = 0;

  /**
   * Starts with WKBHeader defaults and is replaced each time a header code is read.
   */
  WKBHeader header = new WKBHeader();

  private double offsetX = 0.0;
  private double offsetY = 0.0;

  public void readGeometry (byte[] wkb_geometry, DoubleGeometry result) throws Exception
  {
    InputStream in = new ByteArrayInputStream(wkb_geometry);
    readGeometry (in, result);
  }

  public void readGeometry (InputStream in, DoubleGeometry result) throws IOException
  {
    // The first byte is either the header marker or a geometry code.
    byte Code = (byte) ReadHelper.readByte(in);
    if(Code == HeaderCode)
    {
      // The new header replaces the old one, and the recursive call then reads the geometry that
      // follows it.
      header = readHeader(in);
      // read first geometry
      readGeometry (in, result);
      return;
    }
    result.clear() ;

    // Single points are read without a trailing extra-data block. Every other handled geometry
    // consumes one, and NoGeometryCode leaves the result cleared and empty.
    if      (Code == PointCode)
    { readGeoPoint(in, result); }
    else if (Code == LinearRingCode)
    {
      readLinearRing(in, result);
      readExtraData(in);
    }
    else if (Code == LineStringCode)
    {
      readLineString(in, result);
      readExtraData(in);
    }
    else if (Code == PolygonCode)
    {
      readPolygon(in, result);
      readExtraData(in);
    }
    else if (Code == MultiPointCode)
    {
      readMultiGeoPoint(in, result);
      readExtraData(in);
    }
    else if (Code == MultiLinearRingCode)
    {
      readMultiLinearRing(in, result);
      readExtraData(in);
    }
    else if (Code == MultiLineStringCode)
    {
      readMultiLineString(in, result);
      readExtraData(in);
    }
    else if (Code == MultiPolygonCode)
    {
      readMultiPolygon(in, result);
      readExtraData(in);
    }
    else if (Code == NoGeometryCode) { /* nothing to read */ }
    else
    {
      // On ne doit jamais se retrouver ici
      Debug.warning("Warning: unhandled geometry code (" + Code + ")");
    }
  }

  /**
   * Reads a length-prefixed block in chunks of at most 4096 bytes, so a large declared length is
   * not allocated all at once. It stops early at the end of the stream and decodes the bytes with
   * the platform default charset. Callers ignore the result; reading it only advances the stream.
   */
  private String readExtraData(InputStream in) throws IOException
  {
    String extra_data = null;
    if(header != null && header.extraData)
    {
      int len = readLength(in, header);
      if (len>0)
      {
        byte[] chunk = new byte[Math.min(len, 4096)];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining>0)
        {
          int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
          if (n<0) break;
          bytes.write(chunk, 0, n);
          remaining -= n;
        }
        extra_data = new String(bytes.toByteArray());
      }
    }
    return extra_data;
  }

  private void readMultiPolygon(InputStream in, DoubleGeometry result) throws IOException
  {
    int len = readLength(in, header);
    for (int i = 0; i < len; i++)
    {
      // Skips the one-byte code in front of each sub-geometry.
      in.skip (1); // code polygon
      readPolygon(in, result);
    }
  }

  private void readMultiLineString(InputStream in, DoubleGeometry result) throws IOException
  {
    int len = readLength(in, header);
    for (int i = 0; i < len; i++)
    {
      in.skip (1); // code line string
      readLineString(in, result);
    }
  }

  private void readMultiLinearRing(InputStream in, DoubleGeometry result) throws IOException
  {
    int len = readLength(in, header);
    for(int i = 0; i < len; i++)
    {
      in.skip(1);// code linear ring
      readLinearRing(in, result);
    }
  }

  /**
   * Types the first point of ring 0 as TYPE_AREA, the first point of each later ring as
   * TYPE_AREA_PART, and the rest as TYPE_COORD. For example, rings of 4 and 3 points read into an
   * empty result give AREA at index 0, COORD at 1–3, AREA_PART at 4 and COORD at 5–6. These rings
   * are not closed the way readLinearRing closes them.
   */
  private void readPolygon (InputStream in, DoubleGeometry result) throws IOException
  {
    int len = readLength(in, header);
    for(int i = 0; i < len; i++)
    {
      int first_part_size = result.size;
      in.skip (1); // code linear ring
      readPoints(in, result);

      for (int j = first_part_size; j < result.size; j++)
      {
        if(j == first_part_size)
          result.types[j] = (i ==  0 ? DoubleGeometry.TYPE_AREA : DoubleGeometry.TYPE_AREA_PART);
        else
          result.types[j] = DoubleGeometry.TYPE_COORD;
      }
    }
  }

  private void readLineString(InputStream in, DoubleGeometry result) throws IOException
  {
    int first_part_size = result.size;
    readPoints(in, result);

    for (int i = first_part_size; i < result.size; i++)
    {
      if(i == first_part_size)
        result.types[i] = DoubleGeometry.TYPE_LINE;
      else
        result.types[i] = DoubleGeometry.TYPE_COORD;
    }
  }

  /**
   * Closes the ring by appending its first point when the last point differs from it; an empty
   * ring is left as is.
   */
  private void readLinearRing(InputStream in, DoubleGeometry result) throws IOException
  {
    int first_part_size = result.size;

    readLineString(in, result);

    if(first_part_size != result.size)
    {
      if (result.x[first_part_size] != result.x[result.size-1] ||
          result.y[first_part_size] != result.y[result.size-1])
        result.addLinearCurve(result.x[first_part_size], result.y[first_part_size]);
    }
  }

  private void readGeoPoint(InputStream in, DoubleGeometry result) throws IOException
  {
    DoublePointShape point = new DoublePointShape();
    readPoint(in, point);

    result.newPoint(point.x+offsetX, point.y+offsetY);
  }

  /**
   * Every point is typed TYPE_POINT, so each one starts its own part.
   */
  private void readMultiGeoPoint(InputStream in, DoubleGeometry result) throws IOException
  {
    int first_part_size = result.size;
    readPoints(in, result);

    // each point is a separate point geometry
    for (int i = first_part_size; i < result.size; i++)
    {
      result.types[i] = DoubleGeometry.TYPE_POINT;
    }
  }

  /**
   * len is the number of stored points. With a subset type, a second length sets how many entries
   * the loop visits. Entries at or beyond len are reported and no coordinates are read for them,
   * although their point tag byte is still skipped.
   */
  private void readPoints(InputStream in, DoublePointBuffer result) throws IOException
  {
    int len = readLength(in, header);
    int point_number = len;
    if(header.subSetType != SubSetNoType)
    {
      point_number = readLength(in, header);
    }

    DoublePoint last_point = null;
    DoublePoint point = new DoublePoint();
    double last_diff_x = 0;
    double last_diff_y = 0;

    for (int i = 0; i < point_number; i++)
    {
      if(!header.noPointTag)
      {
        in.skip (1); // point tag
      }

      int pos = i;
      if (pos>=0 && pos<len)
      {
        readPoint(in, point);

        if (last_point!=null)
        {
          // In relativePoint mode each stored value is added to the previous absolute point.
          if(header.relativePoint)
          {
            point.x += last_point.x;
            point.y += last_point.y;
          }
          else if(header.relativePoint2)
          {
            // Example for relativePoint2: a first point of 100, then stored values 5 and 2, give
            // 105 (100+5+0) and then 112 (105+2+5). The previous stored value is added along with
            // the current one.
            double ddx = last_diff_x;
            double ddy = last_diff_y;

            last_diff_x = point.x;
            last_diff_y = point.y;

            point.x += last_point.x + ddx;
            point.y += last_point.y + ddy;
          }
        }
        else
        {
          // The offset is applied only to the first point of the run; the relative modes carry it
          // forward by adding to last_point.
          last_point = new DoublePoint();

          point.x += offsetX;
          point.y += offsetY;
        }
        last_point.x = point.x;
        last_point.y = point.y;

        result.addPoint(point.x, point.y);
      }
      else
        Debug.output("FATAL: index out of bound ("+pos+" > "+len);
    }
  }

  /**
   * Uses the header dimension, or reads a per-point dimension byte when that is zero or less. x
   * and y are divided by the scale unless it is 0 or 1; for example, a raw 12345 with scale 100
   * gives 123.45. Each dimension beyond two skips 8 bytes, and a dimension below 2 throws.
   */
  private void readPoint(InputStream in, DoublePoint p) throws IOException
  {
    int len = header.dimension;
    if (len<=0) len = ReadHelper.readByte(in) & 0xFF;

    if (len>=2)
    {
      p.x = readCoordinate(in, header);
      p.y = readCoordinate(in, header);

      if (header.scale!=0.0 && header.scale!=1.0)
      {
        p.x /= header.scale;
        p.y /= header.scale;
      }

      in.skip ((len-2)*8); // skip further dimensions
    }
    else throw new RuntimeException("Point length < 2");
  }

  // UTILITES FUNCTIONS
  private final static double readCoordinate(InputStream in, WKBHeader h) throws IOException
  {
    // coordSize 0, 8 or any unlisted value reads a double. 6 reads a float, 4 reads an int (a
    // compact int when flexPoint is set), 2 reads a short, and 1 reads an unsigned byte from 0 to
    // 255.
    if      (h.coordSize ==0)
      return ReadHelper.readDouble(in);
    else if (h.coordSize ==8)
      return ReadHelper.readDouble(in);
    else if (h.coordSize ==6)
      return ReadHelper.readFloat(in);
    else if (h.coordSize ==4)
    {
      if (h.flexPoint) return ReadHelper.readCInt(in);
      else return ReadHelper.readInt(in);
    }
    else if (h.coordSize ==2)
      return ReadHelper.readShort(in);
    else if (h.coordSize ==1)
      return (short) (ReadHelper.readByte(in) & 0xFF);
    else
      return ReadHelper.readDouble(in);
  }

  /**
   * Reads a fixed int unless the header has the flex-length flag, in which case
   * ReadHelper.readSize decides the encoding.
   */
  private final static int readLength(InputStream in, WKBHeader h) throws IOException
  {
    if (!h.flexLen)
    {
      return ReadHelper.readInt(in);
    }
    else
    {
      return ReadHelper.readSize(in);
    }
  }

  /**
   * header.length counts the bytes after the length int, starting with the 8-byte version, and len
   * tracks how many of them were consumed. The remainder is skipped, so unknown trailing fields
   * are ignored. For example, length 14 with the dimension and coordSize bits set reads 8+4+1+1 =
   * 14 bytes and skips none. When length is below 9, fields keeps its WKBHeader default.
   */
  private final static WKBHeader readHeader(InputStream in) throws IOException
  {
    WKBHeader header = new WKBHeader();
    header.length = ReadHelper.readInt(in);
    header.version = ReadHelper.readDouble(in);
    int len = 8;

    if (header.length>=9) { header.fields = ReadHelper.readInt(in); len+= 4; }

    if ((header.fields & HeaderDimension)!=0)
    {
      header.dimension= (byte) ReadHelper.readByte(in);
      len++;
    }

    if ((header.fields & HeaderCoordSize)!=0)
    {
      header.coordSize= (byte) ReadHelper.readByte(in);
      len++;
    }

    if ((header.fields & HeaderScale)!=0)
    {
      header.scale = ReadHelper.readDouble(in);
      len+=8;
    }

    if ((header.fields & HeaderSubSetType)!=0)
    {
      header.subSetType = ReadHelper.readByte(in);
      len++;
      if(header.subSetType == SubSetAbsolutePositionType)
        throw new IOException("subset not supported");
      else if(header.subSetType == SubSetRelativePositionType)
        throw new IOException("subset not supported");
    }

    // Extra data is expected unless the no-extra-data bit is set.
    header.extraData = ((header.fields & HeaderNoExtraData)==0);
    header.flexLen = ((header.fields & HeaderFlexLen)!=0);
    header.flexPoint = ((header.fields & HeaderFlexPoint)!=0);
    header.relativePoint = ((header.fields & HeaderRelativePoint)!=0);
    header.noPointTag = ((header.fields & HeaderNoPointTag)!=0);
    header.relativePoint2 = ((header.fields & HeaderRelativePoint2)!=0);

    in.skip (header.length-len);
    return header;
  }

  /**
   * Returns the scale of the most recently read header.
   */
  public double getScale()
  {
    return header.scale;
  }

  /**
   * Applies only to points decoded after this call.
   */
  public void setOffset(double x, double y)
  {
    offsetX = x;
    offsetY = y;
  }

}
