/*
 * Pairs one shortcut character with its parents string. toString quotes both, for example
 * shortcut='x', parents="ab".
 */
package com.galrodor.map.geomap.feature.navigation;

class ShortcutItem
  {
  char shortcut;
  String parents;

  public ShortcutItem(char shortcut, String parents)
    {
    this.shortcut=shortcut;
    this.parents=parents;
    }
  @Override
  public String toString()
    {
    StringBuffer buf=new StringBuffer();
    buf.append("shortcut='");
    buf.append(shortcut);
    buf.append("', parents=\"");
    buf.append(parents);
    buf.append('"');
    return buf.toString();
    }  
  }
