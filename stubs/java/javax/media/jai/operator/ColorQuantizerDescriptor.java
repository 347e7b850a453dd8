/*
 * Stand-in for javax.media.jai.operator.ColorQuantizerDescriptor of Java Advanced Imaging (JAI),
 * which is not served by Maven Central or Debian. Only what GeoMapTiler.writeImage calls is here:
 * the MEDIANCUT algorithm and create(...), which does a median-cut colour reduction to at most
 * maxColorNum colours and returns an indexed image (IndexColorModel) that ImageIO can write.
 * upperBound, roi, xPeriod, yPeriod and hints are accepted and ignored: every pixel is counted.
 */
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorQuantizerDescriptor {

	/** The median-cut algorithm (in JAI a ColorQuantizerType). */
	public static final String MEDIANCUT = "MEDIANCUT";

	public static RenderedImage create(RenderedImage source, String algorithm, Integer maxColorNum,
			Integer upperBound, Object roi, Integer xPeriod, Integer yPeriod, RenderingHints hints) {
		BufferedImage image = toBufferedImage(source);
		int width = image.getWidth();
		int height = image.getHeight();
		boolean alpha = image.getColorModel().hasAlpha();
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		if (!alpha) {
			for (int i = 0; i < pixels.length; i++)
				pixels[i] |= 0xff000000;
		}

		// histogram of the distinct colours
		Map<Integer, int[]> histogram = new HashMap<Integer, int[]>();
		for (int pixel : pixels) {
			int[] count = histogram.get(pixel);
			if (count == null)
				histogram.put(pixel, new int[] { 1 });
			else
				count[0]++;
		}
		Integer[] colors = histogram.keySet().toArray(new Integer[0]);
		Map<Integer, Integer> count_of = new HashMap<Integer, Integer>();
		for (int i = 0; i < colors.length; i++)
			count_of.put(colors[i], histogram.get(colors[i])[0]);

		// boxes are ranges [start, end) of the colour array with their widest channel and its
		// range; split the box with the widest range until there are enough
		int max_colors = maxColorNum == null ? 256 : Math.min(256, Math.max(1, maxColorNum.intValue()));
		int channels = alpha ? 4 : 3;
		List<int[]> boxes = new ArrayList<int[]>();
		boxes.add(measure(colors, 0, colors.length, channels));
		while (boxes.size() < max_colors) {
			int best = -1, best_range = 0;
			for (int b = 0; b < boxes.size(); b++) {
				if (boxes.get(b)[3] > best_range) {
					best = b;
					best_range = boxes.get(b)[3];
				}
			}
			if (best < 0)
				break;

			// sort the box along its widest channel and cut where half of its pixels lie below
			int[] box = boxes.get(best);
			final int c = box[2];
			Arrays.sort(colors, box[0], box[1], new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return channel(a, c) - channel(b, c);
				}
			});
			long total = 0;
			for (int i = box[0]; i < box[1]; i++)
				total += count_of.get(colors[i]);
			long sum = 0;
			int cut = box[0] + 1;
			for (int i = box[0]; i < box[1] - 1; i++) {
				sum += count_of.get(colors[i]);
				cut = i + 1;
				if (2 * sum >= total)
					break;
			}
			boxes.set(best, measure(colors, box[0], cut, channels));
			boxes.add(measure(colors, cut, box[1], channels));
		}

		// palette entry of a box = pixel-weighted mean of its colours
		int n = boxes.size();
		byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
		Map<Integer, Integer> index_of = new HashMap<Integer, Integer>();
		for (int k = 0; k < n; k++) {
			int[] box = boxes.get(k);
			long[] sum = new long[4];
			long weight = 0;
			for (int i = box[0]; i < box[1]; i++) {
				int w = count_of.get(colors[i]);
				for (int ch = 0; ch < 4; ch++)
					sum[ch] += (long) channel(colors[i], ch) * w;
				weight += w;
				index_of.put(colors[i], k);
			}
			r[k] = (byte) (sum[0] / weight);
			g[k] = (byte) (sum[1] / weight);
			b[k] = (byte) (sum[2] / weight);
			a[k] = (byte) (sum[3] / weight);
		}

		IndexColorModel color_model = alpha ? new IndexColorModel(8, n, r, g, b, a)
				: new IndexColorModel(8, n, r, g, b);
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, color_model);
		WritableRaster raster = result.getRaster();
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				row[x] = index_of.get(pixels[y * width + x]);
			raster.setPixels(0, y, width, 1, row);
		}
		return result;
	}

	// { start, end, widest channel, its range }; the range is 0 for a single colour
	static int[] measure(Integer[] colors, int start, int end, int channels) {
		int[] box = { start, end, 0, 0 };
		for (int c = 0; c < channels; c++) {
			int min = 255, max = 0;
			for (int i = start; i < end; i++) {
				int v = channel(colors[i], c);
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			if (max - min > box[3]) {
				box[2] = c;
				box[3] = max - min;
			}
		}
		return box;
	}

	// channel 0 red, 1 green, 2 blue, 3 alpha
	static int channel(int argb, int c) {
		switch (c) {
		case 0: return (argb >> 16) & 0xff;
		case 1: return (argb >> 8) & 0xff;
		case 2: return argb & 0xff;
		default: return (argb >>> 24) & 0xff;
		}
	}

	static BufferedImage toBufferedImage(RenderedImage source) {
		if (source instanceof BufferedImage)
			return (BufferedImage) source;
		ColorModel cm = source.getColorModel();
		WritableRaster raster = cm.createCompatibleWritableRaster(source.getWidth(), source.getHeight());
		source.copyData(raster.createWritableTranslatedChild(source.getMinX(), source.getMinY()));
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}
}
