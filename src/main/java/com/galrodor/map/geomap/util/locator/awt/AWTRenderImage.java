/*
 * Wraps a java.awt.Image as a RenderImage and tracks its asynchronous loading. Images from files
 * and URLs are shared through a static cache keyed by path or URL string, while images from pixel
 * arrays, byte arrays and scaled copies are built fresh. Callers register a listener through
 * requestLoading or block in waitForLoaded. The toolkit reports progress to imageUpdate, which
 * fires and clears the listeners once loading completes, fails or aborts.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class AWTRenderImage implements RenderImage, ImageObserver
{
	/**
	 * Shared by every instance, so two images built for the same file path or URL string reuse one
	 * Image and its load state.
	 */
	static Hashtable<String, Image>	imageCache	= new Hashtable<String, Image>();
	
	String 			image_url = null;
	Vector			listeners = new Vector<>();
	private Image	awt_image;

	/**
	 * data holds packed ARGB ints row by row, at least width*height of them; for example, a 2x1
	 * image reads two ints from index 0 with a scanline of 2.
	 */
	public AWTRenderImage(int width, int height, int[] data)
	{
		ImageProducer producer = new MemoryImageSource(
						width, height, ColorModel.getRGBdefault(), data, 0, width);

		awt_image = Toolkit.getDefaultToolkit().createImage(producer);
	}

	public AWTRenderImage(Image argImage)
	{
		awt_image = argImage;
	}

	public AWTRenderImage(File file) throws Exception
	{
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		try
		{
			// Toolkit.getImage returns at once and decodes later, so the cache holds a pending
			// Image, not decoded pixels.
			awt_image = imageCache.get(file.toString());
			if (awt_image == null)
			{
				awt_image = toolkit.getImage(file.toString());
				imageCache.put(file.toString(), awt_image);
			}
		}
		catch(Exception e)
		{
			throw new Exception("could not load image from file " + file);
		}
	}

	public AWTRenderImage(URL url) throws Exception
	{
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		try
		{
			awt_image = imageCache.get(url.toString());
			if (awt_image == null)
			{
				awt_image = toolkit.getImage(url);
				imageCache.put(url.toString(), awt_image);
			}
		}
		catch(Exception e)
		{
			throw new Exception("could not load image from URL " + url);
		}
	}

	public AWTRenderImage(byte[] data) throws Exception
	{
		try
		{
			awt_image = Toolkit.getDefaultToolkit().createImage(data);
		}
		catch(Exception e)
		{
			throw new Exception("could not load image from byte array");
		}
	}

	/** request notification when image data is loaded */
	public void requestLoading(ResourcesLoadedListener listener)
	{
		// An image that has already finished gets its callback at once on the caller's thread,
		// without being registered.
		if (isLoaded())
		{
			listener.resourcesLoaded();
		}
		else
		{
			if (listeners.indexOf(listener) < 0)
			{
				listeners.addElement(listener);

			}
			// prepareImage starts loading with this object as observer. A true result means the
			// image is already complete and may get no further imageUpdate, so listeners are
			// notified here.
			boolean prepared = Toolkit.getDefaultToolkit()
					.prepareImage (awt_image, -1, -1, this);

			if(prepared) {
				notifyListeners();
			}
		}
	}

	public Image getAwtImage()
	{
		return awt_image;
	}

	public int getHeight()
	{
		// Blocks until loading ends, and a failed load can leave the AWT height at -1. Returns 0
		// when there is no image or when the wait throws.
		if (awt_image != null)
		{
			try
			{
				waitForLoaded();
				return awt_image.getHeight(null);
			}
			catch (Exception e)
			{
				Debug.error("could not fetch image height (" + e + ")");
			}
		}
		return 0;
	}

	public int getWidth()
	{
		if (awt_image != null)
		{
			try
			{
				waitForLoaded();
				return awt_image.getWidth(null);
			}
			catch (Exception e)
			{
				Debug.error("could not fetch image width (" + e + ")");
			}
		}
		return 0;
	}

	/** wait for image data to be loaded */
	public void waitForLoaded()
	{
		if (!isLoaded())
		{
			WaitingResourcesLoadedListener wait_observer = new WaitingResourcesLoadedListener();

			requestLoading(wait_observer);

			wait_observer.waitForLoadingDone();
		}
	}

	/**
	 * check if loading of the image data has finished (completed, failed or aborted)
	 */
	public boolean isLoaded()
	{
		// A null observer only queries the status and starts no loading. A status holding only the
		// WIDTH and HEIGHT bits (3) counts as not loaded.
		int status = Toolkit.getDefaultToolkit().checkImage(awt_image, -1, -1, null);
		int mask = ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT;	//224

		return (status & mask) != 0;
	}

	public RenderImage getScaledImage(int width, int height)
	{
		return new AWTRenderImage(
				awt_image.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH));
	}
	
	public int[] getPixels() {

		int width  = this.getWidth();
		int height = this.getHeight();

		//	Platz für Daten reservieren
		int[] pixels = new int[ width * height ];

		PixelGrabber pg = new PixelGrabber(
			// das Bild
			awt_image,
			// welcher Ausschnitt
			0, 0, width, height, 
			// wohin
			pixels,
			// Offset und Scanline-Größe
			0, width
		);
		
		try {
				// grabPixels blocks until all pixels arrive or the grab stops. The ABORT bit in
				// the status then decides between returning the filled array and returning null.
				pg.grabPixels();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		// auf Fehler Überprüfen
		return (pg.getStatus() & java.awt.image.ImageObserver.ABORT) != 0 ? null : pixels;
	}

	protected void notifyListeners()
	{
		ResourcesLoadedListener listener;

		// The enumeration returns null at its end, and the list is emptied afterwards, so each
		// registration fires once.
		ObjectEnumeration enumeration = ThreadSafeEnumeration.vectorElements(listeners);
		while(true)
		{
			listener = (ResourcesLoadedListener)enumeration.nextObject();
			if (listener == null)
			{
				break;
			}

			listener.resourcesLoaded();
		}
		listeners.removeAllElements();
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
	{
		// An ERROR update logs, wakes the listeners and returns false, so the toolkit stops
		// sending updates for this image.
		if ((infoflags & ImageObserver.ERROR) != 0)
		{
			if (image_url != null)
			{
				Debug.warning("could not load image from " + image_url);
			}
			else
			{
				Debug.warning("could not load image " + image_url);
			}

			notifyListeners();
			return false; /* stop */
		}

		if ((infoflags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) != 0)
		{
			notifyListeners();
			return false;
		}
		// Updates keep coming until ALLBITS, ABORT or ERROR arrives.
		return true;  /* continue */
	}
}
