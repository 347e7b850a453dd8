/*
 * Resolves values from a name table in which each type is either text, found through index and
 * data areas, or numeric, decoded from a minimum and a unit held in the type record. init reads
 * the header and all type records, notes where the index area starts and, by default, skips past
 * both areas. For text types, lookups seek into the index to find a name's byte range and then
 * read the string. For numeric types, getStringPosition and getStringValue pass the raw value
 * through an encoded position and scale it on demand. init must run first, and all lookups share
 * one reader.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.io.BitReader;

import java.io.IOException;
import java.util.Vector;

public class EBMDNames {

    public EBMDNames(boolean skip) {
        skipNames = skip;
    }

    public EBMDNames() {
        this(true);
    }

    /**
     * Type code: 0 means text; negative codes come straight from the header's indexStart field and
     * mark numeric kinds.
     */
    class EBMDNamesTypeInfo {
	private static final int TYPE_TEXT = 0;
	private static final int TYPE_UNSIGNED = -1;
	private static final int TYPE_SIGNED = -2;
	private static final int TYPE_FLOAT = -3;

        String typeName;
        int indexBitSize;
	int type;
        int indexStart;
        int indexEnd;
        int dataStart;
        int dataEnd;

	//text
	int nameBitSize;
        int nameSize;

        //numeric
	int valueMin = 0;
	double valueUnit = 0.0;
	int valueFloatDim = 0;

	public boolean isNumeric() {
	    return type != TYPE_TEXT;
	}

	/**
	 * Scales a raw value as valueMin plus the product truncated toward zero; e.g. min 100, unit
	 * 0.5 and value 7 give 100 + (int)3.5 = 103.
	 */
	public Object getNumericValue(int value) {
	    if(type == TYPE_UNSIGNED) {
		return new Integer(valueMin + (int)(valueUnit * value));
	    } else if(type == TYPE_SIGNED) {
		return new Integer(valueMin + (int)(valueUnit * value));
	    } else if(type == TYPE_FLOAT) {
		return new Double(0.0);
	    } else {
		return new Integer(valueMin + (int)(valueUnit * value));
	    }
	}

        public String toString() {
            String result = "";
            result += typeName;
            result += " (";
	    if(type == TYPE_TEXT) {
		result += "text";
	    } else if(type == TYPE_UNSIGNED) {
		result += "unsigned";
	    } else if(type == TYPE_SIGNED) {
		result += "signed";
	    } else if(type == TYPE_FLOAT) {
		result += "float";
	    } else {
		result += "unknown";
	    }
	    result += "):";
	    if(type == TYPE_TEXT) {
		result += " size=" + nameSize + " (" + nameBitSize + ")";
		result += " index=" + indexStart + "->" + indexEnd  +
		    " (" + indexBitSize + ")";
		result += " data=" + dataStart + "->" + dataEnd;
	    } else {
		result += " min=" + valueMin;
		result += " unit=" + valueUnit;
		if(type == TYPE_FLOAT) {
		    result += " float dim=" + valueFloatDim;
		}
	    }
            return result;
        }
    };


    private BitReader reader;

    private int indexSize;
    private int dataSize;
    protected EBMDNamesTypeInfo [] typeInfos = null;

    private int offset;

    boolean skipNames = true;

    public void init(BitReader argReader) throws Exception {
	reader = argReader;

        // Header layout: three 32-bit counts (types, index bytes, data bytes), followed by one
        // record per type.
        int typeSize = reader.readIntBits(8*4);
	Debug.output("  name types: "+typeSize);
        indexSize = reader.readIntBits(8*4);
	Debug.output("  index size: "+indexSize);
        dataSize  = reader.readIntBits(8*4);
	Debug.output("  data size: "+dataSize);
	if(typeSize < 0 || indexSize < 0 || dataSize < 0) {
	    throw new IOException("invalid name table header");
	}

	Vector infoList = new Vector();
	for(int co=0; co<typeSize; co++) {
	    EBMDNamesTypeInfo info = new EBMDNamesTypeInfo();
	    info.typeName = reader.readSmallString();
            info.indexBitSize = reader.readIntBits(8);
	    // Read signed so that a negative value can carry a numeric type code instead of a bit
	    // offset.
	    info.indexStart = reader.readSignedBits2(32);

	    if(info.indexStart >= 0) {
		//text
		info.type = EBMDNamesTypeInfo.TYPE_TEXT;
		info.indexEnd = reader.readSignedBits2(32);
		info.dataStart = reader.readSignedBits2(32);
		info.dataEnd= reader.readSignedBits2(32);

		// indexEnd is a bit offset while indexSize is in bytes, hence the multiplication by 8 in
		// long arithmetic.
		if(info.indexBitSize <= 0 || info.indexEnd < info.indexStart
		   || info.indexEnd > indexSize * 8L) {
		    throw new IOException("invalid name type: " + info.typeName);
		}
		// N names need N+1 boundary entries; a 96-bit span with 16-bit entries gives 6 entries and
		// so 5 names.
		info.nameSize = (info.indexEnd - info.indexStart)/info.indexBitSize - 1;
		info.nameBitSize = 0;
		if(info.nameSize > 0) {
		    // Fewest bits that can number nameSize names: 5 names give 3 bits, since 4 reaches 0
		    // after three shifts.
		    while((((info.nameSize-1) >> info.nameBitSize)) > 0) {
			info.nameBitSize++;
		    }
		}
	    } else {
		// A numeric record reads 32+32+16+16 bits after the code, the same 96 bits that a text
		// record spends on its three remaining offsets, so both record kinds have the same length.
		info.type    = info.indexStart;
		info.nameSize    = 0;
		// For numeric types the entry width is reported as the bit size of the value.
		info.nameBitSize = info.indexBitSize;
		if(info.type == EBMDNamesTypeInfo.TYPE_FLOAT) {
		    info.valueFloatDim = reader.readSignedBits2(32);
		} else {
		    info.valueFloatDim = 0;
		    // The field is read only to advance past it.
		    reader.readSignedBits2(32);
		}
		info.valueMin = reader.readSignedBits2(32);
		double unitExponent = reader.readSignedBits2(16);
		double unitMantissa = reader.readSignedBits2(16);
		// Unit is mantissa times ten to the exponent; e.g. exponent -2 and mantissa 25 give 0.25.
		info.valueUnit = unitMantissa * Math.pow(10, unitExponent);
	    }

	    Debug.output("type info "+co+": "+info.toString());
	    infoList.addElement(info);
        }
	typeInfos = new EBMDNamesTypeInfo[ infoList.size() ];
	infoList.copyInto(typeInfos);
	// Byte position where the index area begins; the data area begins indexSize bytes later.
	offset = (int)(reader.tellBit()/8L);
        if (skipNames) {
            reader.skipBits((indexSize + dataSize) * 8);
        }
    }

    private EBMDNamesTypeInfo getTypeInfo(int typeId) {
	return typeInfos[typeId];
    }

    public int getNameBitSize(int typeId) {
	return getTypeInfo(typeId).nameBitSize;
    }

    public String getNameType(int typeId) {
	return getTypeInfo(typeId).typeName;
    }

    public boolean isNumericType(int typeId) {
	return getTypeInfo(typeId).isNumeric();
    }

    public int getNameTypeId(String typeName) {
	int size = typeInfos.length;
	for(int co=0; co<size; co++) {
	    EBMDNamesTypeInfo ti = typeInfos[co];
	    if( ti.typeName.equals(typeName) ) {
		return co;
	    }
	}
	return -1;
    }

    /**
     * For text types the result is an absolute byte position and length. For numeric types index1
     * becomes -1 - typeId, which is always negative (type 0 gives -1, type 2 gives -3), and index2
     * keeps the raw value. The reader is not restored in either case.
     */
    public IndexPair getStringPosition(IndexPair str_index) throws Exception {
	IndexPair result = new IndexPair();

	EBMDNamesTypeInfo info = getTypeInfo(str_index.index1);
	if(info.type < 0) {
	    result.index1 = -1 - str_index.index1; //index of typeInfo
	    result.index2 = str_index.index2;
	} else {
	    int indexPos = offset * 8 + info.indexStart +
		str_index.index2 * info.indexBitSize;
	    reader.seekBit(indexPos);
	    int pos = reader.readIntBits(info.indexBitSize);
	    int len = reader.readIntBits(info.indexBitSize) - pos;
	    result.index1 = offset + indexSize + info.dataStart + pos;
	    result.index2 = len;
	}
	return result;
    }

    /**
     * Reverses getStringPosition: a non-negative index1 is read as a string position, while a
     * negative one yields type id -index1 - 1 and scales index2 into an Integer or Double.
     */
    public Object getStringValue(IndexPair str_index) throws Exception {
	Object o;
	if(str_index.index1 >= 0) {
	    if(str_index.index2 < 0) {
		throw new IOException("invalid name length: " + str_index.index2);
	    }
	    reader.seekBit(str_index.index1 * 8L);
	    o = reader.readString(str_index.index2);
	} else {
	    EBMDNamesTypeInfo info =
		getTypeInfo(-str_index.index1 - 1);
	    o = info.getNumericValue(str_index.index2);
	}
	return o;
    }

    public String getName(int typeId, int index) throws Exception {
	String result = null;
	IOException failure = null;

	EBMDNamesTypeInfo info = getTypeInfo(typeId);

	// The reader is shared, so its position is saved here and restored afterwards, letting lookups
	// interleave with other reading.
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

	    // dataPos is a byte position, converted to bits for the seek.
	    reader.seekBit(dataPos * 8);
	    result = reader.readString(len);
	} catch (IOException e) {
	    failure = e;
	}

	// The restore runs even after a failed read; the read failure is rethrown only after it, and a
	// failed restore is only logged.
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
