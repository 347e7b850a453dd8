/*
 * Wraps one entry of a native name search result, identified by the search handle and result
 * index, and fetches its attributes from the native library on first use, with -1 or null in a
 * field meaning not yet loaded. reset binds an entry, and fillAll forces the translated name,
 * shape mask and single feature id to load. fillFeatureIds packs object ids using the index and
 * shape mask fields directly, so those must be loaded before it runs. Feature descriptions are
 * cached by packed id across all instances.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.Database;
import com.galrodor.jni.MicroMap.GeoMapDirect;
import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Search;
import com.galrodor.map.geomap.util.table.LOHashtable;

import java.util.Hashtable;

public class EBMDNativeName
{
  /**
   * Scratch buffers shared by every instance; tmpIds grows on demand. extendedCache maps a packed
   * feature id to its description.
   */
  private static long[]              tmpIds   = new long[32];
  private static long[]              tmpId    = new long[1];
  private static LOHashtable         extendedCache = new LOHashtable();

  private Database                   database = null;
  private Search                     search   = null;
  private long                       counter  = -1;
  private String                     name     = null;
  private String                     nameTranslated = null;
  private String                     nameExt  = null;
  private long                       mapIdx   = 0;
  private long                       nameIdx  = 0;
  private long                       typeIdx  = 0;
  private int                        shapeMask  = 0;
  private int                        featureNum = 0;
  private long                       featureId  = -1;

  public EBMDNativeName()
  {
  }

  public EBMDNativeName(EBMDNativeName _org)
  {
    copyFrom(_org);
  }

  /**
   * Only the name is read now; every other attribute is reset to -1 or null so the lazy getters
   * refetch it instead of keeping values from the previous entry.
   */
  public void reset(Database _database, Search _search, int _counter)
  {
    database    = _database;
    search      = _search;
    counter     = _counter;
    name        = MicroMap.searchGetNameValue(search, counter);
    nameExt     = null;
    nameTranslated = null;
    mapIdx      = -1;
    nameIdx     = -1;
    typeIdx     = -1;
    shapeMask   = -1;
    featureNum  = -1;

    featureId   = -1;
  }

  private String getNameTranslated()
  {
    if (nameTranslated == null)
    {
      nameTranslated = MicroMap.searchGetNameValuePrecompiled(search, counter);
    }

    return nameTranslated;
  }

  private long getMapIndex()
  {
    if (mapIdx < 0)
    {
      mapIdx = MicroMap.searchGetNameMapIndex(search, counter);
    }

    return mapIdx;
  }

  private long getNameIndex()
  {
    if (nameIdx < 0)
    {
      nameIdx = MicroMap.searchGetNameValueIndex(search, counter);
    }

    return nameIdx;
  }

  private long getTypeIndex()
  {
    if (typeIdx < 0)
    {
      typeIdx = MicroMap.searchGetNameTypeIndex(search, counter);
    }

    return typeIdx;
  }

  private long getShapeMask()
  {
    if (shapeMask < 0)
    {
      shapeMask = MicroMap.searchGetNameShapeTypes(search, counter);
    }

    return shapeMask;
  }

  /**
   * Fetching the map, type and name indices here also loads them for fillFeatureIds, which reads
   * the fields without fetching.
   */
  public int getFeatureNum()
  {
    if (featureNum < 0)
    {
      featureNum = MicroMap.databaseGetObjectNum(database, getMapIndex(),
                                                 getTypeIndex(), getNameIndex());
    }

    return featureNum;
  }

  /**
   * Resolves an id only when there is exactly one feature; otherwise returns the stored featureId,
   * which is -1 unless setFeatureId or copyFrom set it.
   */
  private long getFeatureId()
  {
    if (getFeatureNum() == 1)
    {
      fillFeatureIds(tmpId, 0, null);
      featureId = tmpId[0];
    }

    return featureId;
  }

  public void fillAll()
  {
    // The shape mask must load before getFeatureId, because fillFeatureIds packs the shapeMask
    // field into the id.
    getNameTranslated();
    getShapeMask();
    getFeatureId();
  }

  /**
   * Different when the strings differ, or when the other's map index is loaded and not equal to
   * this one's; an unloaded map index on the other side never counts as different.
   */
  public boolean pointsToDifferentFeatures(EBMDNativeName _other)
  {
    if (name.equals(_other.name) == false)
    {
      return true;
    }
    else if ((_other.mapIdx >= 0) && (getMapIndex() != _other.mapIdx))
    {
      return true;
    }

    return false;
  }

  public void copyFrom(EBMDNativeName _other)
  {
    database    = _other.database;
    search      = _other.search;
    counter     = _other.counter;
    name        = _other.name;
    nameTranslated = _other.nameTranslated;
    nameExt     = _other.nameExt;
    mapIdx      = _other.mapIdx;
    nameIdx     = _other.nameIdx;
    typeIdx     = _other.typeIdx;
    shapeMask   = _other.shapeMask;

    featureNum = _other.featureNum;
    featureId  = _other.featureId;
  }

  /**
   * When the id changes, the cached extension is dropped so getNameExtension looks up the new
   * feature's description.
   */
  public void setFeatureId(long _featureId)
  {
    if ((featureNum != 1) || (featureId != _featureId))
    {
      featureNum = 1;
      featureId  = _featureId;
      nameExt = null;
    }
  }

  public String getOrgName()
  {
    return name;
  }

  /**
   * Scans the name from the typed path's length on, skips leading separators and cuts at the first
   * separator after a non-separator. Example: path "Ber", name "Berlin Mitte": index 3 'l' sets
   * the flag, index 6 is a space, so "Berlin" is returned; with no such separator the whole name
   * comes back.
   */
  public String getBaseName(String _path, Hashtable _nameList)
  {
    int plen = _path.length();
    int nlen = name.length();

    boolean nonWhiteFound = false;
    for (int pco = plen; pco < nlen; pco ++)
    {
      char ch = name.charAt(pco);

      if (EBMDNativeNameFeatureLoader.SEP_STRING.indexOf(ch) >= 0)
      {
        if (nonWhiteFound)
        {
          return name.substring(0, pco);
        }
      }
      else
      {
        nonWhiteFound = true;
      }
    }

    return name;
  }

  /**
   * Checks the shared cache first; on a miss it asks the native feature description and stores the
   * result for every instance.
   */
  public String getNameExtension()
  {
    if (nameExt == null)
    {
      nameExt = (String)extendedCache.get(featureId);

      if (nameExt == null)
      {
        nameExt = GeoMapDirect.getFeatureDescription(database.swigCPtr, featureId, name);
        extendedCache.put(featureId, nameExt);
      }
    }

    return nameExt;
  }

  /**
   * Returns name, a space and its extension only if the precompiled result starts with the
   * precompiled path, ignoring case, and null otherwise; without an extension the plain name is
   * returned.
   */
  public String getExtendedName(String _precompiledPath, Hashtable _nameList)
  {
    String extended = null;

    String ext = getNameExtension();
    if ((ext != null) && (ext.length() != 0))
    {
      String extName = name + ' ' + ext;

      String precompiledExtName = MicroMap.precompileName(extName);

      int precompiledPathLen = _precompiledPath.length();
      if (precompiledExtName.length() >= precompiledPathLen)
      {
        if (precompiledExtName.regionMatches(true, 0, _precompiledPath, 0,  precompiledPathLen))
        {
          extended = extName;
        }
      }
    }
    else
    {
      extended = name;
    }

    return extended;
  }

  /**
   * Writes up to min(free slots after _offset, featureNum) packed ids and returns how many were
   * written; a pinned featureId short-circuits to that single id. With _ext set, objects are
   * filtered by their Regionsname value.
   */
  public int fillFeatureIds(long[] _result, int _offset, String _ext)
  {
    int toLoad = _result.length-_offset;
    if (featureNum < toLoad)
    {
      toLoad = featureNum;
    }

    if (toLoad <= 0)
    {
      return 0;
    }

    if (featureId >= 0)
    {
      _result[_offset] = featureId;
      return 1;
    }

    int loaded = 0;

    if (tmpIds.length < toLoad)
    {
      tmpIds = new long[toLoad];
    }

    if (_ext != null)
    {
      loaded = MicroMap
          .databaseGetObjectIdsTP(database, mapIdx,
                                  typeIdx, nameIdx, "Regionsname",
                                  _ext, tmpIds, toLoad);
    }
    else
    {
      loaded = MicroMap.databaseGetObjectIds(database, mapIdx, typeIdx,
                                             nameIdx, tmpIds, toLoad);
    }

    for (int id_co = 0; id_co < loaded; id_co ++)
    {
      long fid = 0L;

      // pack shape mask, map index and object id into one feature id
      fid |= ((shapeMask & 0xFFL) << 48);
      // Bits 48-55 hold the shape mask, 32-47 the map index, 0-31 the object id. Example: shape 3,
      // map 2, object 0x10 give 0x0003000200000010.
      fid |= ((mapIdx & 0xFFFFL) << 32);
      fid |= (tmpIds[id_co] & 0xFFFFFFFFL);

      _result[_offset + id_co] = fid;
    }

    return loaded;
  }

  public String toString()
  {
    String result = "";

    result += "[map="+mapIdx+", name="+nameIdx+"] ";
    result += " type="+typeIdx;
    result += " shape="+shapeMask;
    result += " fnum="+featureNum;

    result += " name=";
    result += (name == null) ? "<noname>" : ("'" + name + "'");

    if (nameExt != null)
    {
      result += " (";
      result += nameExt;
      result += ")";
    }

    if (featureId >= 0)
    {
      result += ": featureId=";

      result += featureId;
    }

    return result;
  }
}
