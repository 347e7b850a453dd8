package com.galrodor.android.geomap.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galrodor.android.geomap.render.RenderImageAndroidBitmap;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.ResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class ResourceLocatorAndroid implements ResourceLocator
{
    
    private static final String LOGTAG = ResourceLocatorAndroid.class.getSimpleName();
    
    /**
     * Null unless given to the three-argument constructor; only then are files below it tried.
     */
    private String base_dir = null;
    
    private AssetManager assets = null;
    
    private boolean checkClassLoader = false;
    
    public ResourceLocatorAndroid(AssetManager assets)
    {
        this.assets = assets;
    }
    
    public ResourceLocatorAndroid(AssetManager assets, String base_dir, boolean checkClassLoader)
    {
        this.base_dir = base_dir;
        this.assets = assets;
        this.checkClassLoader = checkClassLoader;
    }
    
    @Override
    public InputStream getStream(String path) throws Exception
    {
        InputStream in = null;
        
        if( path.startsWith("http://") ) in = new java.net.URL(path).openStream();
        else
        {
            if( checkClassLoader )
            {
                in = getClass().getClassLoader().getResourceAsStream(path);
                // A hit on the class path wins over a file or asset of the same name.
                if( in != null ) return in;
            }
            
            if( base_dir != null )
            {
                File f = null;
                if( base_dir != null ) f = new File(base_dir, path);
                else f = new File(path);
                
                // Only an existing regular file is used; otherwise the lookup falls through to the
                // assets.
                if( f.isFile() ) return new FileInputStream(f);
            }
            
            // fall back to the application assets
            in = (assets != null ? assets.open(path, AssetManager.ACCESS_STREAMING) : null);
        }
        // With no asset manager the result is null; AssetManager.open throws when the asset does
        // not exist.
        return in;
    }
    
    @Override
    public RenderImage getImage(String location) throws Exception
    {
        RenderImageAndroidBitmap image = null;
        InputStream in = getStream(location);
        // A null stream or an undecodable image yields null, and the stream is closed either way.
        if( in != null )
        {
            try
            {
                Bitmap bm = BitmapFactory.decodeStream(in);
                if( bm != null ) image = new RenderImageAndroidBitmap(bm);
            }
            finally
            {
                in.close();
            }
        }
        
        return image;
    }
    
    @Override
    public RenderImage getImage(byte[] image_data) throws Exception
    {
        Bitmap bm = BitmapFactory.decodeByteArray(image_data, 0,
                image_data.length);
        return new RenderImageAndroidBitmap(bm);
    }
    
    @Override
    public File getFile(String filename)
    {
        // Builds a File for the name as given, whether or not it exists; a relative name resolves
        // against the process working directory.
        File f = new File(filename);
        if( f == null )
        {
            Log.w(LOGTAG, "  file '" + filename + "' not found");
        }
        
        return f;
    }
    
    @Override
    public URL getURL(String name)
    {
        // Returns null for every name.
        return null;
    }
    
}
