/*
 * Extends URL resolution for HTTP resources with an optional Referer header and an optional proxy
 * prefix. resolveURL rewrites selected URLs into proxy URLs that carry a hash and Base64 encoding
 * of the original URL. getStream opens a connection to the URL that getURL returns.
 */
package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.util.Base64Coder;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpResourceLocator extends URLResourceLocator {
  private static final int HASH_KEY=0xe37d78c5;
    
  protected String referer=null;
  protected String applet_host=null, applet_proxy=null;
  
  public HttpResourceLocator() { super(); };
  public HttpResourceLocator(String base_url) { super(base_url); }
  public HttpResourceLocator(String base_url,String referer) {
    super(base_url);
    setReferer(referer);
    }

  public void setAppletProxy(String applet_host,String applet_proxy) {
    this.applet_host=applet_host;
    this.applet_proxy=applet_proxy;
    }
  
  public void setReferer(String referer) { this.referer= referer; }
  
  protected URL resolveURL(String res_name) {
    URL result= super.resolveURL(res_name);
    if(result==null) return null;
    
    // With no applet_host every URL goes through the proxy; with one set, only URLs to other hosts
    // do.
    if(applet_proxy != null) {
      if(applet_host==null || !result.getHost().equals(applet_host))
        return createAppletProxyURL(result);
      }
    
    return result;
    }
  
  protected URL createAppletProxyURL(URL url) {
    // getBytes uses the platform default charset, so the hashed bytes depend on it. The result is
    // the proxy prefix followed by Base64 of the 4-byte hash, lowest byte first, then the URL
    // bytes.
    byte[] url_bytes= url.toString().getBytes(); 
    int hash_value= computeHashValue(url_bytes);
    byte[] all_bytes= new byte[url_bytes.length+4];    
    all_bytes[0]= (byte) (hash_value&0xff);
    all_bytes[1]= (byte) ((hash_value>>>8)&0xff);
    all_bytes[2]= (byte) ((hash_value>>>16)&0xff);
    all_bytes[3]= (byte) ((hash_value>>>24)&0xff);
    System.arraycopy(url_bytes,0,all_bytes,4,url_bytes.length);
    String base64= new String(Base64Coder.encode(all_bytes));
    URL result;
    try {
      result= new URL(applet_proxy+base64);
      } 
    catch(MalformedURLException e) {
      e.printStackTrace();
      result= null;
      }
    return result;
    }
  
  protected int computeHashValue(byte[] field) {
    int hash_value=0;
    int tmp=0;
    for(int i=0;i<field.length;i++) {
      // tmp shifts each byte in from the right and is XORed with the key, and being an int it
      // loses bytes older than four steps. Each step XORs tmp into the running hash.
      hash_value^= (tmp= ((tmp<<8)|(field[i]&0xff))^HASH_KEY); 
      }
    return hash_value;
    }
  
  public URLConnection getURLConnection(String res_name) throws Exception {
    URLConnection result= null;
    URL url= getURL(res_name);
    if(url != null) {
      URLConnection url_conn= url.openConnection();
      if(url_conn != null) {
        url_conn.setDoOutput(true);
        // The Referer header is sent only when one was set.
        if(referer != null) url_conn.setRequestProperty("Referer", referer);
        result= url_conn;
        }
      }
    return result;
    }

  /**
   * return an {@link InputStream} for reading the resource<br>
   * 
   * @param res_name name of the resource to load
   */
  public InputStream getStream(String res_name) throws Exception {
    URLConnection url_conn= getURLConnection(res_name);
    // Returns null when no URL or connection could be made.
    return (url_conn == null) ? null : url_conn.getInputStream();
    }
  
  }
