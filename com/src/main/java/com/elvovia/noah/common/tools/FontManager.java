package com.elvovia.noah.common.tools;

import java.awt.Font;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Creates proper fonts to represent different sizes. Provides coefficients and
 * functions to go with those. Primary function of the class is to return Font
 * objects. This implementation has the ability to perform better by following a
 * flyweight pattern and sharing fonts.
 */
public class FontManager
{
	/**
	 * Two reference points, 260 px for 22 and 880 px for 38, define the linear curve used by
	 * calcAdjuster.
	 */
	private static double pixA = 260.0;

	private static double linA = 22.0;

	private static double pixB = 880.0;

	private static double linB = 38.0;

	/**
	 * slope = -16 / -620 ≈ 0.0258 and intercept = -9480 / -620 ≈ 15.29, so the curve gives 22 at
	 * 260 and 38 at 880.
	 */
	static double slope = (linA - linB) / (pixA - pixB);

	static double intercept = (pixA * linB - pixB * linA) / (pixA - pixB);

	private static int textSizer = 32;

	private static double annSizer = 0.8;

	private static double contrastSizer = 1.5;

	private static double biggerSizer = 1.8;

	/**
	 * Created lazily and never emptied, holding one Font per distinct name, style and size. Hits
	 * depend on FontKey equality.
	 */
	private static Hashtable<FontKey, Font> fontCache;

	/**
	 * Creates a font and stores it for sharing.
	 * 
	 * @param name
	 *            font name, or family
	 * @param style
	 *            style of font
	 * @param size
	 *            point size
	 * @return the font object requested
	 */
	public static Font create(String name, int style, int size)
	{
		if (fontCache == null)
			fontCache = new Hashtable<FontKey, Font>(101, 0.75f);

		FontKey lookFor = new FontKey(name, style, size);
		Font font = fontCache.get(lookFor);
		if (font != null)
			return font;

		font = new Font(name, style, size);
		fontCache.put(lookFor, font);

		return font;
	}

	/**
	 * Returns a fraction based on the pixels of a measurement. This value is
	 * multiplied to that same pixel quantity in order to calculate the
	 * point size that the font should have for that measurement.
	 */
	public static double calcAdjuster(int pixels)
	{
		// Example: 260 px gives 0.86 / 22 ≈ 0.0391, so suggestTextFontSize returns (int)(10.16 +
		// 0.5) = 10. 880 px gives 19.9, which rounds to 20.
		return (0.86 / (slope * (pixels * 1.0) + intercept));
	}

	/**
	 * Calculates a font point size for standard text.
	 *
	 * @param rect
	 *            destination rectangle used to size the font
	 */
	public static int suggestTextFontSize(Rectangle rect)
	{
		// The shorter side of the rectangle drives the size; adding 0.5 before truncating rounds
		// half up for positive values.
		int pixels = Math.min(rect.height, rect.width);

		return (int) (pixels * calcAdjuster(pixels) + 0.5);
	}

	/**
	 * Calculates a font point size for annotations.
	 *
	 * @param rect
	 *            destination rectangle used to size the font
	 */
	public static int suggestAnnotationFontSize(Rectangle rect)
	{
		int pixels = Math.min(rect.height, rect.width);

		// Scale down the annotation font size
		return (int) (pixels * calcAdjuster(pixels) * annSizer + 0.5);
	}

	/**
	 * Calculates a font point size for contrast text.
	 * 
	 * @param rect
	 *            destination rectangle used to size the font
	 */
	public static int suggestContrastFontSize(Rectangle rect)
	{
		int pixels = Math.min(rect.height, rect.width);

		// At 260 px this is 10.16 * 1.5 ≈ 15.2, which rounds to 15. The annotation factor 0.8
		// gives 8 and the bigger factor 1.8 gives 18.
		return (int) (pixels * calcAdjuster(pixels) * contrastSizer + 0.5);
	}

	/**
	 * Calculates an enlarged font point size.
	 * 
	 * @param rect
	 *            destination rectangle used to size the font
	 */
	public static int suggestBiggerFontSize(Rectangle rect)
	{
		int pixels = Math.min(rect.height, rect.width);

		// Increase the font size
		return (int) (pixels * calcAdjuster(pixels) * biggerSizer + 0.5);
	}

	/**
	 * Cache key of a font: equal for the same name, style and size.
	 */
	private static final class FontKey
	{
		private final String name;

		private final int style;

		private final int size;

		FontKey(String name, int style, int size)
		{
			this.name = name;
			this.style = style;
			this.size = size;
		}

		public boolean equals(Object o)
		{
			if (!(o instanceof FontKey))
				return false;
			FontKey k = (FontKey) o;
			return style == k.style && size == k.size && (name == null ? k.name == null : name.equals(k.name));
		}

		public int hashCode()
		{
			return ((name == null ? 0 : name.hashCode()) * 31 + style) * 31 + size;
		}
	}
}
