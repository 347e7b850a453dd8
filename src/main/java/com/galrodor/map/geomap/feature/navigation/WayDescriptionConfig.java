/*
 * Holds the setup used to turn a crossing into a way description: a table mapping road type codes
 * to one-character category shortcuts with their parent categories, and a numbered list of rules
 * whose patterns are matched against a crossing string. Shortcuts and rules start from built-in
 * defaults. They can be replaced from CSV files or from a spreadsheet export that also carries
 * per-language texts, declarations and substitution pairs. getRuleNumber returns the first
 * matching rule as a positive number, or as a negative number when the mirrored pattern matched,
 * and getText and getIconId use that sign to pick the plain or mirrored text and icon. The
 * replacements vector is shared with every rule item, so pairs read later still affect mirrored
 * texts derived afterwards.
 */
package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.csv.CSVReader;
import com.galrodor.debug.Debug;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DataFormatException;

public class WayDescriptionConfig {
	private static final String COLUMN_SHORTCUT      = "Shortcut";
    private static final String COLUMN_TYPECODE      = "TypeCode";
    private static final String COLUMN_PARENTS       = "Parents";
    private static final String COLUMN_RULES_CURRENT   = "Current";
    private static final String COLUMN_RULES_VERBOSITY = "Verbosity";
    private static final String COLUMN_RULES_ACTION    = "Action";

    /**
     * Spreadsheet column holding the guide icon id; column 20 holds the verbosity, and columns 1
     * to 16 plus 18 and 19 form the pattern, as read in readRulesExcel.
     */
    private static final int COLUMN_GUIDE_ICON_ID = 21;
    /**
     * First spreadsheet column with per-locale texts; the 'Pri' row names locales from here on,
     * and this column is used as the text column when no locale matches.
     */
    private static final int LANGUAGE_COLUMN_START = 22;
    private final boolean debug=false;
    /**
     * Rules indexed by rule number; index 0 is never looked up, since rule number 0 means no match
     * and the sign of a rule number selects the mirrored variant.
     */
    private Vector rules=null;
    /**
     * Both shortcut tables hold the same ShortcutItem objects; the type-code table serves
     * getShortcut and isLowerCategory, the character table serves pattern matching.
     */
    private Hashtable shortcutsByTypeCode=null;
    /**
     * Not narrowed by restrictToAllowedFeatureTypes, so matching still resolves parents of every
     * loaded shortcut.
     */
    private Hashtable shortcutsByCharacter=null;
    /**
     * A matched rule whose verbosity is above this value yields rule number 0; the default of
     * Integer.MAX_VALUE suppresses none.
     */
    private int verbosity=Integer.MAX_VALUE;
    private boolean mergingAllowed=true;
    /**
     * Set by the 'E' declaration row of a spreadsheet.
     */
    private double minDistanceNextManeuver = 0.0;
    /**
     * Flat list of substitution pairs: entries 2k and 2k+1 are swapped for each other when a
     * rule's negative text is derived. The same vector object is handed to every rule item.
     */
    private Vector replacements;
    
    public WayDescriptionConfig()
    {
        super();
        rules = new Vector();
        shortcutsByTypeCode = new Hashtable();
        shortcutsByCharacter = new Hashtable();
        replacements = new Vector();
        // The defaults need the tables allocated above, and setDefaultRules also appends the
        // default left/right pair to replacements.
        setDefaultShortcuts();
        setDefaultRules();
    }

    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }
    
    public int getVerbosity()
    {
        return verbosity;
    }

    public void setMergingAllowed(boolean allowed) {
        this.mergingAllowed = allowed;
    }

    public boolean getMergingAllowed() {
        return mergingAllowed;
    }
    
    public void setMinDistanceNextManeuver(double dist) {
        this.minDistanceNextManeuver = dist;
    }
    
    public double getMinDistanceNextManeuver() {
        return minDistanceNextManeuver;
    }
    
    private int getColumnIndex(CSVReader reader, String columnName)
        throws DataFormatException
    {
        int idx = reader.getHeaderIndex(columnName);
        // A missing header fails the whole read before any record is processed, with the column
        // name in the message.
        if(idx<0) {
            throw new DataFormatException("no column '" + columnName + "' found");
        }
        return idx;
    }

    public void readShortcuts(String fileName)
        throws Exception
    {
        readShortcuts(new CSVReader(fileName, true));
    }

    public void readShortcuts(File file)
        throws Exception
    {
        readShortcuts(new CSVReader(file, true));
    }

    public void readShortcuts(InputStream in)
        throws Exception
    {
        readShortcuts(new CSVReader(in, true));
    }
    
    /**
     * Replaces both shortcut tables with the records of a headed CSV file; only the first
     * character of each Shortcut cell is used, and an empty cell throws
     * StringIndexOutOfBoundsException. The tables are cleared first, so a failing file leaves only
     * the records read before the failure. The reader is closed in every case.
     */
    public void readShortcuts(CSVReader reader)
        throws Exception
    {
    	this.shortcutsByTypeCode.clear();
    	this.shortcutsByCharacter.clear();
        try {
        int shortcutIdx = getColumnIndex(reader,COLUMN_SHORTCUT);
        int typeCodeIdx = getColumnIndex(reader,COLUMN_TYPECODE);
        int parentsIdx  = getColumnIndex(reader,COLUMN_PARENTS);
        while(reader.nextRecord()>0) {
            String shortcut = reader.getData(shortcutIdx).trim();
            String typeCode = reader.getData(typeCodeIdx).trim();
            String parents = reader.getData(parentsIdx).trim();
            // A later record with the same type code or character replaces the earlier entry in
            // that table.
            addShortcut(shortcut.charAt(0), typeCode, parents);
        }
        } finally {
            reader.close();
        }
        updateShortcutParents();
    }

    public void readRules(String fileName)
        throws Exception
    {
        readRules(new CSVReader(fileName, true));
    }
    
    public void readRules(File file)
        throws Exception
    {
        readRules(new CSVReader(file, true));
    }

    public void readRules(InputStream in)
        throws Exception
    {
        readRules(new CSVReader(in, true));
    }

    /**
     * Replaces the rules with the records of a headed CSV file; rule numbers follow file order
     * starting at 1, and these rules carry no icon id. A non-integer verbosity raises
     * DataFormatException naming the line. The replacements vector is kept, so mirrored texts
     * still use the pairs already loaded.
     */
    public void readRules(CSVReader reader)
        throws Exception
    {
    	this.rules.clear();
    	this.rules.addElement(null); // dummy to 'fill' no '0'
    	try {
    	int currentIdx = getColumnIndex(reader, COLUMN_RULES_CURRENT);
        int verbosityIdx = getColumnIndex(reader, COLUMN_RULES_VERBOSITY);
        int actionIdx = getColumnIndex(reader, COLUMN_RULES_ACTION);
    	while(reader.nextRecord()>0) {
    	    String current = reader.getData(currentIdx).trim();
    	    String verbosityStr = reader.getData(verbosityIdx).trim();
    	    int verbosity;
    	    try {
    	        verbosity = Integer.parseInt(verbosityStr);
    	    } catch(NumberFormatException nfe) {
    	        throw new DataFormatException("invalid verbosity value '" 
    	                + verbosityStr + "' in line " + reader.getLineNumber());
    	    }
    	    String action = reader.getData(actionIdx).trim();
    	    WayDescriptionText text = new WayDescriptionText();
    	    text.setText(action);
    	    addRule(current,verbosity,text,null);
    	}
    	} finally {
            reader.close();
    	}
    }
    
    public void readRulesExcel(String fileName,String language,String region)
        throws Exception
    {
        readRulesExcel(new CSVReader(fileName, false),language,region);
    }
    
    public void readRulesExcel(File file,String language,String region)
        throws Exception
    {
        readRulesExcel(new CSVReader(file, false),language,region);
    }

    public void readRulesExcel(InputStream in,String language,String region)
        throws Exception
    {
        readRulesExcel(new CSVReader(in, false),language,region);
    }

    /**
     * Reads a header-less spreadsheet export in which column 0 tells the row kind: empty rows are
     * skipped, 'Pri' selects the language column, 'd' holds a declaration, 's' a substitution
     * pair, and an integer is a rule number. Rules and replacements are cleared first; a row that
     * fails to parse is logged and skipped rather than ending the read.
     */
    public void readRulesExcel(CSVReader reader,String language,String region)
        throws Exception
    {
    	this.rules.clear();
        this.replacements.clear();
        // Stays at the first language column until a 'Pri' row picks another.
        int languageColumn = LANGUAGE_COLUMN_START;
        while(reader.nextRecord()>0) {
            try {
                String seqStr = reader.getData(0).trim();

                if(seqStr.length()==0)
                    continue;

                // The last column whose language matches wins, unless one also matches the region,
                // which stops the scan. Example: headers de, en_GB, en_US at 22 to 24 with
                // language en and region US give 24; region AU also gives 24, as the last en
                // column; language fr keeps 22. The row then fails the integer parse below and is
                // skipped.
                if(seqStr.equals("Pri"))
                {
                    int size = reader.getDataSize();
                    for(int col = LANGUAGE_COLUMN_START ; col < size ; col++)
                    {
                        String locale = reader.getData(col);
                        String checkLanguage = locale;
                        String checkRegion = null;
                        int pos = locale.indexOf('_');
                        if(pos >= 0)
                        {
                            checkLanguage = locale.substring(0,pos);
                            checkRegion = locale.substring(pos+1);
                        }
                        
                        if( (language != null) && (language.equals(checkLanguage)) )
                        {
                            languageColumn = col;
                            if( (checkRegion != null) && (checkRegion.equals(region)) )
                            {
                                break;
                            }
                        }
                    }
                }
                
                // Declaration key=value from the chosen language column; only key E is recognised
                // and sets the minimum distance, and a non-numeric value is logged and ignored.
                if(seqStr.equals("d")) {
                    String decl = reader.getData(languageColumn);
                    int pos = decl.indexOf('=');
                    if(pos >= 0) {
                        String key = decl.substring(0,pos).trim();
                        String value = decl.substring(pos+1).trim();
                        if(key.equals("E")) {
                            try {
                            	minDistanceNextManeuver = Double.parseDouble(value);
                            }
                            catch(Exception e) {
                                Debug.error("invalid value for declaration 'E': " + value);
                            }
                        }
                    }
                    continue;
                }

                // A substitution cell 'a;b' appends a and b as one pair; a cell without ';' adds
                // nothing.
                if(seqStr.equals("s")) {
                    String decl = reader.getData(languageColumn);
                    int pos = decl.indexOf(';');
                    if(pos >= 0) {
                        replacements.addElement(decl.substring(0,pos).trim());
                        replacements.addElement(decl.substring(pos+1).trim());
                    }
                    continue;
                }

                // Any other non-integer marker in column 0 marks a row that is skipped silently.
                int seqNum;
                try {
                    seqNum = Integer.parseInt(seqStr);
                } catch(Exception nfe) {
                    continue;
                }
                
                // Read current configuration: the categories type code of the crossing
                // (continuation) and all side type codes 
                String current = "";
                // Builds the 18-character pattern from columns 1 to 16 (COLUMN_GUIDE_ICON_ID-5),
                // then 18 and 19, skipping column 17; only the first character of each cell
                // counts, and an empty cell throws and drops the row.
                for(int charIdx = 1; charIdx <= COLUMN_GUIDE_ICON_ID-5; charIdx++)
                {
                    current += reader.getData(charIdx).charAt(0); 
                }
                
                current += reader.getData(18).charAt(0);
                current += reader.getData(19).charAt(0);
                
                // A non-integer verbosity throws and the catch below drops the row.
                int verbosity = Integer.parseInt(reader.getData(20));
                WayDescriptionText text = new WayDescriptionText();
                text.setText(reader.getData(languageColumn));
                String iconId = reader.getData(COLUMN_GUIDE_ICON_ID);
                // Stored at its own sequence number; numbers absent from the sheet leave null gaps
                // that lookups skip, and a repeated number replaces the earlier rule.
                setRule(seqNum,current,verbosity,text,iconId);
            }
            catch(Exception e) {
                Debug.error("Parse error in line " + reader.getLineNumber(),e);
            }
        }
        reader.close();
    }
    
    /**
     * Built-in categories: uppercase A to N each list every earlier uppercase letter as parents,
     * so isLowerCategory is true for C's type code against A's, while lowercase a to n have no
     * parents and never compare as lower.
     */
    public void setDefaultShortcuts()
    {
        shortcutsByTypeCode.clear();
        shortcutsByCharacter.clear();

        addShortcut('A',"31011010","");
        addShortcut('B',"31011020","A");
        addShortcut('C',"31011030","AB");
        addShortcut('D',"31011130","ABC");
        addShortcut('E',"31011040","ABCD");
        addShortcut('F',"31011140","ABCDE");
        addShortcut('G',"31011050","ABCDEF");
        addShortcut('H',"31011060","ABCDEFG");
        addShortcut('I',"31011070","ABCDEFGH");
        addShortcut('J',"31011080","ABCDEFGHI");
        addShortcut('K',"31011090","ABCDEFGHIJ");
        addShortcut('L',"31011100","ABCDEFGHIJK");
        addShortcut('M',"31011110","ABCDEFGHIJKL");
        addShortcut('N',"31011111","ABCDEFGHIJKLM");
        
        addShortcut('a',"3102001","");
        addShortcut('b',"3102002","");
        addShortcut('c',"3102003","");
        addShortcut('d',"3102004","");
        addShortcut('e',"3102005","");
        addShortcut('f',"3102006","");
        addShortcut('g',"3102007","");
        addShortcut('h',"3102008","");
        addShortcut('i',"3102009","");
        addShortcut('j',"3102010","");
        addShortcut('k',"3102011","");
        addShortcut('l',"3102012","");
        addShortcut('m',"3102013","");
        addShortcut('n',"9113000","");
        
        updateShortcutParents();
    }
    
    public void addShortcut(char shortcut, String typeCode, String parents)
    {
        ShortcutItem shortcutItem = new ShortcutItem(shortcut, parents);
        // Re-adding a type code or character replaces the previous item in that table only.
        shortcutsByTypeCode.put(typeCode, shortcutItem);
        shortcutsByCharacter.put(new Character(shortcut), shortcutItem);
    }
    
    public char getShortcut(String typeCode)
    {
        ShortcutItem shortcutItem = (ShortcutItem)shortcutsByTypeCode.get(typeCode);
        // Unknown type codes map to CrossingDescriptionItem.CODE_INVALID, which the '?' and '!'
        // pattern characters treat as no way.
        return shortcutItem != null ? shortcutItem.shortcut : CrossingDescriptionItem.CODE_INVALID;
    }
    
    /**
     * Keeps only the listed type codes; listed codes not loaded are ignored. Since the character
     * table is untouched, patterns still resolve parents of dropped shortcuts while getShortcut
     * returns CODE_INVALID for their type codes.
     */
    public void restrictToAllowedFeatureTypes(String[] featureTypes)
    {
    	Hashtable newShortcutsByTypeCode = new Hashtable();
    	
    	for(int i=0; i<featureTypes.length; i++) {
    		String featureType = featureTypes[i];
    		Object shortcutItem = shortcutsByTypeCode.get(featureType);
    		if(shortcutItem != null) {
    			newShortcutsByTypeCode.put(featureType, shortcutItem);
    		}
    	}
    	
    	this.shortcutsByTypeCode = newShortcutsByTypeCode;
    }
    
    private ShortcutItem getShortcutItem(char shortcut)
    {
        return (ShortcutItem)shortcutsByCharacter.get(new Character(shortcut));
    }

    private void updateShortcutParents()
    {
    }
    
    /**
     * Default rules 1 to 9 fix only the direction at index 17, from 0 (turn back) to 8 (keep
     * straight), and rule 10 matches everything with no text. Directions 9 to f match the mirrored
     * patterns of rules 8 down to 2, giving negative numbers whose texts swap left for right; e.g.
     * direction c gives -5, "turn right".
     */
    public void setDefaultRules()
    {
        rules.clear();
        
        rules.addElement(null); // dummy to 'fill' no '0'

        WayDescriptionText textBack = new WayDescriptionText("turn back");
        WayDescriptionText textAhead = new WayDescriptionText("keep straight");
        WayDescriptionText textSharpLeft = new WayDescriptionText("turn sharp left");
        WayDescriptionText textLeft = new WayDescriptionText("turn left");
        WayDescriptionText textSlightLeft = new WayDescriptionText("turn slight left");

        // This pair is what makes the mirrored texts of these rules read right instead of left.
        replacements.add("left");
        replacements.add("right");

        addRule("*****************0",1, textBack,null);
        addRule("*****************1",1, textSharpLeft,null);
        addRule("*****************2",1, textSharpLeft,null);
        addRule("*****************3",1, textSharpLeft,null);
        addRule("*****************4",1, textLeft,null);
        addRule("*****************5",1, textSlightLeft,null);
        addRule("*****************6",1, textSlightLeft,null);
        addRule("*****************7",1, textSlightLeft,null);
        addRule("*****************8",1, textAhead,null);
        // Catch-all: any non-empty crossing not matched above gets rule 10, whose text is null.
        addRule("******************",1, null,null);
    }

    /**
     * Appends at the next rule number; the item keeps a reference to the shared replacements
     * vector.
     */
    public void addRule(String cur, int verbosity, WayDescriptionText text, String iconId) {
        rules.addElement(new WayDescriptionConfigItem(cur, verbosity, text, iconId, replacements));
    }
    
    /**
     * Pads with nulls up to seqNum; a rule stored at 0 is never returned by lookups, and a
     * negative seqNum throws.
     */
    public void setRule(int seqNum,String cur, int verbosity, WayDescriptionText text, String iconId) {
        if(rules.size() <= seqNum)
            rules.setSize(seqNum+1);
        rules.setElementAt(new WayDescriptionConfigItem(cur, verbosity, text, iconId, replacements), seqNum);
    }
    
    public WayDescriptionText getText(String cur) {
        return getText(getRuleNumber(cur));
    }
    /**
     * A negative rule number selects the mirrored text; 0 or an out-of-range number gives null.
     */
    public WayDescriptionText getText(int ruleNo) {
        WayDescriptionConfigItem configItem = getWayDescriptionConfigItem(ruleNo);
    	return configItem==null ? null : (ruleNo<0 ? configItem.getNegativeText() : configItem.getPositiveText());
    }

    /**
     * Same sign convention as getText, applied to the icon id.
     */
    public String getIconId(int ruleNo) {
        WayDescriptionConfigItem configItem = getWayDescriptionConfigItem(ruleNo);
        return configItem==null ? null : (ruleNo<0 ? configItem.getNegativeIconId() : configItem.getPositiveIconId());
    }

    private WayDescriptionConfigItem getWayDescriptionConfigItem(int ruleNo) {
    	WayDescriptionConfigItem item = null;
    	
        // Valid numbers lie strictly between -size and size, excluding 0; with 11 entries, 10 and
        // -10 both reach index 10 while 11 and -11 give null. Null gaps left by setRule also come
        // back as null.
        if(ruleNo==0) {
        	// invalid
        }
        else if(ruleNo>=rules.size()) {
        	// invalid
        }
        else if(ruleNo<=-rules.size()) {
        	// invalid
        }
        else { 
        	int index = ruleNo<0 ? -ruleNo : ruleNo;
            item = (WayDescriptionConfigItem)rules.elementAt(index);
        }
        
        return item;
    }
    
    /**
     * Stops at the first rule whose plain pattern, or failing that its mirrored pattern, matches,
     * returning +n or -n. If that rule's verbosity exceeds the configured verbosity the result is
     * 0 and later rules are not tried; with verbosity 0, every default rule gives 0.
     */
    public int getRuleNumber(String cur)
    {
        int result = 0;
        int rulesNum = rules.size();
        for(int ruleNo=1; ruleNo<rulesNum; ruleNo++) {
            WayDescriptionConfigItem configItem = (WayDescriptionConfigItem)rules.elementAt(ruleNo);
            if(configItem==null) {
                continue;
            }
            if(matches(ruleNo,configItem.getPositivePattern(),cur)) {
                result = ruleNo;
            }
            else if(matches(ruleNo,configItem.getNegativePattern(),cur)) {
                result = -ruleNo;
            }
            if((result!=0)&&(configItem.getVerbosity() > verbosity)) {
                return 0;
            }
            if(result != 0) {
                return result;
            }
        }
        return result;
    }
    
    /**
     * True when tc2's shortcut character is among tc1's parents, e.g. B (parents A) against A;
     * false when either type code is unknown.
     */
    public boolean isLowerCategory(String tc1, String tc2)
    {
        ShortcutItem sourceShortcut = (ShortcutItem)shortcutsByTypeCode.get(tc1);
        if(sourceShortcut==null) {
            return false;
        }
        ShortcutItem targetShortcut = (ShortcutItem)shortcutsByTypeCode.get(tc2);
        if(targetShortcut==null) {
            return false;
        }
        return sourceShortcut.parents.indexOf(targetShortcut.shortcut) >= 0;
    }

    /**
     * Shortcuts appear in Hashtable enumeration order, which is unspecified; rules appear by
     * number with null slots skipped.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();

        result.append("VERBOSITY: ");
        result.append(verbosity);
        result.append('\n');

        result.append("MIN DISTANCE: ");
        result.append(minDistanceNextManeuver);
        result.append('\n');

        result.append("SHORTCUTS:\n");
        Enumeration keys = shortcutsByTypeCode.keys();
        while (keys.hasMoreElements()) {
            String typeCode = (String)keys.nextElement();
            ShortcutItem shortcut = (ShortcutItem)shortcutsByTypeCode.get(typeCode);
            result.append("  ");
            result.append(shortcut.toString());
            result.append(',');
            result.append(typeCode);
            result.append('\n');
        }

        result.append("RULES:\n");
        for(int index=0,end=rules.size(); index<end; index++) {
            WayDescriptionConfigItem ruleItem = (WayDescriptionConfigItem)rules.elementAt(index);
            if(ruleItem==null) {
                continue;
            }
            result.append("  ");
            result.append(index);
            result.append(": ");
            result.append(ruleItem.toString());
            result.append('\n');
        }
        return result.toString();
    }
    
    /**
     * Compares only the first min(pattern, value) characters, so extra characters on either side
     * are ignored and an empty overlap never matches. Value character 0 is the main category,
     * against which the relational pattern characters test each position.
     */
    private boolean matches(int ruleNo, String crossingPattern, String crossingValue)
    {
        if(crossingPattern == null)
            return false;
        int patternLength = crossingPattern.length();    
        int valueLength = crossingValue.length();    
        int length = (patternLength < valueLength) ? patternLength : valueLength;
        if(length == 0)
            return false;
        char mainChar = crossingValue.charAt(0);
        ShortcutItem mainShortcutItem = getShortcutItem(mainChar);
        // With no shortcut for the main character this stays null and every '>' position fails.
        String mainParents = null;
        if(mainShortcutItem != null) {
            mainParents = getShortcutItem(mainChar).parents;
        }
        for(int index=0; index<length; index++) {
            char patternChar = crossingPattern.charAt(index);
            if(patternChar == '*') {
                // * matches everything 
                continue;
            }
            char valueChar = crossingValue.charAt(index);
            if(patternChar == '?') {
                // ? matches everything but not NO_WAY
                if(valueChar == CrossingDescriptionItem.CODE_INVALID) {
                    return false;
                }
                continue;
            }
            // ignore character positions with supported = 'X' or NO_WAY
            if(patternChar=='x') {
                // A lowercase x is then compared as a literal X at the end of the loop.
                patternChar = 'X';
            }
            // '!' accepts only no way (CODE_INVALID) or X.
            if(patternChar == '!') {
                if(valueChar!=CrossingDescriptionItem.CODE_INVALID&&valueChar!='X') {
                    return false;
                }
                continue;
            }
            // The value's shortcut must list the main character among its parents: main C with
            // value E (parents ABCD) passes, value a (no parents) fails.
            if( patternChar == '<' ) {
                ShortcutItem curShortcutItem = getShortcutItem(valueChar);
                if(curShortcutItem == null) {
                    return false;
                }
                String curParents = curShortcutItem.parents;
                // parents should contain mainChar
                if(curParents.indexOf(mainChar) < 0) {
                    return false;
                }
                continue;
            }
            // The main shortcut must list the value among its parents: main C (parents AB) with
            // value A passes.
            if( patternChar == '>') {
                if(mainParents == null) {
                    return false;
                }
                // parents should contain valueChar
                if(mainParents.indexOf(valueChar) < 0) {
                    return false;
                }
                continue;
            }
            if( patternChar == '=' ) {
                // same category
                if(mainChar != valueChar) {
                    return false;
                }
                continue;
            }
            // Any other pattern character must equal the value character exactly.
            if(patternChar!=valueChar) {
                return false;
            }
        }
        return true;
    }
}
