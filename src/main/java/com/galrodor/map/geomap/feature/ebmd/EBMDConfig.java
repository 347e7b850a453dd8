/*
 * Parses the key/value header of an EBMD file into bit widths, version, bounding box and type code
 * tables. init reads a 32-bit count, then that many string pairs, and sends each key to its field.
 * It then builds an index-to-code array, and a bounding box from the anchor and bit size. The
 * lookup methods read the tables that init fills, and a key missing from the header leaves its
 * field at the default.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.io.BitReader;
import com.galrodor.pool.impl.SimpleObjectPool;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Enumeration;
import java.util.Hashtable;

public class EBMDConfig
 {
  SimpleObjectPool featureNodePool = new SimpleObjectPool(new EBMDFeatureNodeFactory());
 
  // configuration
  String map_name = null;
 
  // blocked
  boolean blockNameFeatureIndex = false;

  // anchor
  long bbAnchorX = 0;
  long bbAnchorY = 0;

  // bounding box
  int bbBitSize = 0;
  /**
   * The BB.Min/Max values are stored as read; bb is computed from the anchor and bit size instead.
   */
  double bbMinX = 0;
  double bbMinY = 0;
  double bbMaxX = 0;
  double bbMaxY = 0;

  double precision = 0;
  int coordinateSizeX = 0;
  int coordinateSizeY = 0;

  int nodeBitsSize = 0;
  int pointBitsSize = 0;

  int edgeNodeBitsSize = 0;
  int edgePointBitsSize = 0;
  int areaNodeBitsSize = 0;
  int areaPointBitsSize = 0;

  int typeCodeSize = 0;
  int edgeLengthSize = 0;
  int lengthDimSize = 0;
  int lengthValueSize = 0;
  double lengthUnit = 0;

  int intermediateBitOffset = 0;

  int subTileAddressSize = 0;

  int majorVersion = 0;
  int minorVersion = 0;

  int maxTileDepth = 0;

  int nameTypeSize = 0;

  int typeCodeBitMask = 0;
  int allTypeCodeBitMask = 0;
  int tileTypeCodeBitMask = 0;

  /**
   * Defaults to 1 rather than 0 when the header has no Size.Flag key.
   */
  int flagSize = 1;

  BoundingBox bb = null;

  int maxTypeIndex = 0;
  /**
   * Inverse of typeCodesByCode, sized to the largest index plus one; null until init runs.
   */
  private String[] typeCodeByIndex = null;
  private Hashtable typeCodesByCode = new Hashtable();
  private Hashtable shapeTypes = new Hashtable();
  private Hashtable attrUsage = new Hashtable();

  public void init(BitReader ir) throws Exception
   {
    long timestamp = System.currentTimeMillis();

    maxTypeIndex = 0;

    // An unknown key is only logged, so the keys after it still parse.
    int size = ir.readIntBits(32);
    for (int co=0; co<size; co++)
       {
        String key = ir.readString();
        String value = ir.readString();
        if (key.equals("Block.NameFeatureIndex"))
           blockNameFeatureIndex = value.equals("true");
         else if (key.equals("Size.CoordinateX"))
           coordinateSizeX = Integer.parseInt(value);
         else if (key.equals("Size.CoordinateY"))
           coordinateSizeY = Integer.parseInt(value);
         else if (key.equals("Size.TypeCode"))
           typeCodeSize = Integer.parseInt(value);
         else if (key.equals("Size.NodeBits"))
           nodeBitsSize = Integer.parseInt(value);
         else if (key.equals("Size.PointBits"))
           pointBitsSize = Integer.parseInt(value);
         else if (key.equals("Size.EdgeNodeBits"))
           edgeNodeBitsSize = Integer.parseInt(value);
         else if (key.equals("Size.EdgePointBits"))
           edgePointBitsSize = Integer.parseInt(value);
         else if (key.equals("Size.AreaNodeBits"))
           areaNodeBitsSize = Integer.parseInt(value);
         else if (key.equals("Size.AreaPointBits"))
           areaPointBitsSize = Integer.parseInt(value);
         else if (key.equals("Size.EdgeLength"))
           edgeLengthSize = Integer.parseInt(value);
         else if (key.equals("Size.EdgeLengthDimension"))
          {
           // An empty value keeps the current value, 0 by default, instead of failing in parseInt.
           if (value.length() > 0)
              lengthDimSize = Integer.parseInt(value);
          }
         else if (key.equals("Size.EdgeLengthValue"))
          {
           if (value.length() > 0)
              lengthValueSize = Integer.parseInt(value);
          }
         else if (key.equals("Length.Unit"))
          {
           if (value.length() > 0)
              lengthUnit = Double.valueOf(value).doubleValue();
          }
         else if (key.equals("BB.AnchorX"))
           bbAnchorX = Long.parseLong(value);
         else if (key.equals("BB.AnchorY"))
           bbAnchorY = Long.parseLong(value);
         else if (key.equals("Size.IntermediateBitOffset"))
           intermediateBitOffset = Integer.parseInt(value);
         else if (key.equals("BB.BitSize"))
           bbBitSize = Integer.parseInt(value);
         else if (key.equals("BB.MinX"))
           bbMinX = Double.valueOf(value).doubleValue();
         else if (key.equals("BB.MinY"))
           bbMinY = Double.valueOf(value).doubleValue();
         else if (key.equals("BB.MaxX"))
           bbMaxX = Double.valueOf(value).doubleValue();
         else if (key.equals("BB.MaxY"))
           bbMaxY = Double.valueOf(value).doubleValue();
         else if (key.equals("Size.SubTileAddress"))
           subTileAddressSize = Integer.parseInt(value);
         else if (key.equals("Size.TypeCodeBitMask"))
           typeCodeBitMask = Integer.parseInt(value);
         else if (key.equals("Size.AllTypeCodeBitMask"))
           allTypeCodeBitMask = Integer.parseInt(value);
         else if (key.equals("Size.TileTypeCodeBitMask"))
           tileTypeCodeBitMask = Integer.parseInt(value);
         else if (key.equals("Version.Major"))
           majorVersion = Integer.parseInt(value);
         else if (key.equals("Version.Minor"))
           minorVersion = Integer.parseInt(value);
         else if (key.equals("Size.MaxTileDepth"))
           maxTileDepth = Integer.parseInt(value);
         else if (key.equals("Size.NameTypeBits"))
           nameTypeSize = Integer.parseInt(value);
         else if (key.equals("Shape.Precision"))
           precision = Double.valueOf(value).doubleValue();
         else if (key.equals("Size.Flag"))
           flagSize = Integer.parseInt(value);
         else if (key.startsWith("TypeCode."))
          {
           // Strips the 9-character "TypeCode." prefix, leaving the code.
           String code = key.substring(9);

           SDFStringTokenizer tok = SDFPool.borrowSDFStringTokenizer();
           // Separators come back as tokens, which is why the code below compares tokens with "|"
           // and skips them. "12|a|line" gives the tokens "12", "|", "a", "|", "line": index 12, a
           // middle field that is read but not stored, and shape type "line".
           tok.reset(value, EBMDConfig.TC_SEP1, true);
           int typeIndex = Integer.valueOf(tok.nextToken()).intValue();

           if (tok.hasMoreTokens())
            {
             tok.nextElement();
             String parents = (String)tok.nextElement();
             if (!parents.equals(EBMDConfig.TC_SEP1))
               {
                if (tok.hasMoreElements())
                  tok.nextElement();
               }
             if (tok.hasMoreTokens())
              {
               String shapeType = (String)tok.nextElement();
               // In "12|a||x" the shape field is the separator itself, so an empty shape type is
               // stored.
               if (shapeType.equals(EBMDConfig.TC_SEP1))
                 shapeType = "";
               else if (tok.hasMoreElements())
                 tok.nextElement();
               shapeTypes.put(code, shapeType);
              }
            }
           SDFPool.returnSDFStringTokenizer(tok);

           // Tracks the largest index so the reverse array can be sized once all keys are read.
           if (typeIndex > maxTypeIndex)
              maxTypeIndex = typeIndex;
           typeCodesByCode.put(code, new Integer(typeIndex));
          }
         else if (key.startsWith("ShapeType."))
          {
           // Strips "ShapeType."; whichever of this entry and a TypeCode entry comes later in the
           // header sets the code's shape type.
           String code = key.substring(10);
           shapeTypes.put(code, value);
          }
         else if (key.startsWith("UseAttribute."))
          {
           String code = key.substring(13);
           boolean b = false;
           if ("true".equals(value.trim()))
              b = true;
           // Only the exact text "true", ignoring surrounding whitespace, enables an attribute.
           attrUsage.put(code, new Boolean(b));
          }
         else
           Debug.warning("UNHANDLED  key="+key+" value="+value);
       }

    // Indexes that no code uses stay null. If two codes share an index, the one enumerated last
    // wins, and Hashtable order is unspecified.
    typeCodeByIndex = new String[maxTypeIndex+1];
    Enumeration idxEnum = typeCodesByCode.keys();
    while (idxEnum.hasMoreElements())
     {
      String key = (String)idxEnum.nextElement();
      int idx = ((Integer)typeCodesByCode.get(key)).intValue();
      typeCodeByIndex[idx] = key;
     }

    // compute bounding box
    double minX = bbAnchorX * EBMDConfig.WORLD_XFAC + EBMDConfig.WORLD_XOFFSET;
    double minY = bbAnchorY * EBMDConfig.WORLD_YFAC + EBMDConfig.WORLD_YOFFSET;
    // The extent is 2^(32-bbBitSize) world units, which is 360 / 2^bbBitSize degrees; bbBitSize 2
    // gives 4.0*(1<<28) = 2^30 units, 90 degrees wide. Multiplying 4.0 by a 30-bit shift lets
    // bbBitSize 0 work without 1<<32, which as an int shift would wrap to 1.
    double dX = (4.0*(1<<(32-bbBitSize-2))) * EBMDConfig.WORLD_XFAC;
    double dY = (4.0*(1<<(32-bbBitSize-2))) * EBMDConfig.WORLD_YFAC;
    bb = new BoundingBox(minX, minY, dX, dY);

    long dt = System.currentTimeMillis()-timestamp;
    Debug.output("reading EBMD configuration in "+dt+"ms");
   }

  /**
   * Returns Integer.MAX_VALUE for a null code and -1 for a code not in the header.
   */
  public int getTypeIndex(String code)
   {
    if (code == null)
      return Integer.MAX_VALUE;

    Integer index = (Integer)typeCodesByCode.get(code);
    if (index == null)
      return -1;

    return index.intValue();
   }

  /**
   * Returns null for an unused index; an index outside 0..maxTypeIndex throws.
   */
  public String getTypeCode(int index)
   {
    return typeCodeByIndex[index];
   }

  public int getTypeCodeNum()
   {
    return(typeCodesByCode.size());
   }

  public Enumeration getTypeCodes()
   {
    return typeCodesByCode.keys();
   }

  public String getShapeType(String code)
   {
    if (code == null)
      return null;
    return (String)shapeTypes.get(code);
   }

  /**
   * Attributes absent from the header count as unused.
   */
  public boolean attrUsed(String attr)
   {
    Boolean res = (Boolean)attrUsage.get(attr);
    if (res == null)
      return(false);
    return(res.booleanValue());
   }

  public String getVersion()
   {
    return majorVersion + "." + minorVersion;
   }

  /* === EBMD CONSTANTS === EBMD CONSTANTS === EBMD CONSTANTS === EBMD === */
  private static final String TC_SEP1 = "|";
  
  /**
   * One world unit is 2^-32 of the full range; the 1L keeps the shift in long, where 1<<32 as an
   * int would wrap.
   */
  public static final double WORLD_UNIT = 1.0/(1L<<32);
  /**
   * A 32-bit coordinate times this factor spans the 360 degrees of longitude; the Y factor does
   * the same for the 180 degrees of latitude.
   */
  public static final double WORLD_XFAC = 360.0*WORLD_UNIT;
  public static final double WORLD_YFAC = 180.0*WORLD_UNIT;
  public static final double WORLD_XOFFSET = -180.0;
  public static final double WORLD_YOFFSET = -90.0;
  public static final double WORLD_XSIZE = 360.0;
  public static final double WORLD_YSIZE = 180.0;

 }
