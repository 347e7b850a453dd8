/*
 * Background thread that downloads a list of URLs into local files, pairing remote_names[n] with
 * local_names[n]. run walks the list in order, calling copyFile for each entry and firing the
 * overridable no-op hooks for start, progress, error and finish. Each download goes into a ".tmp"
 * file that is renamed only when complete, so an interrupted file resumes from its current length
 * on a later run. stopDownload sets a volatile flag that both the byte loop and the file loop
 * check.
 */
package com.galrodor.android.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadThread extends Thread  {
  private final static String LOGTAG = DownloadThread.class.getSimpleName();

  protected String[]          remote_names;
  protected String[]          local_names;
  protected String            download_agent = null;
  protected volatile boolean  stop_download = false;

  /**
   * Both arrays are used by index, so local_names needs at least as many entries as remote_names,
   * and both must be set before the thread starts.
   */
  public void setFilenames(String[] remote_names, String[] local_names)  {
    this.remote_names = remote_names;
    this.local_names = local_names;
  }

  public void setDownloadAgent(String download_agent)  {
    this.download_agent = download_agent;
  }

  public void stopDownload()  {
    stop_download = true;
  }

  public void copyFile(int n) throws IOException  {
    String remote_name = remote_names[n];
    String local_name = local_names[n];
    Log.v(LOGTAG, "  download '"+remote_name+"' into file '"+local_name+"'");

    URL website = new URL(remote_name);
    HttpURLConnection con = (HttpURLConnection) website.openConnection();
    if (download_agent != null)  {
      con.addRequestProperty("User-Agent", download_agent);
    }
    // The HEAD request is used only to learn the total size; a missing or zero length skips the
    // file without throwing, so run still reports it as finished.
    con.setRequestMethod("HEAD");
    con.connect();
    long remote_size = con.getContentLength();
    Log.v(LOGTAG, "  remote size: "+remote_size);
    if (remote_size <= 0)  {
      Log.e(LOGTAG, "could not get size of '"+remote_name+"'");
    }
    else  {
      File local_tmpfile = new File(local_name+".tmp");

      File local_dir = local_tmpfile.getParentFile();
      Log.d(LOGTAG, "check directory '"+local_dir.getAbsolutePath()+"'");
      if (!local_dir.exists())  {
        // create data directory
        boolean success = local_dir.mkdir();
        if (!success)
          Log.e(LOGTAG, "could not create data directory '"+local_dir.getAbsolutePath()+"'");
      }

      // The tmp file is opened in append mode, so its existing length is the resume point; for
      // example, a 3000-byte tmp of a 10000-byte file requests Range bytes=3000-9999.
      long offset = 0;
      if (local_tmpfile.exists())
        offset = local_tmpfile.length();
      FileOutputStream out = new FileOutputStream(local_tmpfile, true);
      try  {
      Log.v (LOGTAG, "  tmp size: "+offset);

      if (offset < remote_size)  {
        URL url = new URL(remote_name);
        URLConnection cn = url.openConnection();
        cn.addRequestProperty("User-Agent", download_agent);
        if (offset > 0)  {
          String range = "bytes="+offset+"-"+(remote_size-1);
          cn.addRequestProperty("Range", range);
        }
        cn.connect();
        InputStream stream = cn.getInputStream();

        // Progress is reported once with the starting offset before any bytes are read, then after
        // each chunk.
        onLoadPart (n, (int)offset, (int)remote_size);

        if (stream == null)
          return;

        byte buf[] = new byte[8192];

        do  {
          int numread = stream.read(buf);
          if (numread <= 0)
            break;
          offset += numread;
          onLoadPart (n, (int)offset, (int)remote_size);
          out.write (buf, 0, numread);
        } while (!stop_download && offset < remote_size);
        try  {
          stream.close();
        }
        catch (IOException ex)  {
          Log.e(LOGTAG, "stream error: "+ex.getMessage(), ex);
        }
      }
      }
      finally  {
        out.close();
      }

      // An aborted download leaves the tmp file in place for resuming; a short one throws so that
      // run can pass it to onError.
      if (stop_download)  {
        Log.i (LOGTAG, "abort download of "+remote_name);
      }
      else if (offset < remote_size)  {
        throw new IOException("incomplete download of '"+remote_name+"'");
      }
      else  {
        File local_file = new File(local_name);
        local_tmpfile.renameTo(local_file);
      }
    }
  }

  public void run()  {
    onLoadStart();
    // The loop stops early after stopDownload, or when onError returns false (the default), which
    // also skips onLoadFinish(n) for that file; onLoadFinish() then runs once at the end.
    for (int n = 0; !stop_download && n < remote_names.length; n++)  {
      onLoadStart(n);
      try  {
        copyFile (n);
      }
      catch (Exception ex)  {
        Log.e(LOGTAG, "could not download '"+remote_names[n]+"'", ex);
        if (!onError(n, ex))
          break;
      }
      onLoadFinish(n);
    }
    onLoadFinish();
  }

  protected void onLoadStart(int n)  { }
  protected void onLoadStart()  { }
  protected void onLoadPart(int n, int cur_size, int full_size)  { }
  protected boolean onError(int n, Exception e)  { return false; }
  protected void onLoadFinish(int n)  { }
  protected void onLoadFinish()  { }

}
