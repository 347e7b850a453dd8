/*
 * Answers name-completion requests against the native map database: getNames restarts one reusable
 * enumeration, whose restart runs several native name searches for the typed path and groups the
 * hits by display name, and nextName then turns each group into one result. restart must succeed
 * before nextName yields anything. Each restart clears the groups and keys of the previous
 * request, so an enumeration returned earlier is reset too. Grouping state lives in nameListTable
 * (key to list of EBMDNativeName) and nameKeys (keys in insertion order, sorted once restart
 * completes).
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Search;
import com.galrodor.map.geomap.feature.names.EmptyNameEnumeration;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameFeatureLoader;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

public class EBMDNativeNameFeatureLoader extends EBMDNativeVicinityFeatureLoader implements NameFeatureLoader
{
  /**
   * Suffixes appended to the patterns for the native search; REGEXP_SEP_CHARS joins tokens, and
   * being empty it concatenates them directly.
   */
  private static final String REGEXP_FINAL_SEP_STRING = "#$";
  private static final String REGEXP_NOT_SEP_CHARS  = "#.";
  private static final String REGEXP_SEP_CHARS  = "";
  /**
   * Word separators used to tokenize the path, to cut base names and by the native unique-name
   * search.
   */
  public static final String  SEP_STRING = " +-,.:;/\\&$";

  /**
   * Packed feature id buffer shared by all loaders, replaced by a larger array whenever a name has
   * more features.
   */
  private static long[]                      tmpFeatureIds = new long[32];
  private static StringProcompileComparator  precompileStringCmp = new StringProcompileComparator();

  private Search                           namesSearchByNameId = null;
  private EBMDNative3NameEnumeration  nameEnum = new EBMDNative3NameEnumeration();

  public EBMDNativeNameFeatureLoader(String _name, int _cacheSize)
  {
    super(_name, _cacheSize);

    // Native search handle reused by every searchNames call; freed in dispose, after which it is
    // null.
    namesSearchByNameId = MicroMap.searchNew(umapDatabase, MicroMap.getSEARCH_NAMES());
  }

  public void dispose()
  {
    if (namesSearchByNameId != null)
    {
      MicroMap.searchFree(namesSearchByNameId);
      namesSearchByNameId = null;
    }

    super.dispose();
  }

  public NameEnumeration getNames(NameTask _task)
  {
    Debug.output("get maximal "+_task.maxNames+" names for '"+_task.path+"'");

    // The same nameEnum is restarted and returned on each call; disabled loading or a failed or
    // aborted restart yields the empty enumeration.
    boolean ok = enable_loading && nameEnum.restart(_task);
    if (ok == false)
    {
      return EmptyNameEnumeration.INSTANCE;
    }

    return nameEnum;
  }


  public class EBMDNative3NameEnumeration implements NameEnumeration
  {
    NameTask          task = null;
    Hashtable           nameListTable = new Hashtable();
    Vector              nameKeys = new Vector();
    int                 counter  = 0;
    EBMDNativeName       tmpMicroMapName = new EBMDNativeName();

    public EBMDNative3NameEnumeration()
    {
      if (getNumOfMaps() <= 0)
      {
        return;
      }
    }

    /**
     * Returns the group at counter as one Name, by default the first entry's name, id and
     * extension. An empty group ends the enumeration without advancing counter.
     */
    public boolean nextName(Name _name)
    {
      if (counter >= nameKeys.size())
      {
        return false;
      }

      long startNextTime = System.currentTimeMillis();

      String baseName = ((MicroMapNameKey)nameKeys.elementAt(counter)).key;
      Vector nameList = (Vector)nameListTable.get(baseName);

      int nameListSize = nameList.size();
      if (nameListSize == 0)
      {
         return false;
      }

      tmpMicroMapName.copyFrom((EBMDNativeName)nameList.elementAt(0));

      _name.name = tmpMicroMapName.getOrgName();
      _name.path = null;
      _name.nameExtension = null;

      // ids has one slot, so at most the first feature id is written and ids_num becomes 0 or 1.
      _name.ids_num = 1;
      _name.ids = new long[1];
      _name.ids_num = tmpMicroMapName.fillFeatureIds(_name.ids, 0, null);

      int fnum = tmpMicroMapName.getFeatureNum();
      tmpMicroMapName.setFeatureId(_name.ids[0]);
      String firstExt = tmpMicroMapName.getNameExtension();
      _name.nameExtension = firstExt;

      counter ++;

      // several names or features: keep the name only if all share one extension
      if ((nameListSize > 1) || (fnum > 1))
      {
        // First pass: any entry with a different name string or map index marks the group as
        // ambiguous; entry 0 compared with its own copy never does.
        boolean different = false;

        int nco;
        for (nco = 0; nco < nameListSize; nco ++)
        {
          EBMDNativeName toCheck = (EBMDNativeName)nameList.elementAt(nco);
          if (toCheck.pointsToDifferentFeatures(tmpMicroMapName))
          {
            different = true;
            break;
          }
        }

        // Second pass, skipped once ambiguous: every feature of every entry is pinned and its
        // extension compared with the first, ignoring case; null only matches null.
        for (nco = 0; (different == false) && (nco < nameListSize); nco ++)
        {
          tmpMicroMapName.copyFrom((EBMDNativeName)nameList.elementAt(nco));

          fnum = tmpMicroMapName.getFeatureNum();
          if ((tmpFeatureIds == null) || (tmpFeatureIds.length < fnum))
          {
            tmpFeatureIds = new long[fnum];
          }

          tmpMicroMapName.fillFeatureIds(tmpFeatureIds, 0, null);
          for (int fco = 0; fco < fnum; fco ++)
          {
            EBMDNativeName featureName = new EBMDNativeName(tmpMicroMapName);
            featureName.setFeatureId(tmpFeatureIds[fco]);

            String testExt = featureName.getNameExtension();
            if (firstExt == null)
            {
              if (testExt != null)
              {
                different = true;
                break;
              }
            }
            else
            {
              if (testExt == null)
              {
                different = true;
                break;
              }
              else if (firstExt.compareToIgnoreCase(testExt) != 0)
              {
                different = true;
                break;
              }
            }
          }
        }

        // Ambiguous group: report the bare key without ids or extension, so the caller sees a
        // shared name rather than one feature.
        if (different)
        {
          _name.ids_num = 0;
          _name.nameExtension = null;
          _name.name = baseName;
        }
      }

      // An empty extension is reported the same as none.
      if ((_name.nameExtension != null) && (_name.nameExtension.length() == 0))
      {
        _name.nameExtension = null;
      }

      long nextTime = System.currentTimeMillis() - startNextTime;
      Debug.output("next name: "+_name.name+" ("+_name.nameExtension+"): "+nextTime+"ms");

      return true;
    }

    /**
     * Rebuilds the groups for _task.path; returns false for no maps, a blank path, an abort or an
     * exception.
     */
    public boolean restart(NameTask _task)
    {
      task = _task;

      if (getNumOfMaps() <= 0)
      {
        return false;
      }

      long startTotalTime = System.currentTimeMillis();

      String path = _task.path.trim();
      int pathLen = path.length();
      if (pathLen == 0)
      {
        return false;
      }

      // Removes ( ) * $ # { } ^ | [ ] so the typed text cannot change the pattern syntax of the
      // native search.
      String escapedPath = (path.replaceAll("[\\(\\)\\*\\$\\#\\{\\}\\^\\|\\[\\]]", ""));

      nameListTable.clear();
      nameKeys.clear();
      counter = 0;

      try
      {
        SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
        tokenizer.reset(escapedPath, SEP_STRING);

        String currentPattern = "";

        long startExactSearchTime = System.currentTimeMillis();
        // Exact searches over growing token prefixes, without a limit. Example: "Bad Homburg"
        // searches "Bad#$" and then "BadHomburg#$", because tokens are joined with the empty
        // REGEXP_SEP_CHARS.
        while ((_task.abort == false) && tokenizer.hasMoreTokens())
        {
          if (currentPattern.length() > 0)
          {
            currentPattern += REGEXP_SEP_CHARS;
          }
          currentPattern += (tokenizer.nextToken());
          searchNames(path, currentPattern + REGEXP_FINAL_SEP_STRING, Integer.MAX_VALUE);
        }
        long exactSearchTime = System.currentTimeMillis() - startExactSearchTime;
        SDFPool.returnSDFStringTokenizer(tokenizer);
        if (_task.abort)
        {
          return false;
        }

        long startBeginSearchTime = System.currentTimeMillis();
        // Prefix search over the whole escaped path, limited to maxNames keys; the keys from both
        // passes are then sorted with the precompile comparator.
        searchNames(path, escapedPath + REGEXP_NOT_SEP_CHARS,  _task.maxNames);
        Collections.sort(nameKeys, precompileStringCmp);
        long beginSearchTime = System.currentTimeMillis() - startBeginSearchTime;
        if (_task.abort)
        {
          return false;
        }

        long totalTime = System.currentTimeMillis() - startTotalTime;
        Debug.output("NameEnumeration.restart(): total="+totalTime+"ms" +" exact search="+exactSearchTime+"ms"+"  begin search="+beginSearchTime+"ms");

        return true;
      }
      catch (Exception _e)
      {
        Debug.error("reading names failed", _e);
      }

      return false;
    }

    /**
     * Runs one native search for _pattern and merges each hit into nameListTable, stopping once
     * nameKeys holds _maxNames keys (one hit can add several keys first) or the task aborts.
     */
    private void searchNames(String _path, String _pattern, int _maxNames)
    {
      int pathLen = _path.length();

      String searchPattern = "^" + _pattern + "<p1~0>";

      Debug.output("searchNames("+_path+", "+searchPattern+") maximal number="+_maxNames);

      long startNameSearchTime = System.currentTimeMillis();
      // Stops any running search on the shared handle before reusing it, then fetches unique names
      // and sorts them by precompiled form.
      MicroMap.searchStop(namesSearchByNameId);
      MicroMap.searchGetNamesPrecompiledUnique2(namesSearchByNameId, searchPattern, 255, _maxNames, SEP_STRING);
      MicroMap.searchNamesSortByPrecompiledName(namesSearchByNameId);
      int size = (int) MicroMap.searchGetNameSize(namesSearchByNameId);
      long nameSearchTime = System.currentTimeMillis() - startNameSearchTime;
      Debug.output("  found "+size+" names ("+nameSearchTime+"ms)");

      String precompiledPath = MicroMap.precompileName(_path);

      long startCombineTime = System.currentTimeMillis();

      EBMDNativeName tmpName = new EBMDNativeName();
      for (int co = 0; (task.abort == false) && (co < size); co ++)
      {
        tmpName.reset(umapDatabase, namesSearchByNameId, co);

        // The base name is the hit cut at the first word end past the typed path's length, or the
        // whole hit.
        String baseName = tmpName.getBaseName(_path, nameListTable);

        int baseNameLen = baseName.length();
        // Hit no longer than the typed path: each of its features is split out and grouped under
        // "name extension" when that still starts with the typed path, so text typed past the name
        // can match a feature description.
        if (baseNameLen <= pathLen)
        {
          String ext = _path.substring(baseNameLen);

          Debug.output("  found short: base="+tmpName.toString()+" ext="+ext);

          // Loads the shape mask and indices that fillFeatureIds packs into the ids.
          tmpName.fillAll();
          int fnum = tmpName.getFeatureNum();
          if ((tmpFeatureIds == null) || (tmpFeatureIds.length < fnum))
          {
            tmpFeatureIds = new long[fnum];
          }

          fnum = tmpName.fillFeatureIds(tmpFeatureIds, 0, null);

          for (int fco = 0; fco < fnum; fco ++)
          {
            EBMDNativeName newName = new EBMDNativeName(tmpName);
            newName.setFeatureId(tmpFeatureIds[fco]);
            String extName = newName.getExtendedName(precompiledPath, nameListTable);
            if (extName != null)
            {
              Debug.output("  found extension: "+extName);

              Vector nameList = (Vector)nameListTable.get(extName);
              if (nameList == null)
              {
                nameList = new Vector();
                nameListTable.put(extName, nameList);
                nameKeys.addElement(new MicroMapNameKey(extName));
              }

              nameList.addElement(new EBMDNativeName(newName));
            }
          }
        }
        else
        {
          // Longer base name: group under it, keeping at most two entries; the second is added
          // only if it points to different features, which is all nextName needs to detect
          // ambiguity.
          Vector nameList = (Vector)nameListTable.get(baseName);
          if (nameList == null)
          {
            nameList = new Vector();
            nameListTable.put(baseName, nameList);
            nameKeys.addElement(new MicroMapNameKey(baseName));
          }

          int numOfNames = nameList.size();
          if (numOfNames < 2)
          {
            EBMDNativeName firstName = null;
            if (numOfNames > 0)
            {
              firstName = (EBMDNativeName)nameList.elementAt(0);
            }

            if ((firstName == null) ||
                tmpName.pointsToDifferentFeatures(firstName))
            {
              EBMDNativeName newName = new EBMDNativeName(tmpName);
              newName.fillAll();
              nameList.addElement(newName);
            }
          }
        }

        if (nameKeys.size() >= _maxNames)
        {
          break;
        }
      }

      long combineTime = System.currentTimeMillis() - startCombineTime;
      Debug.output("  found "+nameKeys.size()+" keys ("+combineTime+"ms)");
    }
  }
}
