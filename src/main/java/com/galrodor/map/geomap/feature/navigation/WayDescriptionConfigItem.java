/*
 * One description rule: a crossing pattern with its verbosity, text and icon id, plus a mirrored
 * pattern, text and icon id for crossings that are the reflection of the pattern. The mirrored
 * pattern is built once in the constructor, the mirrored text is derived on first request and
 * cached, and the mirrored icon id is derived on every call.
 */
package com.galrodor.map.geomap.feature.navigation;

import java.util.Vector;

class WayDescriptionConfigItem {
    private String positivePattern=null;
    private String negativePattern=null;
    private int verbosity=0;
    private WayDescriptionText positiveText=null;
    private WayDescriptionText negativeText=null;
    private String iconId=null;
    private Vector substitutions;

    public WayDescriptionConfigItem(String cur, int verbosity, 
                WayDescriptionText text, String iconId, Vector substitutions)
    {
        positivePattern = cur;
        this.verbosity = verbosity;
        this.positiveText = text;
        this.iconId = iconId;
        this.substitutions = substitutions;
        // A pattern starting with '#' gets no mirrored pattern, so only its plain form can match.
        if(positivePattern.charAt(0)=='#') {
            // directly provided pattern for negative text
            // we do not need to calculate it in this case
            return;
        }
        // Otherwise the pattern needs at least 18 characters or charAt throws
        // StringIndexOutOfBoundsException.
        int psize = positivePattern.length();
        
        // index 0 will be unchanged
        char[] negativeChars = new char[psize];
        negativeChars[0] = positivePattern.charAt(0);
        // replace index 1..15 direction by reverse coming side
        for(int index=1; index<16; index++) {
            // Position i takes the character at 16-i, so 1 swaps with 15, 2 with 14, and 8 stays.
            negativeChars[index] = positivePattern.charAt(16-index);
        }
        // index 16 will be unchanged
        negativeChars[16] = positivePattern.charAt(16);
        // Direction d becomes 16-d in hex, e.g. 4 becomes c; wildcards such as '*' are kept.
        negativeChars[17] = getReverseDirection(positivePattern.charAt(17));
        for(int index=18; index<psize; index++) {
            negativeChars[index] = positivePattern.charAt(index);
        }
        negativePattern = new String(negativeChars);
    }
            
    public String getPositivePattern() {
        return positivePattern;
    }
    
    public String getNegativePattern() {
        return negativePattern;
    }

    public int getVerbosity() {
        return verbosity;
    }
    
    public WayDescriptionText getPositiveText() 
    {
        return positiveText;
    }

    /**
     * Repeatedly takes the earliest occurrence of any substitution string (lower list index on a
     * tie) and replaces it by its partner, 2k with 2k+1 and back, resuming after the inserted text
     * so it is not swapped back. Example: "turn left" with left/right finds left at 5, gives "turn
     * right", resumes at 10 and stops. Later changes to the substitutions miss the cached result.
     */
    public WayDescriptionText getNegativeText() 
    {
    	if (negativeText != null)
    		return negativeText;
        
    	if(positiveText == null)
    		return null;

        String negStr = positiveText.getText();
        if(negStr==null)
        	return null;
        
        int negLen = negStr.length();

        int start = 0;
        while(start < negLen)
        {
        	int index = Integer.MAX_VALUE;
        	int match = -1;

        	int subLen = substitutions.size();
            for(int subIndex = 0 ; subIndex < subLen ; subIndex++)
            {
                String subStr = (String)substitutions.elementAt(subIndex);
                int pos = negStr.indexOf(subStr,start);
                if( (pos >= 0) && (pos < index) )
                {
                    index = pos;
                    match = subIndex;
                }
            }

            if(match < 0)
            	break;

            String src = (String)substitutions.elementAt(match);
            String dest = (String)substitutions.elementAt(match%2 == 0 ? match+1 : match-1);
            String prefix = negStr.substring(0, index);
            String suffix = negStr.substring(index+src.length());
            negStr = prefix + dest + suffix;
            negLen = negStr.length();
            start = index + dest.length();
        }
        
        negativeText = new WayDescriptionText(negStr);
        
        return negativeText;
    }

    public String getPositiveIconId()
    {
    	return iconId;
    }
    
    /**
     * A leading t keeps the prefix and reverses the next direction character, e.g. t4 becomes tc;
     * otherwise every r becomes l if any r exists, else every l becomes r; null or empty gives
     * null.
     */
    public String getNegativeIconId()
    {
    	String revIconId;
    	
    	if(iconId==null) {
            revIconId = null;
        }
        else if(iconId.length()==0) {
            revIconId = null;
        }
        else if(iconId.charAt(0)=='t') {
        	revIconId = "t";
        	revIconId = revIconId + getReverseDirection(iconId.charAt(1));
        	revIconId = revIconId + iconId.substring(2);
        }
        else if(iconId.indexOf('r')>=0) {
        	// substitute right by left
        	revIconId = iconId.replace('r','l');
        }
    	else if(iconId.indexOf('l')>=0) {
        	// substitute left by right
    		revIconId = iconId.replace('l','r');
        }
        else {
            revIconId = iconId;
        }
        
    	return revIconId;
    }
    
    /**
     * Maps hex digit d to (16-d) mod 16, so 0 and 8 stay, 1 pairs with f and 7 with 9; any other
     * character is returned unchanged.
     */
    private char getReverseDirection(char dir) {
    	switch(dir) {
    	case '0': dir = '0'; break;
    	case '1': dir = 'f'; break;
    	case '2': dir = 'e'; break;
    	case '3': dir = 'd'; break;
    	case '4': dir = 'c'; break;
    	case '5': dir = 'b'; break;
    	case '6': dir = 'a'; break;
    	case '7': dir = '9'; break;
    	case '8': dir = '8'; break;
    	case '9': dir = '7'; break;
    	case 'a': dir = '6'; break;
    	case 'b': dir = '5'; break;
    	case 'c': dir = '4'; break;
    	case 'd': dir = '3'; break;
    	case 'e': dir = '2'; break;
    	case 'f': dir = '1'; break;
    	}
    	return dir;
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(positivePattern);
        if(negativePattern!=null) {
            result.append(',');
            result.append(negativePattern);
        }
        result.append(',');
        result.append(verbosity);
        if(positiveText!=null) {
            result.append(", text=");
            result.append(positiveText.toString());
        }
        return result.toString();
    }
}
