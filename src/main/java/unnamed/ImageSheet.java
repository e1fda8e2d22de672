/*
 * Decodes image sheets whose three-character tag selects the layout. "PIM" data is turned straight
 * into Image objects by splicing a shared byte block into each image's bytes. Other tags read
 * palettes and per-frame pixel data, either 1- or 2-byte palette indices or direct ARGB ints, and
 * "PTJ" reads a single alpha atlas cut into rectangles. For the non-PIM tags the constructor then
 * renders every palette and frame pair into cachedFrames and releases the raw pixel arrays. The
 * colour effect set through the setters is applied inside createFrame, only for "PIE" and "PJE",
 * and is cleared after its first use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageSheet {

	/**
	 * One ARGB int array per palette; after construction it is replaced by an array of the same
	 * length whose entries are null.
	 */
	int[][] palettes;

	/**
	 * Packed frame sizes: width in bits 10-19 and height in bits 0-9, except for PIM, which stores
	 * two entries per image with width and height in the upper and lower 16 bits.
	 */
	int[] frameSizes;

	/**
	 * 只用于pat
	 */
	private byte[][] pixelIndices;
    
    /*-------------------PTX独有----------------------*/
	private boolean direct;
	
	/**
	 * Direct ARGB pixels per frame for PTP and PTJ; createFrame passes these arrays to the image
	 * without copying them.
	 */
	private int[][] directPixels;
	
	/** 是否启用调色板特效（PIE、PJE） */
	private boolean transformEnabled;
	/*-------------------PTX独有----------------------*/
	
	boolean simpleFormat; // PIM
	
	/** 一个像素占用的byte数：2 为 PJP/PJE，4 为 PTP/PTJ，其余为 1 */
	private int indexBytes = 1;

	/**
	 * Filled only for PIM data, one Image per stored copy.
	 */
	Image[] images;

	/**
	 * Rendered frames indexed palette * frameCount + frame; with 2 palettes and 3 frames, palette
	 * 1 and frame 2 sit at 5.
	 */
	Object[] cachedFrames;

	/** 0 无，1 变亮，2 变暗，3 按位或，4 透明色，5 黑白 */
	private byte effectType;
	/**
	 * Brightness or darkness step, or the ARGB value used by the OR and transparent-colour
	 * effects.
	 */
	private int effectAmount;
	
	/**
	 * Reading the header must come first because it sets the format flags, palettes and frame
	 * arrays that the rendering loop below uses.
	 */
	public ImageSheet(InputStream is) {
		readHeader(new DataInputStream(is));

		if (this.simpleFormat) {
			return;
		}
		
		this.cachedFrames = new Object[this.palettes.length * this.frameSizes.length];
		for (int i = 0; i < this.palettes.length; i++) {
			for (int j = 0; j < this.frameSizes.length; j++) {
				this.cachedFrames[i * this.frameSizes.length + j] = createFrame(i, j);
			}
		}
		
		this.pixelIndices = null;
		this.directPixels = null;
		// The raw pixel data is no longer needed once every frame has been rendered.
		this.palettes = new int[this.palettes.length][];
	}

	/**
	 * The effect is stored here and applied by the next createFrame call.
	 */
	public final void setBrightness(int amount) {
		this.effectType = 1;
		this.effectAmount = amount;
	}
	
	public final void setDarkness(int amount) {
		this.effectType = 2;
		this.effectAmount = amount;
	}
	
	public final void setMask(int pixel) {
		this.effectType = 3;
		this.effectAmount = pixel;
	}
	
	/**
	 * Selects effect type 5, which applyEffect turns into greyscale.
	 */
	public final void resetEffect() {
		this.effectType = 5;
	}
	
	/**
	 * Clamps each channel to 0..255 before packing; for example a red of 250 brightened by 30
	 * becomes 280 and is stored as 255.
	 */
	private static final int packArgb(int alpha, int r, int g, int b) {
		if (alpha > 255) {
			alpha = 255;
		}
		if (alpha < 0) {
			alpha = 0;
		}
		if (r > 255) {
			r = 255;
		}
		if (g > 255) {
			g = 255;
		}
		if (b > 255) {
			b = 255;
		}
		if (r < 0) {
			r = 0;
		}
		if (g < 0) {
			g = 0;
		}
		if (b < 0) {
			b = 0;
		}
		return (alpha << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * The unsigned shift keeps alpha in 0..255 instead of sign-extending it.
	 */
	private static final int[] unpackArgb(int rgba) {
		return new int[] { rgba >>> 24, (rgba >> 16) & 0xff, (rgba >> 8) & 0xff, rgba & 0xff };
	}

	/** 按当前特效生成新的调色板 */
	private int[] applyEffect(int[] palette) {
		// Brightness and darkness move each colour channel by three times effectAmount; amount 10
		// turns a channel of 128 into 158 or 98. Alpha is left unchanged.
		int[] result = new int[palette.length];
		for (int i = 0; i < result.length; i++) {
			switch (this.effectType) {
			case 1: {
				int[] argb = unpackArgb(palette[i]);
				argb[1] += this.effectAmount * 3;
				argb[2] += this.effectAmount * 3;
				argb[3] += this.effectAmount * 3;
				result[i] = packArgb(argb[0], argb[1], argb[2], argb[3]);
				break;
			}
			case 2: {
				int[] argb = unpackArgb(palette[i]);
				argb[1] -= this.effectAmount * 3;
				argb[2] -= this.effectAmount * 3;
				argb[3] -= this.effectAmount * 3;
				result[i] = packArgb(argb[0], argb[1], argb[2], argb[3]);
				break;
			}
			case 3:
				result[i] = palette[i] | this.effectAmount;
				break;
			case 4:
				if (palette[i] == this.effectAmount) {
					result[i] = 0;
					break;
				}
				result[i] = palette[i];
				break;
			case 5: {
				int[] argb = unpackArgb(palette[i]);
				// Each weighted term is truncated on its own, so pure white gives 76 + 149 + 29 =
				// 254 rather than 255.
				int gray = argb[1] * 299 / 1000 + argb[2] * 587 / 1000 + argb[3] * 114 / 1000;
				argb[1] = gray;
				argb[2] = gray;
				argb[3] = gray;
				result[i] = packArgb(argb[0], argb[1], argb[2], argb[3]);
				break;
			}
			default:
				break;
			}
		}
		return result;
	}

	private Object createFrame(int palIdx, int frameIdx) {
		// -------------------PTX独有----------------------
		int[] piexls;
		// Width and height each take 10 bits; a packed value of (32 << 10) | 16 gives a 32 x 16
		// frame.
		int width = ((this.frameSizes[frameIdx] >> 10) & (1024 - 1));
		int height = (this.frameSizes[frameIdx] & (1024 - 1));
		// Direct frames ignore palIdx, so each palette slot of a direct sheet receives an image
		// made from the same pixel array.
		if (this.direct) {
			// 直接重用数据，不需要再创建
			piexls = this.directPixels[frameIdx];
		} else {
			// 特效
			// -------------------PTX独有---------------------------
			piexls = new int[width * height];
			int[] palette = this.palettes[palIdx];
			byte[] frame = this.pixelIndices[frameIdx];
			if (transformEnabled && effectType != 0) {
				palette = applyEffect(palette);
				// Clearing the type here means only the first frame built after a setter call
				// receives the effect.
				this.effectType = 0;
			}
			// ---------------------PTX独有-------------------------
			for (int y = 0, offset = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (this.indexBytes == 1) {
						piexls[offset] = palette[frame[offset] & 0xff];
						offset++;
					} else {
						// Two-byte indices are read big-endian from byte positions 2*offset and
						// 2*offset+1.
						piexls[offset] = palette[((frame[offset << 1] & 0xff) << 8) | (frame[(offset << 1) + 1] & 0xff)];
						offset++;
					}
				}
			}
		}
		return Image.createRGBImage(piexls, width, height, true);
	}

	private void readHeader(DataInputStream in) {
		char[] buf = new char[3];
		try {
			for (int i = 0; i < buf.length; i++) {
				buf[i] = (char) in.read();
			}
			String type = new String(buf);
			if ("PIM".equals(type)) {
				this.simpleFormat = true;
				this.transformEnabled = false; //PIM no effect
				// This compressed block holds the image count, then for each image its width and
				// height as unsigned shorts and its original size as unsigned bytes.
				byte[] arr = new byte[in.readUnsignedShort()];
				in.readFully(arr);

				DataInputStream palin = new DataInputStream(new ByteArrayInputStream(Decompressor.decompress(arr)));
				int palCount = palin.readUnsignedByte();
				this.frameSizes = new int[palCount << 1];
				for (int i = 0; i < palCount; i++) {
					int width = palin.readUnsignedShort();
					int height = palin.readUnsignedShort();
					int originalWidth = palin.readUnsignedByte();
					int originalHeight = palin.readUnsignedByte();
					this.frameSizes[i << 1] = (width << 16) | height;
					this.frameSizes[(i << 1) + 1] = (originalWidth << 16) | originalHeight;
				}
				palin.close();

				int copy = in.readByte() & 0xff;
				byte[] cropping = new byte[in.readShort() & 0xffff];
				in.readFully(cropping);

				this.images = new Image[copy];
				for (int i = 0; i < this.images.length; i++) {
					int length = in.readShort() & 0xffff;
					// Each image needs at least 33 bytes of its own: the first 33 are read, the
					// shared block follows them, then the remaining length - 33 bytes. For
					// example, own length 100 with 50 shared bytes gives a 150-byte image.
					byte[] croppedData = new byte[cropping.length + length];
					in.readFully(croppedData, 0, 33);

					// 把共用的数据插入到前 33 个字节之后
					System.arraycopy(cropping, 0, croppedData, 33, cropping.length);
					in.readFully(croppedData, 33 + cropping.length, length - 33);

					this.images[i] = Image.createImage(croppedData, 0, croppedData.length);
				}
			} else {
				this.simpleFormat = false;
				this.transformEnabled = "PIE".equals(type) || "PJE".equals(type);
				// ------------------PTX独有-------------------
				if ("PJP".equals(type) || "PJE".equals(type)) {
					this.indexBytes = 2;
				} else {
					this.indexBytes = 1;
				}
				if ("PTP".equals(type) || "PTJ".equals(type)) {
					this.direct = true;
					this.indexBytes = 4;
				}
				// -------------------PTX独有------------------
				int palCount = in.readByte() & 0xff;
				// ---------------PTX独有-------------------------
				if (this.direct) {
					// A single empty palette keeps the constructor loop running once per frame for
					// direct sheets.
					this.palettes = new int[1][0];
				} else {
					this.palettes = new int[palCount][];
					for (int i = 0; i < palCount; i++) {
						this.palettes[i] = readIntArray(in);
					}
				}
				// --------------PTX独有--------------------------
				// -----------直接像素点，不需要保存Image
				if ("PTJ".equals(type)) {
					readTiledData(in);
					return;
				}
				// --------------------PTX独有------------------------
				int frameCount = in.readByte() & 0xff;
				// The count byte 255 is an escape that means the real count follows as a short.
				if (frameCount == 255) {
					frameCount = in.readShort();
				}
				this.frameSizes = new int[frameCount];
				// --------------------PTX独有-------------------------------
				if (this.direct) {
					this.directPixels = new int[frameCount][];
				} else {
					this.pixelIndices = new byte[frameCount][];
				}

				for (int i = 0; i < frameCount; i++) {
					readFrameEntry(in, i);
				}
			}
		} catch (Throwable e) {
			// The caught error is rethrown unchanged, without wrapping, even when it is a checked
			// IOException.
			throw sneakyThrow(e);
		}
	}
	
	private void readTiledData(DataInputStream in) {
		try {
			// Three header bytes; only the middle one, the alpha bit depth, is used.
			in.read();
			int alphaBits = in.read();
			in.read();
			
			int count = in.readShort();
			
			int[] x = new int[count];
			int[] y = new int[count];
			int[] w = new int[count];
			int[] h = new int[count];
			this.frameSizes = new int[count];
			for (int i = 0; i < count; i++) {
				x[i] = in.readShort() & 0xffff;
				y[i] = in.readShort() & 0xffff;
				w[i] = in.readShort() & 0xffff;
				h[i] = in.readShort() & 0xffff;
				// Rectangle sizes are packed like other frames, so widths or heights above 1023
				// lose their high bits.
				this.frameSizes[i] = ((w[i] & (1024 - 1)) << 10) | (h[i] & (1024 - 1));
			}
			
			in.readShort(); in.readShort();
			
			byte[] buffer = new byte[in.readInt()];
			int width = in.readShort() & 0xffff;
			int height = in.readShort() & 0xffff;
			
			in.readFully(buffer);
			byte[] pixels = Decompressor.decompress(buffer);
			// The decompressed alpha data must have exactly width*height bytes; each atlas row
			// takes width bytes whatever the bit depth.
			if (pixels.length != width * height) {
				throw new IllegalArgumentException("file corrupt");
			}
			
			buffer = new byte[in.readInt()];
			in.readFully(buffer);
			
			Image alphas = Image.createImage(buffer, 0, buffer.length);

			this.directPixels = new int[count][];
			
			for (int i = 0; i < count; i++) {
				int[] piexls = new int[w[i] * h[i]];
				if (alphas != null) {
					// The colour image supplies RGB for the rectangle; its alpha is then replaced
					// by the value from the alpha atlas.
					alphas.getRGB(piexls, 0, w[i], x[i], y[i], w[i], h[i]);
				}
				
				int offset = 0;
				for (int v = y[i], vEnd = v + h[i]; v < vEnd; v++) {
					int row = v * width;
					for (int u = x[i], uEnd = u + w[i]; u < uEnd; u++) {
						piexls[offset] &= 0xffffff;
						
						final byte alpha;
						if (alphaBits == 8) {
							alpha = pixels[row + u];
						} else if (alphaBits == 4) {
							// For 4-bit alpha an even u takes the high nibble and an odd u shifts
							// the low nibble up; copying the nibble into both halves maps 0xA to
							// 0xAA.
							int s = (int)((u >> 1)/*u/2*/);
							int m = (int)((u % 2));
							int b = (pixels[row + s] << (m << 2)) & 0xf0;
							alpha = (byte)(b | (b >> 4));
						} else if (alphaBits == 2) {
							int s = (int)((u >> 2)/*u/4*/);
							int m = (int)((u % 4));
							// A 2-bit value is repeated four times, so 0b10 becomes 0xAA and 0b11
							// becomes 0xFF.
							int b = (pixels[row + s] << (m << 1)) & 0xc0;
							alpha = (byte)(b | (b >> 2) | (b >> 4) | (b >> 6));
						} else if (alphaBits == 1) {
							int s = (int)((u >> 3)/*u/8*/);
							int m = (int)((u % 8));
							// One bit per pixel, highest bit first, gives either fully opaque or
							// fully transparent.
							alpha = (byte)(0x00 | (((pixels[row + s] << m) & 0x80) == 0x80 ? 0xff : 0x00));
						} else {
							throw new IllegalArgumentException("invalid alpha bits: " + alphaBits);
						}
						
						piexls[offset] |= alpha << 24;
						offset++;
						
					}
				}
				
				this.directPixels[i] = piexls;
			}
			
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The length is followed by one int that is read and ignored before the values.
	 */
	private static int[] readIntArray(DataInputStream data) throws IOException {
		int[] array = new int[data.readInt()];
		data.readInt();
		for (int i = 0; i < array.length; i++) {
			array[i] = data.readInt();
		}
		return array;
	}

	private void readFrameEntry(DataInputStream in, int index) throws IOException {
		int compressedLen = in.readInt();
		// The stored length counts 6 bytes beyond the compressed data; the compressed data size is
		// that length minus 6.
		compressedLen -= 6;
		byte[] tmp = new byte[4];
		in.readFully(tmp);
		// This local value is used only in the packed size; it does not change the indexBytes
		// field that createFrame reads.
		byte indexBytes = in.readByte();
		byte palId = in.readByte();
		int width = in.readShort();
		int height = in.readShort();
		byte hasOrigin = in.readByte();
		if (hasOrigin == 1) {
			in.readInt();
		}
		byte[] data = new byte[compressedLen];
		in.readFully(data);
		data = Decompressor.decompress(data);

		if (this.direct) {
			this.directPixels[index] = new int[data.length >> 2];
			for (int i = 0; i < data.length; i += 4) {
				// Every 4 decompressed bytes become one ARGB int.
				this.directPixels[index][i >> 2] = Geometry.readInt(data, i);
			}
		} else {
			this.pixelIndices[index] = data;
		}
		// Packs 3 bits of index size in bits 28-30, the palette id in bits 20-27, then width and
		// height; width 40 and height 30 give 40 * 1024 + 30 = 40990 in the low 20 bits.
		// createFrame reads only the low 20 bits.
		this.frameSizes[index] = (((indexBytes & 0xff) & 0x7) << 28)
				| ((palId & 0xff) << 20)
				| ((width & 0x3FF) << 10)
				| (height & 0x3FF);
	}

	/** 不声明受检异常，原样抛出 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so any Throwable passes through; the
		// RuntimeException return type lets callers write throw.
		throw (T) thrown;
	}
	
}
