/*
 * Resolves name strings held in a name table made of a header, a per-type info list, an index area
 * and a data area. init reads the header and type records, records where the index area starts,
 * and by default skips both areas. Lookups then seek back into them: each name is found through
 * two consecutive index entries, which give its start and end offset in the type's data. init must
 * be called before any lookup, because every lookup uses the shared reader and the stored offsets.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.io.BitReader;

import java.io.IOException;
import java.util.Vector;

public class EBMDNameFeatures {

    public EBMDNameFeatures(boolean skip) {
        skipNames = skip;
    }

    public EBMDNameFeatures() {
        this(true);
    }

    /**
     * Per-type layout record: indexStart and indexEnd are bit offsets relative to the start of the
     * index area, dataStart is a byte offset relative to the start of the data area, and nameSize
     * counts the names of the type.
     */
    class EBMDNameFeaturesTypeInfo {
        String typeName;
        int dataEnd;
        int dataStart;
        int indexBitSize     ;
        int indexEnd;
        int indexStart;
        int nameBitSize;
        int nameSize;

        public String toString() {
            String result = "";
            result += typeName + ":";
            result += " size=" + nameSize + " (" + nameBitSize + ")";
            result += " index=" + indexStart + "->" + indexEnd  +
                " (" + indexBitSize + ")";
            result += " data=" + dataStart + "->" + dataEnd;
            return result;
        }
    };


    private BitReader reader;

    private int indexSize;
    private int dataSize;
    protected EBMDNameFeaturesTypeInfo [] typeInfos = null;

    /**
     * Byte position where the index area begins; the data area begins indexSize bytes later.
     */
    private int offset;

    /**
     * When true, init leaves the reader just past the index and data areas instead of at their
     * start.
     */
    boolean skipNames = true;

    /**
     * Expects the reader at the table header: three 32-bit counts (types, index bytes, data
     * bytes), then per type a short name, an 8-bit entry width and four 32-bit offsets.
     */
    public void init(BitReader argReader) throws Exception {
	reader = argReader;

        int typeSize = reader.readIntBits(8*4);
	indexSize = reader.readIntBits(8*4);
	dataSize  = reader.readIntBits(8*4);
	if(typeSize < 0 || indexSize < 0 || dataSize < 0) {
	    throw new IOException("invalid name table header");
	}

	Vector infoList = new Vector();
	for(int co=0; co<typeSize; co++) {
	    EBMDNameFeaturesTypeInfo info = new EBMDNameFeaturesTypeInfo();
	    info.typeName = reader.readSmallString();
            info.indexBitSize = reader.readIntBits(8);
            info.indexStart = reader.readIntBits(8*4);
            info.indexEnd   = reader.readIntBits(8*4);
            info.dataStart  = reader.readIntBits(8*4);
            info.dataEnd    = reader.readIntBits(8*4);

	    // A negative indexStart marks a type without index entries, so it gets zero names.
	    if(info.indexStart >= 0) {
		if(info.indexBitSize <= 0 || info.indexEnd < info.indexStart
		   || info.indexEnd > indexSize * 8L) {
		    throw new IOException("invalid name type: " + info.typeName);
		}
		// N names need N+1 boundary entries; e.g. a 96-bit index span with 16-bit entries holds 6
		// entries, giving 5 names.
		info.nameSize = (info.indexEnd - info.indexStart)/info.indexBitSize - 1;
		info.nameBitSize = 0;
		if(info.nameSize > 0) {
		    // Finds the fewest bits that can number nameSize names: for 5 names, 4 shifts to 0
		    // after 3 steps, so 3 bits; for a single name it stays 0.
		    while((((info.nameSize-1) >> info.nameBitSize)) > 0) {
			info.nameBitSize++;
		    }
		}
	    } else {
		info.nameSize    = 0;
		info.nameBitSize = 0;
	    }

	    infoList.addElement(info);
        }
	typeInfos = new EBMDNameFeaturesTypeInfo[ infoList.size() ];
	infoList.copyInto(typeInfos);
	offset = (int)(reader.tellBit()/8L);
        if (skipNames) {
            reader.skipBits((indexSize + dataSize) * 8);
        }
    }

    private EBMDNameFeaturesTypeInfo getTypeInfo(int typeId) {
	return typeInfos[typeId];
    }

    public int getNameBitSize(int typeId) {
	return getTypeInfo(typeId).nameBitSize;
    }

    public String getNameType(int typeId) {
	return getTypeInfo(typeId).typeName;
    }

    /**
     * Returns the position of the first type with this exact name, or -1 if none matches.
     */
    public int getNameTypeId(String typeName) {
	int size = typeInfos.length;
	for(int co=0; co<size; co++) {
	    EBMDNameFeaturesTypeInfo ti = typeInfos[co];
	    if( ti.typeName.equals(typeName) ) {
		return co;
	    }
	}
	return -1;
    }

    /**
     * index1 is the type id and index2 the name index; returns the absolute byte position and byte
     * length of the name, and leaves the reader moved rather than restoring it.
     */
    public IndexPair getStringPosition(IndexPair str_index) throws Exception {
	EBMDNameFeaturesTypeInfo info = getTypeInfo(str_index.index1);
	int indexPos = offset * 8 + info.indexStart +
                           str_index.index2 * info.indexBitSize;
	reader.seekBit(indexPos);
	int pos = reader.readIntBits(info.indexBitSize);
	int len = reader.readIntBits(info.indexBitSize) - pos;
	IndexPair result = new IndexPair();
	result.index1 = offset + indexSize + info.dataStart + pos;
	result.index2 = len;
	return result;
    }

    public String getStringValue(IndexPair str_index) throws Exception {
	if(str_index.index2 < 0) {
	    throw new IOException("invalid name length: " + str_index.index2);
	}
	// index1 is a byte position, so it is scaled to bits in long arithmetic before seeking.
	reader.seekBit(str_index.index1 * 8L);
	return reader.readString(str_index.index2);
    }

    public String getName(int typeId, int index) throws Exception {
	String result = null;
	IOException failure = null;

	EBMDNameFeaturesTypeInfo info = getTypeInfo(typeId);

	// The reader is shared, so its position is saved here and restored below, letting callers
	// interleave name lookups with their own reading.
	long lastPos = reader.tellBit();
	try {
 	   //position of nametable info
	    int indexPos = offset * 8 + info.indexStart +
               info.indexBitSize * index;
	    reader.seekBit(indexPos);
	    int from = reader.readIntBits(info.indexBitSize);
	    int to   = reader.readIntBits(info.indexBitSize);
	    int len  = to - from;
	    if(len < 0) {
		throw new IOException("invalid name length: " + len);
	    }
	    int dataPos = offset + indexSize + info.dataStart + from;

	    // dataPos is in bytes while the reader seeks by bit.
	    reader.seekBit(dataPos * 8);
	    result = reader.readString(len);
	} catch (IOException e) {
	    failure = e;
	}

	// The restore runs whether or not the read failed; a read failure is rethrown only after the
	// restore, and a failed restore is only logged.
	try {
	    reader.seekBit(lastPos);
	} catch (IOException e) {
	    Debug.error("BitReader: could not seek to "+lastPos);
	    e.printStackTrace();
	}

	if(failure != null) {
	    throw failure;
	}
	return result;
    }

    public String toString() {
	String result = "";
	for(int co=0; co<typeInfos.length; co++) {
	    result += co + ":  ";
	    result += typeInfos[co].toString();
	    result += "\n";
	}
	return result;
    }
}
