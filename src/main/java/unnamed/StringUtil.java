/*
 * Collects static helpers used across a game client: modifier-bit tests on a small flags-and-owner
 * holder, loading JAR resources and whole streams, record-store persistence, binary string
 * decoding, splitting and measuring, rich-text wrapping, and applying network packets to entities.
 * The text helpers form a pipeline: wrapText breaks marked-up text into positioned segments by
 * font width, and wrapLines joins those segments back into one tagged string per line. The packet
 * helpers share the global EntityList and Player.current; applyCreate and applyUpdate decode a
 * header and hand the rest to applyProperties, whose mask bits decide which fields follow, so
 * reads must stay in exactly that order. Record-store helpers close the store on every path and
 * swallow exceptions, signalling failure by -1, null or false where they return a value.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Instances hold only an integer flag set and an owning Node; the four static bit tests read those
 * flags, and every other method is a static utility that uses no instance state.
 */
public class StringUtil {
    /**
     * Bit set read by isStatic, isVarargs, isStrict and hasSynthetic; it is set only through the
     * protected constructor.
     */
    private int flags;
    private Node owner;

    public final int getFlags() {
        return flags;
    }

    public final Node getOwner() {
        return owner;
    }

    protected StringUtil(int flags, Node owner) {
        this.flags = flags;
        this.owner = owner;
    }

    /**
     * Leaves flags at 0, so every bit test returns false, and leaves owner null.
     */
    public StringUtil() {}

    /**
     * True when bit 0x8 of member's flags is set; member must be non-null. The masked value is
     * kept in modFlags only to compare it with zero.
     */
    public static boolean isStatic( final StringUtil member )
    {
        final int modFlags;
        if( ( ( modFlags = member.getFlags() & 8 ) ) != 0 )
        {
            return true;
        }
        return false;
    }
    
    /**
     * True when bit 0x80 of member's flags is set, by the same mask-and-compare as isStatic.
     */
    public static boolean isVarargs( final StringUtil member )
    {
        final int modFlags;
        if( ( ( modFlags = member.getFlags() & 0x80 ) ) != 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * True when bit 0x800 of member's flags is set.
     */
    public static boolean isStrict( final StringUtil member )
    {
        final int modFlags;
        if( ( ( modFlags = member.getFlags() & 0x800 ) ) != 0 )
        {
            return true;
        }
        return false;
    }
    
    /**
     * True when bit 0x80000 of member's flags is set.
     */
    public static boolean hasSynthetic( final StringUtil member )
    {
        final int modFlags;
        if( ( ( modFlags = member.getFlags() & 0x80000 ) ) != 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the resource's bytes, or null when the resource is absent or any exception occurs
     * while reading it.
     */
    public static byte[] readResource(String name) {
		byte[] data = null;
		InputStream is = null;

		try {
			// Get a resource as a stream from the application JAR file
			Class cls = GameMidlet.instance.getClass();
			// The leading slash makes the lookup start at the JAR root instead of the class's
			// package, e.g. "map.bin" is looked up as "/map.bin".
			name = "/" + name;

			is = cls.getResourceAsStream(name);

			if (is != null)
				data = readAll(is);
		} catch (Exception e) {
		} finally {
			// Close runs on every path, including after a failed read; a failing close is ignored
			// so data already read is still returned.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return data;
	}

	public static void applyText(Panel entity, String key, boolean enabled) {
		if (enabled)
			entity.showItem(key);
		else
			entity.hideItem(key);
	}

	/**
	 * Returns true only if every key is present on entity; a null or empty keys array gives true
	 * because the loop never runs.
	 */
	public static boolean allPresent(Panel entity, String[] keys) {
		for (int i = 0; keys != null && i < keys.length; i++) {
			if (!entity.hasItem(keys[i]))
				return false;
		}

		return true;
	}

	/**
	 * Packs the panel's width and height into a two-element array, width first.
	 */
	public static int[] getLocation(Panel entity) {
		return new int[] { entity.getWidth(), entity.getHeight() };
	}

	/**
	 * Sets alpha, speed and running on state before appending it to entity's items2 list, then
	 * returns state's default duration.
	 */
	public static int addItem(Panel entity, FormItem state, int opacity,
			int flags) {
		state.setAlpha(opacity);
		state.setSpeed(flags);
		state.setRunning(true);
		entity.items2.addElement(state);
		return state.getDefaultDuration();
	}

	/**
	 * Starts item and applies offsets, play mode, end offset and reverse flag, then stores it in
	 * SpriteRegistry.registry keyed by its default duration; the same value is returned, so the
	 * caller receives the key the item was stored under.
	 */
	public static int registerItem(FormItem item, int fadeIn, int fadeOut,
			int flags, int blend, boolean loop) {
		item.setRunning(true);
		item.setOffset(fadeIn, fadeOut);
		item.setPlayMode(flags);
		item.setEndOffset(blend);
		item.setReverse(loop);
		SpriteRegistry.registry.put(new Integer(item.getDefaultDuration()),
				item);
		return item.getDefaultDuration();
	}

	/**
	 * Like registerItem, but playback is handed to item.play with the listener and data, and the
	 * mode, end offset and reverse settings are not applied.
	 */
	public static int registerItemWithAction(FormItem item, int track,
			int volume, int pan, int cbIndex, int request, Listener handler,
			Object data) {
		item.setRunning(true);
		item.setOffset(track, volume);
		item.play(pan, cbIndex, request, handler, data);
		SpriteRegistry.registry.put(new Integer(item.getDefaultDuration()),
				item);
		return item.getDefaultDuration();
	}

	/**
	 * Copies the four edges and the size limits straight onto entity; no check is made that x0 is
	 * below x1 or y0 below y1.
	 */
	public static void setBounds(Panel entity, int x0, int y0, int x1, int y1,
			int maxWidth, int maxHeight) {
		entity.left = x0;
		entity.top = y0;
		entity.right = x1;
		entity.bottom = y1;
		entity.maxWidth = maxWidth;
		entity.maxHeight = maxHeight;
	}

	/**
	 * A null image adds a text-only line and params is dropped; otherwise image must be a TileSet
	 * or the cast throws ClassCastException.
	 */
	public static void setItem(Panel entity, String text, int frame,
			Object image, int[] params) {
		if (image == null) {
			entity.addTextLine(text, frame, null, null);
		} else {
			entity.addTextLine(text, frame, (TileSet) image, params);
		}
	}

	/**
	 * Always stops the current scroll first and restarts it only while a GameSession exists, so
	 * without one it returns false and the entity stays stopped. The start call gets width and
	 * height, then originY, originZ, originX and the speed, with -1 in the following slot.
	 */
	public static boolean updateRegion(Panel entity, int originX, int originY,
			int originZ, int offsetY, int[] outputTarget, boolean clear) {
		boolean flag = false;
		entity.scroller2.stop();

		if (GameSession.instance != null) {
			// A negative offsetY means the entity's own speed, e.g. -1 becomes getSpeed().
			if (offsetY < 0)
				offsetY = entity.getSpeed();
			flag = entity.scroller2.start(entity.getWidth(), entity.getHeight(),
					originY, originZ, originX, offsetY, -1, outputTarget, clear);
		}

		return flag;
	}

	/**
	 * Same stop-then-restart pattern as updateRegion, but the destination size and state come from
	 * outputTarget, and a negative originY is replaced by the entity's speed before it is passed
	 * as the speed argument.
	 */
	public static boolean updateRegionTo(Panel entity, int originX,
			int originY, Panel outputTarget, int[] offset, boolean clear) {
		boolean flag = false;
		entity.scroller2.stop();

		if (GameSession.instance != null) {
			if (originY < 0)
				originY = entity.getSpeed();
			flag = entity.scroller2.start(entity.getWidth(), entity.getHeight(),
					outputTarget.getWidth(), outputTarget.getHeight(), originX, originY,
					outputTarget.getState(), offset, clear);
		}

		return flag;
	}

	/**
	 * Sets both the panel alignment and the EntityForm direction byte to value; entity must be an
	 * EntityForm, and value is truncated to a byte.
	 */
	public static void setValue(Panel entity, int value) {
		entity.setAlignment(value);
		((EntityForm) entity).direction = (byte) value;
	}

	/**
	 * Turns entity toward the object with objectId; an id with no entity does nothing.
	 */
	public static void moveTo(Panel entity, int objectId, boolean forceUpdate) {
		Panel target = EntityList.getById(objectId);

		if (target != null) {
			int dir = Geometry
					.facing(entity.getWidth(), entity.getHeight(), target.getWidth(),
							target.getHeight(), entity.visible2);

			// Already facing that way, so neither direction nor layout is touched.
			if (dir == entity.getAlignment())
				return;

			// A locked entity keeps its alignment, but its direction byte still changes below.
			if (!entity.locked) {
				entity.setAlignment(dir);
			}

			((EntityForm) entity).direction = (byte) dir;

			// onLayoutChanged runs only when forceUpdate is true.
			if (forceUpdate) {
				entity.onLayoutChanged();
			}
		}
	}

	/**
	 * A negative value copies the current alignment into direction, e.g. -1 leaves direction equal
	 * to getAlignment(); a non-negative value is stored as a byte.
	 */
	public static void clampValue(Panel entity, int value) {
		if (value < 0) {
			byte current = entity.getAlignment();
			((EntityForm) entity).direction = (byte) current;
		} else {
			((EntityForm) entity).direction = (byte) value;
		}
	}

	/**
	 * Width and height are captured into origin only the first time; later calls keep that first
	 * snapshot.
	 */
	public static void ensureOrigin(Panel entity) {
		if (entity.origin == null) {
			entity.origin = new int[2];
			entity.origin[0] = entity.getWidth();
			entity.origin[1] = entity.getHeight();
		}
	}

	/**
	 * path holds flat x,y pairs, pair i being path[2i] and path[2i+1]; the pair count is length >>
	 * 1, so a trailing odd element is ignored, e.g. {10,20,30,40,50} appends {10,20} and {30,40}.
	 */
	public static void beginPath(Panel entity, boolean includeStart, int state,
			int speed, int mode, int[] path) {
		entity.scroller2.clearRoute();

		for (int i = 0; i < (path.length >> 1); i++)
			entity.children.addElement(new int[] { path[i << 1],
					path[(i << 1) + 1] });

		// includeStart appends speed and mode as one more pair after the route points.
		if (includeStart)
			entity.children.addElement(new int[] { speed, mode });

		// stepStart and scrolling are set only after the route is complete.
		entity.stepStart = state;
		entity.scrolling = true;
	}

	/**
	 * Snaps entity to the last route point, if there is one, before the route is cleared, so the
	 * entity ends on that point whatever progress the scroll made.
	 */
	public static void endPath(Panel entity) {
		if (entity.children.size() > 0) {
			int[] finalPosition = (int[]) entity.children.lastElement();
			entity.setOrigin(finalPosition[0], finalPosition[1]);
		}
		entity.scroller2.clearRoute();
	}

	/**
	 * Big-endian: source[offset] is the most significant byte. Each byte is masked with 0xff so
	 * negative bytes don't sign-extend, e.g. {0x00,0x00,0x01,0xFF} gives 511. Four bytes must
	 * exist from offset or ArrayIndexOutOfBoundsException is thrown.
	 */
	public static int readInt(byte[] source, int offset) {
		return ((source[offset] & 0xff) << 24)
				| ((source[offset + 1] & 0xff) << 16)
				| ((source[offset + 2] & 0xff) << 8)
				| (source[offset + 3] & 0xff);
	}

	/**
	 * The length prefix is one byte, or two when its high bit is set, the low 7 bits of the first
	 * byte being the high part: bytes 0x81 0x02 give (1 << 8) + 2 = 258 chars. Each char is then
	 * read as two bytes by readChar.
	 */
	public static String readString(DataInputStream reader) throws IOException {
		int len = reader.readByte();

		if ((len & 0x80) != 0)
			len = ((len & 0x7f) << 8) + (reader.readByte() & 0xff);

		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = reader.readChar();

		return new String(chars);
	}

	/**
	 * Decodes the modified UTF-8 layout read by DataInput.readUTF: an unsigned 16-bit byte count,
	 * then one-, two- or three-byte sequences. chars is sized to the byte count because each byte
	 * yields at most one char.
	 */
	public static String readUtf(DataInputStream reader) throws IOException {
		int len = reader.readUnsignedShort();
		byte[] data = new byte[len];
		char[] chars = new char[len];

		int pos = 0;
		int out = 0;

		reader.readFully(data, 0, len);

		// Fast path copies leading ASCII bytes directly until the first byte above 127.
		while (pos < len) {
			int value = data[pos] & 0xff;

			if (value > 127)
				break;

			pos++;
			chars[out++] = (char) value;
		}

		while (pos < len) {
			int codePoint = data[pos] & 0xff;

			if (codePoint < 128) {
				pos++;
				chars[out++] = (char) codePoint;
			} else if (codePoint < 224) {
				pos += 2;

				if (pos > len) {
					throw new UTFDataFormatException(
							"malformed input: partial character at end");
				}

				// data[pos - 1] is the continuation byte and must have the form 10xxxxxx.
				int third = data[pos - 1];

				if ((third & 0xc0) == 128) {
					chars[out++] = (char) (((codePoint & 0x1f) << 6) | (third & 0x3f));
				} else {
					throw new UTFDataFormatException(
							"malformed input around byte " + pos);
				}
			} else if (codePoint < 240) {
				pos += 3;

				if (pos > len) {
					throw new UTFDataFormatException(
							"malformed input: partial character at end");
				}

				int second = data[pos - 2];
				int third = data[pos - 1];

				if ((second & 0xc0) == 128 && (third & 0xc0) == 128) {
					chars[out++] = (char) (((codePoint & 0xf) << 12)
							| ((second & 0x3f) << 6) | (third & 0x3f));
				} else {
					throw new UTFDataFormatException(
							"malformed input around byte " + (pos - 1));
				}
			} else {
				// A lead byte of 0xF0 or more throws.
				throw new UTFDataFormatException("malformed input around byte " + pos);
			}
		}

		// Only the first out chars are used, since multi-byte sequences leave the end of the array
		// unfilled.
		return new String(chars, 0, out);
	}

	/**
	 * Copies the stream to its end in 64-byte reads and returns every byte; reader is not closed
	 * here, so closing stays with the caller, as readResource does.
	 */
	public static byte[] readAll(InputStream reader) {
		try {
			ByteArrayOutputStream writer = new ByteArrayOutputStream();

			int bytesRead;
			byte[] buffer = new byte[64];

			while ((bytesRead = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, bytesRead);
			}

			byte[] output = writer.toByteArray();
			writer.close();
			return output;
		} catch (Throwable e) {
			// Any failure, including a checked IOException, leaves through rethrow as an unchecked
			// throw, so callers see it without a throws clause.
			throw rethrow(e);
		}
	}

	/**
	 * Prints text between two runs of four asterisks on standard output, e.g. "abc" prints
	 * ****abc****.
	 */
	public static void logMessage(String text) {
		String walk = "****";
		walk = "****" + text + walk;
		System.out.println(walk);
	}

	/**
	 * Opens the named store, creating it if needed, appends data and returns the new record id, or
	 * -1 on any failure; a null data array also ends in -1 because the exception is swallowed.
	 */
	public static int appendRecord(String storeName, byte[] data) {
		RecordStore store = null;
		int slot = -1;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			slot = store.addRecord(data, 0, data.length);
		} catch (Exception ignored) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}

		return slot;
	}

	/**
	 * Returns the record's bytes, or null if the id is invalid or anything else fails. Opening
	 * with true creates the store when missing, so a read can leave a new empty store behind.
	 */
	public static byte[] readRecord(String storeName, int index) {
		RecordStore store = null;
		byte[] data = null;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			data = store.getRecord(index);
		} catch (Exception ignored) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}

		return data;
	}

	/**
	 * True only when the delete itself succeeded; every failure is swallowed and reported as
	 * false.
	 */
	public static boolean deleteRecord2(String storeName, int index) {
		RecordStore store = null;
		boolean success = false;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.deleteRecord(index);
			success = true;
		} catch (Exception ignored) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}

		return success;
	}

	/**
	 * Keeps one slot per store: it overwrites the first record whose leading byte is 0, or adds a
	 * new record if none exists. The stored form is data with a 0 byte in front, e.g. {5,6} is
	 * written as {0,5,6}.
	 */
	public static boolean writeTaggedRecord(String storeName, byte[] data,
			byte tag) {
		RecordStore store = null;
		boolean success = false;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			// With no comparator, enumeration order is left to the implementation, so "first"
			// means the first record this enumeration happens to return.
			RecordEnumeration enumerator = store.enumerateRecords(null, null,
					false);
			int targetIndex = -1;

			// records are always marked and matched with a leading 0 byte
			while (enumerator.hasNextElement()) {
				int index = enumerator.nextRecordId();
				byte[] record = store.getRecord(index);
				if (record.length > 0 && record[0] == 0) {
					targetIndex = index;
					break;
				}
			}

			// The enumeration is destroyed before writing, releasing it before the store is
			// changed.
			enumerator.destroy();
			byte[] wrapped = new byte[data.length + 1];
			System.arraycopy(data, 0, wrapped, 1, data.length);
			wrapped[0] = 0;

			if (targetIndex == -1) {
				store.addRecord(wrapped, 0, wrapped.length);
			} else {
				store.setRecord(targetIndex, wrapped, 0, wrapped.length);
			}

			// Reached only if the scan and the write both completed without an exception.
			success = true;
		} catch (Exception ignored) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}

		return success;
	}

	/**
	 * Opens without creating, so a missing store throws inside the try and the result is null.
	 * Returns the first record led by a 0 byte with that byte removed; a record holding only {0}
	 * gives an empty array.
	 */
	public static byte[] readTaggedRecord(String storeName, byte tag) {
		RecordStore store = null;
		byte[] result = null;

		try {
			store = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration enumerator = store.enumerateRecords(null, null,
					false);
			byte[] selected = null;

			// the first record marked with a leading 0 byte is used
			while (enumerator.hasNextElement()) {
				byte[] record = enumerator.nextRecord();
				if (record.length > 0 && record[0] == 0) {
					selected = record;
					break;
				}
			}

			enumerator.destroy();

			if (selected != null) {
				byte[] payload = new byte[selected.length - 1];
				System.arraycopy(selected, 1, payload, 0, selected.length - 1);
				selected = payload;
			}

			result = selected;
		} catch (Exception ignored) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}

		return result;
	}

	/**
	 * Removes the whole store; errors such as a missing or still-open store are ignored.
	 */
	public static void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reads the single 0-led slot that writeStore maintains.
	 */
	public static byte[] readStore(String storeName) {
		return readTaggedRecord(storeName, (byte) 0);
	}

	/**
	 * Writes or replaces the single 0-led slot that readStore returns.
	 */
	public static boolean writeStore(String storeName, byte[] data) {
		return writeTaggedRecord(storeName, data, (byte) 0);
	}

	/**
	 * Splits on every delimiter, keeping empty tokens, and always appends the remainder, so n
	 * delimiters give n+1 tokens: "a,,b," with ',' gives {"a","","b",""}, and an empty input gives
	 * {""}.
	 */
	public static String[] splitChar(String input, char delimiter) {
		int index = 0;
		int position = 0;
		Vector tokens = new Vector();

		while ((index = input.indexOf(delimiter, position)) != -1) {
			String part = input.substring(position, index);
			tokens.addElement(part);
			position = index + 1;
		}

		tokens.addElement(input.substring(position));
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}

	/**
	 * Only '\n' separates lines, so a '\r' before it stays at the end of its line.
	 */
	public static String[] splitLines(String source) {
		return splitChar(source, '\n');
	}

	/**
	 * Returns the widest line; with isSprite each line is measured by the return of
	 * DrawUtil.drawRichText called with a null target and a true flag, otherwise by
	 * DrawUtil.font.stringWidth. A null or empty array gives 0.
	 */
	public static int maxWidth(String[] lines, boolean isSprite) {
		int maxWidth = 0;

		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				int size = isSprite ? DrawUtil.drawRichText(null, lines[i], 0,
						0, 0, 0, true, 0) : DrawUtil.font
						.stringWidth(lines[i]);

				if (maxWidth < size) {
					maxWidth = size;
				}
			}
		}

		return maxWidth;
	}

	/**
	 * Concatenates the elements in order with no separator; every element must be a String or the
	 * cast throws.
	 */
	public static String joinStrings(Vector v)
	{
		StringBuffer buffer = new StringBuffer();

		int vectorSize = v.size();
		for (int count = 0; count < vectorSize; count++) {
			buffer.append((String)v.elementAt(count));
		}
		return buffer.toString();
	}

	/**
	 * Splits marked-up text into segments that fit lines maxWidth pixels wide, measured with font.
	 * Each segment is an Object[]: [0] line number, [1] color or null (-1 for an image), [2] the
	 * text, [3] x offset in pixels within the line, [4] Integer 1 when a '|' was seen; image,
	 * highlight and {u} segments reuse later slots as described below.
	 */
	public static Vector wrapText(String source, int maxWidth, Font font,
			boolean keepTags) {
		Vector result = new Vector();
		// totalWidth is the character count, not a pixel width.
		int totalWidth = source.length();
		// activeColor colors the text runs now being gathered; defaultColor keeps the first <c>
		// color so a closing tag can restore it.
		Integer activeColor = null;
		Integer defaultColor = null;

		// useDefaultColor turns false once a second <c> color arrives; until then a closing tag
		// clears the default instead of restoring it.
		boolean useDefaultColor = true;
		boolean hasKeywordHighlight = false;
		boolean hasDetailHighlight = false;
		String keywordBuffer = null;
		// currentColor is the line number written into [0]; lineIndex is the x offset where the
		// pending run starts, and currentLine and chunkLength hold that run's text and pixel
		// width.
		int currentColor = 0;
		int lineIndex = 0;
		String currentLine = "";
		int chunkLength = 0;
		Object[] chunkSegment = null;
		// appendChunk records a '|'; the next flushed run gets [4] set to 1 and the flag is
		// cleared.
		boolean appendChunk = false;

		for (int i = 0; i < totalWidth; i++) {
			char current = source.charAt(i);

			// Image tag {#name,frame} or {#name,frame,name2,frame2}: names are loaded through
			// ResourceCache and the frame width decides wrapping.
			if (current == '{' && source.charAt(i + 1) == '#') {
				int endIndex = source.indexOf('}', i + 2);
				if (endIndex != -1) {
					String sprite = source.substring(i + 2, endIndex);
					String[] parts = splitChar(sprite, ',');

					if (parts.length >= 2) {
						// Pending text is flushed first so the image gets its own x position after
						// it.
						if (chunkLength > 0) {
							chunkSegment = new Object[7];
							chunkSegment[0] = new Integer(currentColor);
							chunkSegment[1] = activeColor;
							chunkSegment[2] = currentLine;
							chunkSegment[3] = new Integer(lineIndex);
							if (appendChunk) {
								chunkSegment[4] = new Integer(1);
							}

							lineIndex += chunkLength;
							currentLine = "";
							result.addElement(chunkSegment);
						}

						boolean hasError = false;
						// Four parts need eight slots to hold the second image and its frame.
						if (parts.length != 4) {
							chunkSegment = new Object[7];
						} else if (parts.length == 4) {
							chunkSegment = new Object[8];
						}

						chunkSegment[0] = new Integer(currentColor);
						chunkSegment[1] = new Integer(-1);
						try {
							chunkSegment[2] = parts[0];
							chunkSegment[3] = new Integer(lineIndex);
							chunkSegment[4] = new Integer(Integer
									.parseInt(parts[1]));
							chunkSegment[2] = ResourceCache.load((String) chunkSegment[2], true);

							// With a second image and a non-negative frame, [5] holds the second
							// TileSet, [7] its frame and [6] half the difference between the two
							// frame widths, whichever is wider, e.g. widths 20 and 12 give 4.
							if (parts.length == 4
									&& Integer.parseInt(parts[3]) >= 0) {
								chunkSegment[5] = parts[2];
								chunkSegment[7] = new Integer(Integer
										.parseInt(parts[3]));
								chunkSegment[5] = ResourceCache.load((String) chunkSegment[5], true);
								int primaryWidth = ((TileSet) chunkSegment[2])
										.getFrameWidth(((Integer) chunkSegment[4])
												.intValue());
								int secondaryWidth = ((TileSet) chunkSegment[5])
										.getFrameWidth(((Integer) chunkSegment[7])
												.intValue());
								if (primaryWidth > secondaryWidth) {
									chunkSegment[6] = new Integer(
											(primaryWidth - secondaryWidth) / 2);
								} else {
									chunkSegment[6] = new Integer(
											(secondaryWidth - primaryWidth) / 2);
								}
							}
						} catch (Exception e) {
							// A parse or load failure marks the tag as failed, and its characters
							// are then handled as ordinary text further down.
							e.printStackTrace();
							hasError = true;
						}

						if (!hasError && chunkSegment[2] != null) {
							int frameWidth = ((TileSet) chunkSegment[2])
									.getFrameWidth(((Integer) chunkSegment[4])
											.intValue());
							// An image that would overflow moves to a new line at x 0.
							if (lineIndex + frameWidth > maxWidth) {
								lineIndex = 0;
								currentColor++;
							}

							// Unless keepTags, [2] is replaced by the raw tag text such as
							// "{#icons,3}", which wrapLines appends unchanged; the width measured
							// from the TileSet is still used.
							if (!keepTags) {
								chunkSegment[2] = source.substring(i, endIndex + 1);
							}

							chunkSegment[0] = new Integer(currentColor);
							chunkSegment[3] = new Integer(lineIndex);
							lineIndex += frameWidth;
							result.addElement(chunkSegment);
							// i is moved to the closing brace, and the loop increment steps past
							// it.
							i = endIndex;
							chunkLength = 0;
							continue;
						}
					}
				}
			}

			// <i>number</i> is measured with the digit sprite sheet; the tag is taken only when
			// the next '<' begins "</i>" and the contents parse as an integer.
			if (current == '<') {
				if (source.charAt(i + 1) == 'i') {
					if (source.charAt(i + 2) == '>') {
						int closeTag = source.indexOf('<', i + 3);
						int openCheck = source.indexOf("</i>", i + 3);
						if (closeTag != -1 && closeTag == openCheck) {
							String number = "";
							int j = 0;
							while (source.charAt(i + 3 + j) != '<') {
								number += source.charAt(i + 3 + j);
								j++;
							}

							boolean notNumber = false;
							try {
								Integer.parseInt(number);
							} catch (Exception e) {
								notNumber = true;
							}

							if (!notNumber) {
								if (chunkLength > 0) {
									chunkSegment = new Object[7];
									chunkSegment[0] = new Integer(currentColor);
									chunkSegment[1] = activeColor;
									chunkSegment[2] = currentLine;
									chunkSegment[3] = new Integer(lineIndex);
									if (appendChunk) {
										chunkSegment[4] = new Integer(1);
									}

									lineIndex += chunkLength;
									currentLine = "";
									result.addElement(chunkSegment);
								}

								// The width is the digit-sprite measurement plus 2.
								int size = DrawUtil.drawSpriteText(null,
										GameConfig.digitSheet,
										GameConfig.digitFrame, number, 0, 0,
										0, 20) + 2;
								chunkSegment = new Object[7];
								chunkSegment[1] = null;
								// [2] keeps the whole tag, e.g. "<i>42</i>", with [1] null so
								// wrapLines appends it as plain text.
								chunkSegment[2] = source.substring(i, openCheck + 4);

								if (lineIndex + size > maxWidth) {
									lineIndex = 0;
									currentColor++;
								}

								chunkSegment[0] = new Integer(currentColor);
								chunkSegment[3] = new Integer(lineIndex);
								lineIndex += size;
								result.addElement(chunkSegment);
								// openCheck + 3 is the final '>' of "</i>"; the loop increment
								// steps past it.
								i = openCheck + 3;
								chunkLength = 0;
								continue;
							}
						}
					}
				} else {
					// <c followed by hex digits up to '>' sets activeColor; an {x} or {d} directly
					// after the '>' marks keyword or detail highlighting for the run.
					if (source.charAt(i + 1) == 'c') {
						i += 2;
						String rgba = "";
						while (source.charAt(i) != '>') {
							rgba += source.charAt(i);
							i++;
						}

						// Text gathered under the previous color is flushed, and the x position
						// advances past it before the new color starts.
						if (chunkLength > 0) {
							chunkSegment = new Object[7];
							chunkSegment[0] = new Integer(currentColor);
							chunkSegment[1] = activeColor;
							chunkSegment[2] = currentLine;
							chunkSegment[3] = new Integer(lineIndex);
							if (appendChunk) {
								chunkSegment[4] = new Integer(1);
								appendChunk = false;
							}
							lineIndex += chunkLength;
							result.addElement(chunkSegment);
						}

						if ("{x}".equals(source.substring(i + 1, i + 4))) {
							hasKeywordHighlight = true;
							i += 3;
						} else if ("{d}".equals(source.substring(i + 1, i + 4))) {
							i += 3;
							hasKeywordHighlight = false;
							hasDetailHighlight = true;
						} else {
							hasKeywordHighlight = hasDetailHighlight = false;
						}

						// Parsed in radix 16, e.g. "ff0000" gives 16711680.
						activeColor = new Integer(Integer.parseInt(rgba, 16));
						if (defaultColor == null) {
							defaultColor = activeColor;
						} else if (useDefaultColor) {
							useDefaultColor = false;
						}

						currentLine = "";
						chunkLength = 0;
						continue;
					}

					// Any other '<' followed by '/' is treated as a closing color tag; i += 3 puts
					// i on the '>' of "</c>", and the increment skips it.
					if (source.charAt(i + 1) == '/') {
						i += 3;
						if (chunkLength > 0) {
							chunkSegment = new Object[7];
							chunkSegment[0] = new Integer(currentColor);
							chunkSegment[1] = activeColor;
							chunkSegment[2] = currentLine;
							chunkSegment[3] = new Integer(lineIndex);
							if (appendChunk) {
								chunkSegment[4] = new Integer(1);
								appendChunk = false;
							}

							// The highlight kind goes in [5]: 1 for {x}, 2 for {d}; wrapLines
							// writes these back as >{x} or >{d}.
							if (hasKeywordHighlight) {
								chunkSegment[5] = new Integer(1);
							} else if (hasDetailHighlight) {
								chunkSegment[5] = new Integer(2);
							}

							lineIndex += chunkLength;
							currentLine = "";
							chunkLength = 0;
							result.addElement(chunkSegment);
						}

						// With only one color seen, closing returns to no color; after a second
						// color, closing restores the first.
						if (useDefaultColor) {
							defaultColor = null;
						}
						activeColor = defaultColor;
						continue;
					}
				}
			} else if (current == '{') {
				// {u followed by hex digits up to '}' works like <c, but once it has been seen,
				// runs closed by a {/ tag also get "u" in [6], which wrapLines writes back as
				// {u...}...{/u}.
				if (source.charAt(i + 1) == 'u') {
					i += 2;
					String detail = "";
					keywordBuffer = "u";
					while (source.charAt(i) != '}') {
						detail += source.charAt(i);
						i++;
					}

					if (chunkLength > 0) {
						chunkSegment = new Object[7];
						chunkSegment[0] = new Integer(currentColor);
						chunkSegment[1] = activeColor;
						chunkSegment[2] = currentLine;
						chunkSegment[3] = new Integer(lineIndex);
						if (appendChunk) {
							chunkSegment[4] = new Integer(1);
							appendChunk = false;
						}
						lineIndex += chunkLength;
						result.addElement(chunkSegment);
					}

					if ("{x}".equals(source.substring(i + 1, i + 4))) {
						hasKeywordHighlight = true;
						i += 3;
					} else if ("{d}".equals(source.substring(i + 1, i + 4))) {
						i += 3;
						hasKeywordHighlight = false;
						hasDetailHighlight = true;
					} else {
						hasKeywordHighlight = hasDetailHighlight = false;
					}

					activeColor = new Integer(Integer.parseInt(detail, 16));
					currentLine = "";
					chunkLength = 0;
					continue;
				}

				// {/ closes a brace tag; i += 3 lands on the '}' of "{/u}", and the color resets
				// to null rather than to a default.
				if (source.charAt(i + 1) == '/') {
					i += 3;
					if (chunkLength > 0) {
						chunkSegment = new Object[7];
						chunkSegment[0] = new Integer(currentColor);
						chunkSegment[1] = activeColor;
						chunkSegment[2] = currentLine;
						chunkSegment[3] = new Integer(lineIndex);
						if (appendChunk) {
							chunkSegment[4] = new Integer(1);
							appendChunk = false;
						}

						if (hasKeywordHighlight) {
							chunkSegment[5] = new Integer(1);
						} else if (hasDetailHighlight) {
							chunkSegment[5] = new Integer(2);
						}

						if (keywordBuffer != null) {
							chunkSegment[6] = keywordBuffer;
						}

						lineIndex += chunkLength;
						currentLine = "";
						chunkLength = 0;
						result.addElement(chunkSegment);
					}

					activeColor = null;
					continue;
				}
			} else if (current == '|') {
				// '|' only sets the flag; the character is normally not added to the text below.
				appendChunk = true;
			}

			char ch = source.charAt(i);
			// '\r' is skipped so "\r\n" breaks the same as "\n".
			if (ch == '\r') {
				continue;
			}

			// A newline emits the pending run as a six-slot segment and starts the next line at x
			// 0; wrapLines checks the length before reading [6].
			if (ch == '\n') {
				result.addElement(new Object[] { new Integer(currentColor),
						activeColor, currentLine, new Integer(lineIndex), null,
						null });
				lineIndex = 0;
				currentLine = "";
				chunkLength = 0;
				currentColor++;
			} else {
				int charWidth = font.charWidth(ch);

				// Overflow: the run so far becomes a segment and this character starts the next
				// line, e.g. maxWidth 50, a 46-pixel run at x 0 and a 6-pixel char give 52 > 50,
				// so it wraps.
				if (lineIndex + chunkLength + charWidth > maxWidth) {
					chunkSegment = new Object[7];
					chunkSegment[0] = new Integer(currentColor);
					chunkSegment[1] = activeColor;
					chunkSegment[2] = currentLine;
					chunkSegment[3] = new Integer(lineIndex);
					if (appendChunk) {
						chunkSegment[4] = new Integer(1);
						appendChunk = false;
					}
					lineIndex = 0;
					currentLine = ch + "";
					chunkLength = charWidth;
					result.addElement(chunkSegment);
					currentColor++;
				} else if (ch != '\n' && ch != '|') {
					currentLine = currentLine + ch;
					chunkLength += charWidth;
				}

				// The last character of the source flushes whatever run remains.
				if (ch == '\n' || i == source.length() - 1) {
					chunkSegment = new Object[7];
					chunkSegment[0] = new Integer(currentColor);
					chunkSegment[1] = activeColor;
					chunkSegment[2] = currentLine;
					chunkSegment[3] = new Integer(lineIndex);
					if (appendChunk) {
						chunkSegment[4] = new Integer(1);
						appendChunk = false;
					}

					lineIndex = 0;
					currentLine = "";
					chunkLength = 0;
					result.addElement(chunkSegment);
					currentColor++;
				}
			}
		}

		return result;
	}

	/**
	 * Rebuilds one string per line from wrapText segments, wrapping each colored run in its tags
	 * again. Segments with the same [0] are concatenated, and a change of line number pushes the
	 * finished buffer.
	 */
	public static String[] wrapLines(String source, int width, Font font) {
		new Vector();
		Vector segments = wrapText(source, width, font, false);
		Vector lines = new Vector();
		int currentLine = 0;
		String lineBuffer = "";

		for (int i = 0; i < segments.size(); i++) {
			Object[] segment = (Object[]) segments.elementAt(i);
			int lineIndex = ((Integer) segment[0]).intValue();
			String append;

			// Color -1 marks an image segment and null marks plain text; both are appended as
			// their raw [2] text.
			boolean colored = segment[1] != null
					&& ((Integer) segment[1]).intValue() != -1;
			if (colored) {
				int color = ((Integer) segment[1]).intValue();

				// A segment with [6] set becomes {u<hex>}text{/u}, e.g. color 0xff0000 and "hi"
				// give {uff0000}hi{/u}.
				if (segment.length > 6 && segment[6] != null) {
					append = "{u"
							+ Integer.toHexString(color)
							+ "}"
							+ segment[2]
							+ "{/u}";
				} else {
					// Highlight 2 writes >{d} after the color and any other value >{x}, so
					// wrapText reads the same highlight back.
					if (segment[5] != null) {
						append = "<c" + Integer.toHexString(color) + (((Integer) segment[5]).intValue() == 2 ? ">{d}" : ">{x}")
								+ segment[2] + "</c>";
					} else {
						append = "<c" + Integer.toHexString(color) + ">"
								+ segment[2] + "</c>";
					}
				}
			} else {
				append = (String) segment[2];
			}

			if (lineIndex != currentLine) {
				lines.addElement(lineBuffer);
				lineBuffer = append;
				currentLine = lineIndex;
			} else {
				lineBuffer += append;
			}
		}

		// A trailing empty buffer is dropped unless it would be the only line, so the result is
		// never empty; an empty source gives {""}.
		if (lineBuffer.length() > 0 || lines.size() == 0) {
			lines.addElement(lineBuffer);
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Reads an object-create record: int id, type byte, x and y shorts, two unsigned-byte size
	 * hints, type-specific fields, then the property block read by applyProperties. An existing
	 * entity with that id is destroyed and replaced by a new one of the given type.
	 */
	public static void applyCreate(Packet payload) {
		int id = payload.readInt();
		int type = payload.readByte();

		short x = payload.readShort();
		short y = payload.readShort();
		int hintWidth = payload.readUnsignedByte();
		int hintHeight = payload.readUnsignedByte();

		Entity entity = (Entity) EntityList.getById(id);
		// The local player's own entity is never rebuilt from a packet; its record is read into an
		// unlisted entity and dropped, so the records after it in a batch stay in step.
		if (entity == Player.current) {
			// These reads mirror the type-specific reads in the switch below field for field;
			// changing one without the other would misalign every later record.
			if (type == 2) {
				payload.readInt();
				payload.readUnsignedByte();
				if (payload.readByte() == 1)
					payload.readInt();
			} else if (type == 7) {
				payload.readShortArray();
				payload.readInt();
			} else if (type == 35) {
				payload.readShort();
				payload.readByte();
			}
			try {
				applyProperties(payload, new Entity(type), true);
			} catch (Exception ignored) {
			}
			return;
		}

		// The old entity is removed from the pending list and destroyed so the new one replaces it
		// instead of sharing the id.
		if (entity != null) {
			EntityList.pending.removeElement(entity);
			EntityList.destroy(entity);
			entity = null;
		}

		switch (type) {
		case 1:
			entity = new Selector(id);
			break;
		case 2:
			DataEntity dataEntity = new DataEntity(id);
			entity = dataEntity;
			dataEntity.length = payload.readInt();
			dataEntity.counter = payload.readUnsignedByte();

			// Only a flag of 1 brings four more bytes, after which the session applies the entity.
			int dataFlag = payload.readByte();
			if (dataFlag == 1) {
				dataEntity.data = new byte[4];

				for (int byteIdx = 0; byteIdx < dataEntity.data.length; byteIdx++) {
					dataEntity.data[byteIdx] = payload.readByte();
				}

				GameSession.instance.applyUpdate(entity);
			}
			break;
		case 7:
			ItemGroup itemGroup = new ItemGroup(id);
			entity = itemGroup;
			itemGroup.itemIds = payload.readShortArray();
			itemGroup.slot = payload.readInt();
			break;
		case 8:
			entity = new Marker(id);
			break;
		case 33:
			entity = new Anchor(id);
			break;
		case 35:
			Vehicle container = new Vehicle(id);
			entity = container;
			container.state = payload.readByte();
			container.controlMode = payload.readByte();
			// The third byte goes through setLayoutMode instead of a field.
			entity.setLayoutMode(payload.readByte());
			break;
		}

		// The position is stored both as home and as the current origin.
		entity.homeX = x;
		entity.homeY = y;
		entity.setOrigin(x, y);
		entity.hintWidth = hintWidth;
		entity.hintHeight = hintHeight;
		// The create command receives the packet at its current read position, before the property
		// block is read.
		entity.sendCommand(10005, payload);

		// A property failure is swallowed, leaving the new entity with whatever was applied before
		// it.
		try {
			applyProperties(payload, entity, true);
		} catch (Exception ignored) {
		}
	}

	/**
	 * For the local player or an unknown id, only the id is read and the property block stays
	 * unread in payload.
	 */
	public static void applyUpdate(Packet payload) {
		int id = payload.readInt();
		Entity entity = (Entity) EntityList.getById(id);

		if (entity == Player.current || entity == null) {
			return;
		}

		applyProperties(payload, entity, false);
	}

	/**
	 * Reads a 32-bit mask, then handles each set bit from 0 upward, reading that property's
	 * fields, so the sender must write them in bit order: mask 0x21 (bits 0 and 5) reads an int
	 * rotation, then a short frame index. Bits without a case (1, 9-11, 21, 23-31) go to command
	 * 20100 with the packet, and their data is left to that handler.
	 */
	public static void applyProperties(Packet payload, Entity entity,
			boolean isCreate) {
		int flags = payload.readInt();

		for (int bit = 0; bit < 32; bit++) {
			if (((flags >> bit) & 1) != 0) {
				switch (bit) {
				case 0:
					entity.rotation = payload.readInt();
					break;

				case 2: {
					short param = payload.readShort();
					int rotation = payload.readInt();
					entity.setSelectedIndex(param);
					entity.setHoverIndex(rotation);
					// During an update a bit-2 change also makes the entity visible; at create
					// time visibility is left alone.
					if (!isCreate)
						entity.setVisible(true);
					break;
				}

				case 3: {
					int variant = payload.readByte();
					// Variant 1 maps file "<raw>.ep" under key raw & 0x1F, e.g. raw 70 maps key
					// "6" to "70.ep"; 2 sets a property by index, 3 sets overlay "<id>.ak", 4
					// clears it, and any other variant reads nothing more.
					if (variant == 1) {
						// & 0xFFFF reads the short as unsigned, so 0xFFFF gives 65535, not -1.
						int raw = payload.readShort() & 0xFFFF;
						String file = raw + ".ep";
						String key = (raw & 0x1F) + "";
						entity.state = payload.readByte();
						entity.propertyFlag = 1;
						entity.mapProperty(key, file);
					} else if (variant == 2) {
						byte index = payload.readByte();
						entity.setProperty(index + "");
						entity.state = 0;
						entity.propertyFlag = 0;
					} else if (variant == 3) {
						int resourceId = payload.readShort() & 0xFFFF;
						byte state = payload.readByte();
						entity.setOverlay(resourceId + ".ak", state);
						entity.propertyFlag = 1;
					} else if (variant == 4) {
						entity.clearOverlay();
						entity.propertyFlag = 0;
					}
					break;
				}

				case 4: {
					// the anchor target id is only sent for anchors
					if (entity.getType() == 33) {
						int anchorType = payload.readInt();
						Entity target = (Entity) EntityList
								.getById(anchorType);
						// An unknown target id still consumes the int, so the stream stays
						// aligned.
						if (target != null) {
							target.addChild((Anchor) entity);
							target.setLink((Anchor) entity);
						}
					}
					break;
				}

				case 5:
					entity.frameIndex = payload.readShort();
					break;

				case 6: {
					int id = payload.readShort();
					entity.bindProperty("body", id + ".ak");
					entity.sendCommand(20120, new Integer(id));
					break;
				}

				// All 24 slots are reset first, then a count byte and that many shorts follow;
				// each maps key pid & 0x1F to "<pid>.ep". pid stays signed here, so -1 maps key
				// "31" to "-1.ep".
				case 7: {
					for (int p = 0; p < 24; p++)
						entity.setProperty(p + "");
					int varLevel = payload.readByte();
					for (int i = 0; i < varLevel; i++) {
						short pid = payload.readShort();
						String file = pid + ".ep";
						entity.mapProperty((pid & 0x1F) + "", file);
					}
					break;
				}

				case 8:
					entity.setCaption(payload.readString());
					break;

				case 12:
					entity.setSpeed(payload.readShort());
					break;

				case 13:
					entity.charges = payload.readByte();
					break;

				case 14: {
					byte mode = payload.readByte();
					entity.mode = mode;
					if (mode == 2)
						entity.setEnabled(true);
					break;
				}

				// Detaches from the old parent and stops any scroll, then either attaches an
				// Anchor directly or scrolls any other type toward the new parent using shade and
				// speed; an unknown parent id leaves the entity detached and stopped.
				case 15: {
					int parentId = payload.readInt();
					if (entity.parent != null)
						entity.parent.removeChild(entity);
					entity.scroller2.stop();
					Panel nextTarget;
					if ((nextTarget = EntityList.getById(parentId)) != null) {
						if (entity instanceof Anchor)
							nextTarget.addChild(entity);
						else
							entity.scroller2.start(entity.getWidth(),
									entity.getHeight(), nextTarget.getWidth(),
									nextTarget.getHeight(), entity.shade,
									entity.getSpeed(),
									nextTarget.getState(), null, true);
					}
					break;
				}

				case 16: {
					int data = payload.readInt();
					entity.bindProperty("body", data + ".ctn");
					break;
				}

				case 17: {
					short vecX = payload.readShort();
					short vecY = payload.readShort();
					// Starts a move toward the point at the entity's speed instead of jumping
					// there.
					entity.moveTo(vecX, vecY, false, 0, 0,
							entity.getSpeed(), -1);
					break;
				}

				case 18: {
					int slot0 = payload.readInt();
					int slot1 = payload.readInt();
					// Bit 18 is only valid for Vehicle entities; any other type throws
					// ClassCastException here.
					Vehicle _this = (Vehicle) entity;
					// Slots 0 and 1 are handled independently: -1 empties a slot, and any other id
					// is looked up and placed there, so an unknown id passes null.
					if (slot0 == (-1))
						_this.removeChildAt(0);
					else
						_this.addChild((Entity) EntityList.getById(slot0), 0);
					if (slot1 == (-1))
						_this.removeChildAt(1);
					else
						_this.addChild((Entity) EntityList.getById(slot1), 1);
					break;
				}

				case 19:
					entity.alpha = payload.readByte();
					break;

				case 20:
					entity.phase = payload.readByte();
					break;

				case 22:
					entity.shade = payload.readShort();
					// shade also becomes the scroller's arrival radius, and case 15 passes shade
					// to the scroller's start call.
					entity.scroller2.arrivalRadius = entity.shade;
					break;

				default:
					entity.sendCommand(20100, new Object[] { new Integer(bit), payload });
					break;
				}
			}
		}

		// A final command reports the whole mask: 10006 after a create, 20110 after an update.
		if (isCreate)
			entity.sendCommand(10006, new Integer(flags));
		else
			entity.sendCommand(20110, new Integer(flags));
	}

	/**
	 * Applies a position update to a non-player entity: records home, may move the controller's
	 * target, then jumps or moves there.
	 */
	public static void applyPositionChange(int id, short x, short y, boolean instant) {
		Entity entity = (Entity) EntityList.getById(id);

		if (entity == Player.current || entity == null) {
			return;
		}

		// Moving the container the player occupies moves the player too. If controlMode is 1 and
		// primaryActive is set, the whole update is dropped instead.
		if (entity.getType() == 35
				&& entity == Player.current.occupant) {
			if (Player.current.occupant.controlMode == 1
					&& Player.current.occupant.primaryActive) {
				return;
			}
			Player.current.setOrigin(x, y);
		}

		entity.homeX = x;
		entity.homeY = y;

		// When the entity matches the controlled entity's state, selected index and hover index,
		// the controller's target follows the new position.
		if (PlayerController.selectedIndex == entity.getState()
				&& PlayerController.instance.controlledEntity.getSelectedIndex() == entity
						.getSelectedIndex()
				&& PlayerController.instance.controlledEntity.getHoverIndex() == entity
						.getHoverIndex()) {
			PlayerController.targetX = x;
			PlayerController.targetY = y;
		}

		// instant jumps via setOrigin; otherwise moveTo moves there at the entity's speed.
		if (instant) {
			entity.setOrigin(x, y);
		} else {
			entity.moveTo(x, y, false, 0, 0, entity.getSpeed(), -1);
		}
	}

	/**
	 * The local player and unknown ids are ignored; others get command 20122 and are handed to
	 * EntityList.enqueue instead of being destroyed here.
	 */
	public static void removeObject(int id) {
		Entity entity = (Entity) EntityList.getById(id);

		if (entity == Player.current || entity == null) {
			return;
		}

		entity.sendCommand(20122, null);
		EntityList.enqueue(entity);
	}

	// rethrows any throwable unchecked
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The call site infers T as RuntimeException, so callers need no throws clause, while
        // erasure lets the original checked throwable propagate unchanged; the return type lets
        // callers write throw rethrow(e).
        throw (T) t;
    }
}
