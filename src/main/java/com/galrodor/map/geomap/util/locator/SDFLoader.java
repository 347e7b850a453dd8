package com.galrodor.map.geomap.util.locator;

import com.galrodor.debug.Debug;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Provides common functions for menas that load SDF files with resource or theme paths
 * 
 */
public class SDFLoader {
  protected String referer= null;
  protected SDFNode profile= null;

  protected CombinedResourceLocator default_locators= null;
  
  /**
   * Starts with no locators; appendDefaultResourceLocators adds classpath lookup first, then file
   * lookup.
   */
  public SDFLoader() {
    default_locators= new CombinedResourceLocator();
    }
  
  public void appendDefaultResourceLocators() {
    default_locators.append(new ClasspathResourceLocator());
    default_locators.append(new FileResourceLocator());
    }

  public void setReferer(String referer) { this.referer= referer; }
  
  /**
   * creates a {@link StreamLocator} appropiate for the resource path
   * ("file:" paths via URL, "http:" paths via HTTP, others via File)
   * 
   * @param resource_path the resource path
   * @return the created {@code StreamLocator}
   */
  protected StreamLocator createResourceLocator(String resource_path) {
    // Prefix checks are case-sensitive. Anything not starting with file: or http:, https:
    // included, becomes a file path. The referer is read now, so setReferer must come first.
    return resource_path.startsWith("file:")
        ? new URLResourceLocator(resource_path)
        : resource_path.startsWith("http:")
        ? new HttpResourceLocator(resource_path,referer)
        : new FileResourceLocator(resource_path);
    }
  
  public void appendResourceLocator(StreamLocator res_loc) { default_locators.append(res_loc); }
  public void prependResourceLocator(StreamLocator res_loc) { default_locators.prepend(res_loc); }

  public void appendResourcePath(String resource_path) {
    appendResourceLocator(createResourceLocator(resource_path));
    }
  
  public void prependResourcePath(String resource_path) {
    prependResourceLocator(createResourceLocator(resource_path));
    }
  
  /**
   * The profile is parsed with the current default locators, so resource paths must be added
   * before this call.
   */
  public void setProfile(String profile_str) throws Exception {
    SDFParser parser= new SDFParser();
    profile= parser.parseResource(profile_str,default_locators);
    }
  
  public void setProfile(SDFNode node) throws Exception {
    profile= node;
    }

  public void removeProfile() { profile= null; }
  
  public SDFNode getProfile() { return profile; }
  
  /**
   * @return the path to the theme files
   */
  public static String getThemePath(String theme) {
    // '/' is tried before the platform separator. Example: "a/b/t.sdf" gives "a/b"; a name with no
    // separator gives "".
    int sep_pos= theme.lastIndexOf("/");
    if(sep_pos>=0) return theme.substring(0,sep_pos);
    sep_pos= theme.lastIndexOf(File.separator);
    if(sep_pos>=0) return theme.substring(0,sep_pos);
    return "";
    }

  /**
   * @return the name of the theme
   */
  public static String getThemeName(String theme) {
    // Example: "a/b/t.sdf" gives "t.sdf"; a name with no separator is returned whole.
    int sep_pos= theme.lastIndexOf("/");
    if(sep_pos>=0) return theme.substring(sep_pos+1);
    sep_pos= theme.lastIndexOf(File.separator);
    if(sep_pos>=0) return theme.substring(sep_pos+1);
    return theme;
    }
      
  public StreamLocator getResourceLocator(String file) throws Exception {
    String[] files= { file };
    return getResourceLocator(files);
    }

  /**
   * The file list is not used; every lookup goes through the shared default locators.
   */
  public StreamLocator getResourceLocator(String[] files) throws Exception {
    return getDefaultResourceLocator();
    }

  public StreamLocator getDefaultResourceLocator() throws Exception {
    return default_locators;
    }

  public SDFNode getSDFNode(String files) throws Exception {
    // Names are split on commas. Empty tokens are skipped and whitespace is not trimmed.
    StringTokenizer tokenizer= new StringTokenizer(files,",");
    String[] file_array= new String[tokenizer.countTokens()];
    for(int i=0;i<file_array.length;i++) {
      file_array[i]= tokenizer.nextToken();
      }
    return getSDFNode(file_array);
    }
    
  /**
   * create a new node based on the current profile and the given SDF files
   */
  public SDFNode getSDFNode(String[] files) throws Exception {
    StreamLocator locator= getResourceLocator(files);
    return getSDFNode(files,locator,null);
    }  

  /**
   * Works on a clone so the stored profile is not changed. base is merged first, then the files
   * are parsed in order into the same node.
   */
  protected SDFNode getSDFNode(String[] files,StreamLocator locator,SDFNode base) throws Exception {
    SDFParser parser= new SDFParser();
    SDFNode props;
    // start from a copy of the profile, if any
    SDFNode profile= getProfile();
    if(profile!=null)
      props= getProfile().cloneSDFNode();
    else
      props= new SDFNode();
    
    if(base!=null) props.merge(base);
    
    for(int i=0;i<files.length;i++) {
      Debug.output("loading sdf file '"+files[i]+"'");
      parser.parseResourceIncrement(files[i],locator,props);
      }
    
    return props;
    } 
}
