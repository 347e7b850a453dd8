/*
 * Reads every text name into memory during init, so later getName calls are plain array lookups
 * that never touch the reader. The parent constructor is told not to skip, so after the header the
 * reader sits at the start of the index area and the names are read from there in sequence.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.util.io.BitReader;

import java.io.IOException;

public class EBMDNamesPreloaded extends EBMDNames {

    private String [][] names;

    public EBMDNamesPreloaded() {
        super(false);
    }

    public void init(BitReader argReader) throws Exception {
        super.init(argReader);

        int typeNum = typeInfos.length;
        int [][] index = new int[typeNum][];

        for(int typeCo=0; typeCo<typeNum; typeCo++) {
            EBMDNamesTypeInfo ti = typeInfos[typeCo];
            // A numeric type keeps a null index row; its nameSize is 0, so the name loop below
            // never reads that row.
            if(ti.isNumeric()) continue; // numeric types have no index entries
            index[typeCo] = new int[ti.nameSize+1];
            // Entries are read back to back in type order from the current position, without
            // seeking to indexStart; each type contributes nameSize+1 entries.
            for(int nameCo=0; nameCo<=ti.nameSize; nameCo++) {
                index[typeCo][nameCo] = argReader.readIntBits(ti.indexBitSize);
            }
        }
        
        //align to byte
        long pos = argReader.tellBit() % 8;
        if(pos > 0) {
            argReader.skipBits(8 - (pos % 8));
        }

        //name
        names = new String[typeNum][];
        for(int typeCo=0; typeCo<typeNum; typeCo++) {
            int [] typeIndex = index[typeCo];
            EBMDNamesTypeInfo ti = typeInfos[typeCo];
            String [] name = new String[ti.nameSize];
            names[typeCo] = name;
            for(int nameCo=0; nameCo<ti.nameSize; nameCo++) {
                // Consecutive entries bound each name, so the difference is its length, and
                // strings are read one after another.
                int len = typeIndex[nameCo+1] - typeIndex[nameCo];
                if(len < 0) {
                    throw new IOException("invalid name length: " + len);
                }
                name[nameCo] = argReader.readString(len);
            }
        }
    }

    /**
     * No reader access at all; an index outside the type's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getName(int typeId, int index) throws Exception {
        return names[typeId][index];
    }
}
