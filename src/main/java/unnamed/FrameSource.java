/*
 * Parses a packed animation description into flat tables, then draws and measures it. readTables
 * builds cell groups, which are runs of entries in cellData located by cellStart and cellSize, and
 * sequences, which are runs of packed parts in frameParts located by frameStart and frameSize.
 * load then calls readCells, which splices one linked-slot entry per part into every cell group.
 * decodeCell unpacks one entry into shared scratch fields, which paint and computeBounds read
 * immediately afterwards. Images come from the TileSet array, either supplied up front or filled
 * name by name through resolve, and the width and bounds caches are created only once every name
 * is resolved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FrameSource {

	public String name;
	public boolean loaded;
	public int partCount;
	/**
	 * Shared by every instance; offsets and scaled image sizes are multiplied by it and divided by
	 * 100 with truncation, e.g. offset 30 at 150 gives 45 and -15 at 50 gives -7.
	 */
	public static int scalePercent = 100;
	private byte[] partIds;
	private byte format;
	private TileSet[] frames;
	private int[] cellData;
	private short[] cellExtra;
	private short[] cellStart;
	private byte[] cellSize;
	/**
	 * Each int packs a cell group id in its top 8 bits (widened by frameExtra in format 3), signed
	 * 10-bit dx and dy at bits 14 and 4, and a duration in the low 4 bits.
	 */
	private int[] frameParts;
	private byte[] frameExtra;
	private short[] frameStart;
	private byte[] frameSize;
	private String[] names;
	private boolean allResolved;
	private int[][] cache = null;
	private short[] cacheState;
	/**
	 * Image number marking an entry as a linked slot instead of a real image: 0xfff in format 3,
	 * 0xff otherwise.
	 */
	private int mask;
	private boolean mirrored = false;
	private ResourceLinks table;
	private int frameNo, imageNo, flip, offsetX, offsetY;
	private Chunk[] blocks;

	// Construtores
	public FrameSource(byte[] data) { this(data, true); }
	public FrameSource(TileSet[] frames, byte[] data) {
		this(data, false);
		this.frames = frames;
		initFrames();
	}

	/**
	 * With resolve false, the caller must assign frames and call initFrames itself, as the
	 * two-argument constructor does.
	 */
	private FrameSource(byte[] data, boolean resolve) {
		try { readTables(new DataInputStream(new ByteArrayInputStream(data)));
			if (resolve) initFrames();
		} catch (Exception ignored) {}
	}

	/**
	 * Skips a UTF string and an int, then reads a block count; each block is a UTF name, a byte,
	 * an int length and the bytes. Block 0 holds cells, block 1 holds tables and every later block
	 * becomes a TileSet, so frames gets blockCount - 2 slots.
	 */
	public static FrameSource load(String name, byte[] data) throws IOException {
		DataInputStream in;
		StringUtil.readUtf(in = new DataInputStream(new ByteArrayInputStream(data)));
		in.readInt();
		short blockCount = in.readShort();
		byte[] cells = null, tables = null;
		TileSet[] frames = new TileSet[blockCount - 2];
		for (int i = 0; i < blockCount; i++) {
			StringUtil.readUtf(in);
			in.readByte();
			byte[] block = new byte[in.readInt()];
			in.readFully(block);
			if (i == 0) cells = block;
			else if (i == 1) tables = block;
			else frames[i - 2] = new TileSet(block);
		}
		// With GameConfig.compressedFrameTables set, both table blocks are decompressed before parsing.
		if (GameConfig.compressedFrameTables) {
			FrameSource frame = new FrameSource(frames, Decompressor.decompress(tables));
			frame.readCells(name, Decompressor.decompress(cells));
			return frame;
		}
		// Tables are parsed first because mergeCells splices into the cellData that readTables
		// builds and packs with its format and mask.
		FrameSource frame = new FrameSource(frames, tables);
		frame.readCells(name, cells);
		return frame;
	}
	public final void setMirrored(boolean mirrored) { this.mirrored = mirrored; }
	public final void setTable(ResourceLinks table) { this.table = table; }

	/** Retorna a lista de quadros faltando essa animação será resolvida com o quadro passado
	 * para {@link #resolve(String, TileSet)}. Se o animação já foi resolvida, essa lista estará vazia. */
	public final String[] getPendingNames() {
		Vector resources = new Vector();
		for (int i = 0; i < names.length; i++)
			if (frames[i] == null) { resources.addElement(names[i]); }
		String[] pending = new String[resources.size()];
		resources.copyInto(pending);
		return pending;
	}
	public final String[] getNames() { return names; }

	/**
	 * Every still-empty slot whose name equals frameId gets this TileSet, so duplicate names are
	 * all filled; allResolved stays true only if no other slot remains empty.
	 */
	public final void resolve(String frameId, TileSet frame) {
		allResolved = true;
		for (int i = 0; i < names.length; i++) { if (frames[i] != null) continue;
			if (frameId.equals(names[i])) { frames[i] = frame; }
			else { allResolved = false; }
		}
		if (allResolved) initCache();
	}
	public final boolean isResolved() { return allResolved; }

	/**
	 * cellNo indexes a cell group. Each entry draws either an image from frames or, when its image
	 * equals mask, whatever the ResourceLinks table binds to its slot.
	 */
	public final void paint(Graphics g, int cellNo, int x, int y) {
		int i, start, end;
		end = (start = cellStart[cellNo]) + (cellSize[cellNo] & 0xff);
		for (i = start; i < end; i++) {
			decodeCell(i);
			/* Guarda a orientação antes do espelhamento */
			int flip = this.flip;
			if (mirrored) { offsetX = -offsetX; this.flip = DrawUtil.flipDirection(this.flip); }
			if (imageNo == mask) { if (table == null) continue;
				// Rebuilds the slot from readCells' packing, with the low three bits in frameNo
				// and the high three in flip: slot 10 gives flip 1 and frameNo 2, so index 10. It
				// uses the unmirrored flip saved above, because the mirrored value would select a
				// different slot.
				int index = (flip << 3) | frameNo;

				/* Dimensiona as coordenadas */
				int px = x + offsetX * scalePercent / 100;
				int py = y + offsetY * scalePercent / 100;

				/* Desenha a animação vinculada ao índice, se houver */
				if (table.slots != null && table.slots[index] != null) {
					byte part = table.slots[index].data[cellNo];
					if (part != -1) {
						FrameSource owner = table.slots[index].owner;
						// The linked sequence loops, e.g. tick 17 over a total duration of 5 plays
						// time 2. The owner inherits this mirroring, and the setting stays on the
						// owner afterwards.
						int time = GameCanvas.tick % owner.getWidth(part & 0xff);
						owner.mirrored = mirrored;
						owner.paintPartAt(g, part & 0xff, time, px, py);
					}
				}

				/* Mesma coisa para sprites */
				if (table.sprites != null && table.sprites[index] != null)
					table.sprites[index].drawContents(g, px, py, true);
			} else {
				if (scalePercent == 100) {
					// In MIDP Graphics, 24 is TOP|RIGHT and 20 is TOP|LEFT, so a mirrored image
					// extends leftward from its negated offset.
					if (mirrored) frames[frameNo].draw(g, imageNo, x + offsetX, y + offsetY, this.flip, 24);
					else frames[frameNo].draw(g, imageNo, x + offsetX, y + offsetY, this.flip, 20);
				} else {
					int width = frames[frameNo].getFrameWidth(imageNo);
					int height = frames[frameNo].getFrameHeight(imageNo);
					// Orientations 4 and above swap the axes, so width and height trade places
					// before scaling.
					if (this.flip >= 4) { int t = width; width = height; height = t; }
					width = width * scalePercent / 100;
					height = height * scalePercent / 100;
					frames[frameNo].draw(g, imageNo, x + offsetX * scalePercent / 100, y + offsetY * scalePercent / 100, width, height, this.flip, mirrored ? 24 : 20);
				}
			}
		}
	}

	/**
	 * cellNo indexes a sequence and partNo is a time within it. Durations accumulate in j until an
	 * entry covers partNo: with durations 2 and 3, time 3 falls in the second entry's span 2..4.
	 * Only that entry's cell group is painted, and a time at or past the total draws nothing.
	 */
	public final void paintPartAt(Graphics g, int cellNo, int partNo, int x, int y) {
		int i, j, k, start, end, dx, dy, part;
		end = (start = frameStart[cellNo]) + (frameSize[cellNo] & 0xff);
		for (i = start, j = 0; i < end; i++) {
			k = frameParts[i];
			int pw = k & 0xf;
			if (partNo < j || partNo >= j + pw) { j += pw; continue; }
			part = k >>> 24;
			if (format == 3) part |= frameExtra[i] << 8;
			// Ten-bit two's complement, so 600 becomes 600 - 1024 = -424.
			if ((dx = (k >> 14) & 0x3ff) > 511) dx -= 1024;
			if ((dy = (k >> 4) & 0x3ff) > 511) dy -= 1024;
			if (scalePercent != 100) {
				dx = dx * scalePercent / 100;
				dy = dy * scalePercent / 100;
			}
			paint(g, part, x + (mirrored ? -dx : dx), y + dy);
			return;
		}
	}
	/**
	 * Sums a sequence's durations once and stores the total in cacheState, so initCache must have
	 * run first.
	 */
	public final int getWidth(int cellNo) {
		short k;
		int i, start, end;
		if ((k = cacheState[cellNo]) == -1) {
			end = (start = frameStart[cellNo]) + (frameSize[cellNo] & 0xff);
			for (i = start, k = 0; i < end; i++)
				k += frameParts[i] & 0xf;
			cacheState[cellNo] = k;
		}
		return k;
	}
	public final int getFrameSize(int cellNo) { return frameSize[cellNo]; }
	public final int getFrameCount() { return frameStart.length; }

	/**
	 * Copies the values so that callers never hold the cached array.
	 */
	public final int[] getBoundsInto(int[] ret, int i) {
		System.arraycopy(computeBounds(i), 0, ret, 0, 4);
		return ret;
	}
	/**
	 * Unions every part of a sequence, whatever its duration, into one box of x, y, width and
	 * height, shifting each part's cell box by its dx and dy. Neither scalePercent nor mirrored is
	 * applied. With a table set, the cache is bypassed and overwritten on every call.
	 */
	public final int[] computeBounds(int cellNo) {
		int[] ret = cache[cellNo];
		int[] cbox, pbox = { 0, 0, 0, 0 };
		int i, j, k, start, end, part, dx, dy;
		if (ret != null && table == null) return ret;
		end = (start = frameStart[cellNo]) + (frameSize[cellNo] & 0xff);
		ret = new int[] { 0, 0, 0, 0 };
		for (i = start; i < end; i++) {
			part = frameParts[i] >>> 24;
			if (format == 3) part |= frameExtra[i] << 8;

			/* Recupera os limites da parte e atualiza o ret */
			pbox[0] = pbox[1] = pbox[2] = pbox[3] = 0;
			cbox = new int[4];
			for (j = cellStart[part], k = j + (cellSize[part] & 0xff); j < k; j++) {
				decodeCell(j);
				// A linked slot contributes its bound sequence's box, passed through the sprite's
				// transform, and is then shifted by the entry offset.
				if (imageNo == mask) { if (table == null) continue;
					int index = (flip << 3) | frameNo;
					cbox[0] = cbox[1] = cbox[2] = cbox[3] = 0;

					/* Limites da animação vinculada ao índice */
					if (table.slots != null) { if (table.slots[index] != null) {
						if (table.slots[index].data[part] != -1)
							table.slots[index].owner.getBoundsInto(cbox, table.slots[index].data[part] & 0xff);
					}}

					/* Mesma coisa para sprites */
					if (table.sprites != null) { if (table.sprites[index] != null) {
						table.sprites[index].transform(cbox);
					}}

					/* Concatena no pbox */
					cbox[0] += offsetX;
					cbox[1] += offsetY;
					Geometry.unionRect(pbox, cbox);
				} else {
					int width = frames[frameNo].getFrameWidth(imageNo);
					int height = frames[frameNo].getFrameHeight(imageNo);
					if (flip >= 4) { int t = width; width = height; height = t; }
					cbox[0] = offsetX;
					cbox[1] = offsetY;
					cbox[2] = width;
					cbox[3] = height;
					Geometry.unionRect(pbox, cbox);
				}
			}

			/* Desloca os limites da parte pelo seu deslocamento */
			if ((dx = (frameParts[i] >> 14) & 0x3ff) > 511) dx -= 1024;
			if ((dy = (frameParts[i] >> 4) & 0x3ff) > 511) dy -= 1024;
			pbox[0] += dx;
			pbox[1] += dy;
			Geometry.unionRect(ret, pbox);
		}
		return cache[cellNo] = ret;
	}

	// Métodos auxiliares
	private void readCells(String gfxFilename, byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		partCount = in.readByte() & 0xff; /* Cabeçalho: modo e número de partes */
		int format = (partCount >> 6) & 0x3; /* 0 = coordenadas em bytes, senão em shorts */
		partCount = partCount & 0x3f; /* Número de partes */
		this.partIds = new byte[partCount];

		short frameCount = in.readShort();
		int cellCount = frameCount * partCount; /* Número total de células */
		int index = 0;
		int[] order = new int[cellCount], /* Quadro de cada célula */
				indices = new int[cellCount], /* Posição de desenho dentro do quadro */
				data1 = new int[cellCount], /* Dados empacotados da célula */
				data2 = new int[cellCount]; /* Dados extras da célula */
		for (int i = 0; i < frameCount; i++) {
			for (int j = 0; j < partCount; j++) {

				/* Lê os dados relativos ao quadro */
				int partId = in.readByte() & 0xff;
				int x = format == 0 ? in.readByte() : in.readShort();
				int y = format == 0 ? in.readByte() : in.readShort();
				int insertPos = in.readByte() & 0xff;

				// Slots come from row 0's ids, so indexOfPart maps a later row's id to its column
				// in row 0.
				if (i == 0) partIds[j] = (byte) partId;

				/* Empacota a célula no formato da animação; a imagem recebe a máscara
				 * e o índice da parte vai nos campos de quadro e orientação */
				int slot = indexOfPart(partId);
				int matrix2 = 0, order3 = 0;
				switch (this.format) {
					case 3:
						// Splits a 14-bit x into 12 high bits in the int and 2 low bits at bits
						// 14-15 of the extra, above the 14-bit y. For example, x = -3 masks to
						// 0x3ffd, which stores 0xfff and 1; decodeCell rebuilds 0x3ffd and
						// subtracts 16384 to get -3.
						matrix2 = (slot & 0x7) << 27;
						matrix2 |= mask << 15;
						matrix2 |= ((slot >> 3) & 0x7) << 12;
						matrix2 |= (x & 0x3fff) >> 2;
						order3 = (x & 0x3) << 14;
						order3 |= y & 0x3fff;
						break;
					case 2:
						matrix2 = (slot & 0x7) << 27;
						matrix2 |= mask << 19;
						matrix2 |= ((slot >> 3) & 0x7) << 16;
						matrix2 |= x & 0xffff;
						order3 = y;
						break;
					case 1:
						matrix2 = (slot & 0x7) << 27;
						matrix2 |= mask << 19;
						matrix2 |= ((slot >> 3) & 0x7) << 16;
						matrix2 |= (x & 0xff) << 8;
						matrix2 |= y & 0xff;
						break;
					case 0:
						matrix2 = (slot & 0x7) << 29;
						matrix2 |= mask << 21;
						matrix2 |= ((slot >> 3) & 0x7) << 18;
						matrix2 |= (x & 0x1ff) << 9;
						matrix2 |= y & 0x1ff;
						break;
				}

				/* Salva os dados relativos à célula */
				order[index] = i;
				indices[index] = insertPos;
				data1[index] = matrix2;
				data2[index] = order3;
				index++;
			}
		}

		/* Intercala as novas células com as existentes */
		mergeCells(partCount, order, indices, data1, data2);
		this.loaded = true;
		this.name = gfxFilename;
	}

	public final int indexOfPart(int part) {
		for (int i = 0; i < partCount; i++)
			if ((partIds[i] & 0xff) == part) return i;
		return -1;
	}

	private void initCache() {
		if (cacheState != null) return;
		int count = frameStart.length;
		cache = new int[count][];
		cacheState = new short[count];
		for (int i = 0; i < count; i++)
			cacheState[i] = -1;
	}

	/**
	 * The header short holds the format in its top two bits and the cell group count in its low 14
	 * bits. Each group is a size byte followed by that many ints, each with a trailing short in
	 * formats 2 and 3. The groups are then packed end to end, so sizes 2, 0, 3 give starts 0, 2,
	 * 2.
	 */
	private void readTables(DataInputStream in) throws IOException {
		int header = in.readShort() & 0xffff;
		this.format = (byte) ((header >> 14) & 0x3); /* Dois bits altos: formato */
		this.mask = format == 3 ? 0xfff : 0xff; /* Valor de imagem que marca uma parte vinculada */
		this.cellStart = new short[header & 0x3fff];
		this.cellSize = new byte[cellStart.length];

		/* Tabela de comprimento das linhas */
		int[][] cellRows = new int[cellStart.length][];
		short[][] extraRows = null;

		/* Informação extra da imagem */
		if (format == 2 || format == 3) extraRows = new short[cellStart.length][];

		/* Lê a tabela uma vez porque ela está fragmentada */
		int cdsize, svalue = 0;
		for (int i = 0; i < cellStart.length; i++) {
			this.cellStart[i] = (short) svalue;
			this.cellSize[i] = in.readByte();
			cdsize = cellSize[i] & 0xff;
			cellRows[i] = new int[cdsize];
			if (format == 2 || format == 3) extraRows[i] = new short[cdsize];
			for (int j = 0; j < cdsize; j++) {
				cellRows[i][j] = in.readInt();
				if (format == 2 || format == 3) extraRows[i][j] = in.readShort();
			}
			svalue += cdsize;
		}

		/* Sequencializa a tabela */
		this.cellData = new int[svalue];
		for (int i = 0; i < cellStart.length; i++)
			System.arraycopy(cellRows[i], 0, cellData, cellStart[i], cellSize[i] & 0xff);

		/* Primeiro módulo extra */
		if (extraRows != null) {
			this.cellExtra = new short[svalue];
			for (int i = 0; i < cellStart.length; i++)
				System.arraycopy(extraRows[i], 0, cellExtra, cellStart[i], cellSize[i] & 0xff);
		}

		/* Lê os dados da tabela de definição */
		this.frameStart = new short[in.readByte() & 0xff];
		this.frameSize = new byte[frameStart.length];
		int[][] indexX = new int[frameStart.length][];
		byte[][] indexY = null;
		if (format == 3) indexY = new byte[frameStart.length][];
		int sv = 0;
		// Each sequence is a size byte; in format 3 each part is an extra byte followed by the
		// packed int.
		for (int i = 0; i < frameStart.length; i++) {
			frameStart[i] = (short) sv;
			frameSize[i] = in.readByte();
			indexX[i] = new int[frameSize[i] & 0xff];
			if (format == 3) indexY[i] = new byte[frameSize[i] & 0xff];
			for (int j = 0; j < (frameSize[i] & 0xff); j++) {
				if (format == 3) indexY[i][j] = in.readByte();
				indexX[i][j] = in.readInt();
			}
			sv += frameSize[i] & 0xff;
		}
		frameParts = new int[sv];
		for (int i = 0; i < frameStart.length; i++)
			System.arraycopy(indexX[i], 0, frameParts, frameStart[i], frameSize[i] & 0xff);
		if (format == 3) {
			frameExtra = new byte[sv];
			for (int i = 0; i < frameStart.length; i++)
				System.arraycopy(indexY[i], 0, frameExtra, frameStart[i], frameSize[i] & 0xff);
		}

		/* Lê os nomes das imagens */
		names = new String[in.readByte() & 0xff];
		for (int i = 0; i < names.length; i++)
			names[i] = StringUtil.readUtf(in);

		/* Informações extras (grupos de blocos de dados) */
		int numBlocks = 0;
		try { /* Trecho opcional */
			numBlocks = in.readByte() & 0xff;
		} catch (IOException ignored) {}
		byte[] dataArray;
		String tag;
		Vector blocks = new Vector();
		for (int i = 0; i < numBlocks; i++) {
			char[] ckey = new char[4];
			for (int j = 0; j < 4; j++) {
				ckey[j] = (char) (in.readByte() & 0xff);
			}
			tag = new String(ckey);
			dataArray = new byte[in.readShort() & 0xffff];
			in.readFully(dataArray);
			Chunk block;
			// Unknown tags are skipped after their bytes have been consumed, so the next block
			// stays aligned. A known block that fails to parse aborts loading with an IOException.
			if ("EDGE".equals(tag)) block = new CollisionData(); else
			if ("HEAD".equals(tag)) block = new ClipRegion(); else
			if ("CACT".equals(tag)) block = new StringIndexChunk(); else continue;
			try {
				block.read(dataArray);
				blocks.addElement(block);
			} catch (Exception e) {
				throw new IOException(e.toString());
			}
		}
		this.blocks = new Chunk[blocks.size()];
		blocks.copyInto(this.blocks);
	}

	/**
	 * Without supplied TileSets, one empty slot per name waits for resolve; with them, every name
	 * counts as resolved and the caches are created.
	 */
	private void initFrames() {
		if (frames == null) this.frames = new TileSet[names.length];
		else { allResolved = true; }
		if (allResolved) initCache();
	}

	/**
	 * Offsets are sign-extended from their field width; for example, a 9-bit 0x1ff in format 0
	 * becomes 511 - 512 = -1.
	 */
	private void decodeCell(int index) {
		int data = cellData[index];
		int extra;
		switch (format) {
			case 0: /* Deslocamentos de 9 bits */
				frameNo = (data >> 29) & 0x7;
				imageNo = (data >> 21) & 0xff;
				flip = (data >> 18) & 0x7;
				offsetX = (data >> 9) & 0x1ff;
				if (offsetX > 0xff) offsetX -= 512;
				offsetY = data & 0x1ff;
				if (offsetY > 0xff) offsetY -= 512;
				break;

			case 1: /* Deslocamentos de 8 bits */
				frameNo = (data >> 27) & 0x1f;
				imageNo = (data >> 19) & 0xff;
				flip = (data >> 16) & 0x7;
				offsetX = (data >> 8) & 0xff;
				if (offsetX > 0x7f) offsetX -= 256;
				offsetY = data & 0xff;
				if (offsetY > 0x7f) offsetY -= 256;
				break;

			case 2: /* Deslocamentos de 16 bits, Y no extra */
				extra = cellExtra[index] & 0xffff;
				frameNo = (data >> 27) & 0x1f;
				imageNo = (data >> 19) & 0xff;
				flip = (data >> 16) & 0x7;
				offsetX = data & 0xffff;
				if (offsetX > 0x7fff) offsetX -= 65536;
				offsetY = extra;
				if (offsetY > 0x7fff) offsetY -= 65536;
				break;

			case 3: /* Imagem de 12 bits, deslocamentos de 14 bits */
				extra = cellExtra[index] & 0xffff;
				frameNo = (data >> 27) & 0x1f;
				imageNo = (data >> 15) & 0xfff;
				flip = (data >> 12) & 0x7;
				offsetX = ((data & 0xfff) << 2) | (extra >> 14);
				if (offsetX > 0x1fff) offsetX -= 16384;
				offsetY = extra & 0x3fff;
				if (offsetY > 0x1fff) offsetY -= 16384;
				break;
		}
	}

	/**
	 * i writes merged, j reads existing entries, k reads new ones, n is the current group and p
	 * counts the new entries already placed in it. A new entry is taken once its group's output
	 * position reaches its insert position, and entries placed past the group's end follow its
	 * last existing entry.
	 */
	private void mergeCells(int pc, int[] order, int[] indices, int[] newData, int[] newExtra) {
		int i, j, k, l, n, m, o, p, q;
		int[] merged = new int[cellData.length + order.length];
		short[] mergedExtra = null;
		if (format >= 2)
			mergedExtra = new short[merged.length];
		for (i = 0, j = 0, k = 0, n = 0, p = 0,
			 l = merged.length, o = cellData.length, q = order.length; i < l;) {
			if (j < o) { if (k < q) {
				// For example, with group [A, B] and a new N at position 1: A is copied because 0
				// < 1, N is taken because 1 + 0 is not below 1, and then B follows, giving A, N,
				// B.
				if (order[k] > n) m = 1; else
				if (order[k] < n) m = 0;
				else if (j - cellStart[n] + p < indices[k]) m = 1; else
				{ m = 0; p++; }
			} else m = 1; } else m = 0;
			// An exhausted or empty group advances n without writing anything.
			if (m != 0) { if (j >= cellStart[n] + cellSize[n])
			{ n++; p = 0; continue; }
				merged[i] = cellData[j];
				if (format >= 2) { mergedExtra[i] = cellExtra[j]; }
				if ((++j) >= cellStart[n] + cellSize[n])
				{ n++; p = 0; }
			} else {
				merged[i] = newData[k];
				if (format >= 2) { mergedExtra[i] = (short) newExtra[k]; }
				k++;
			}
			i++;
		}
		cellData = merged;
		if (format >= 2) { cellExtra = mergedExtra; }

		/* Ajusta início e tamanho de cada célula */
		for (i = 0, p = cellStart.length; i < p; i++) {
			cellStart[i] += i * pc;
			cellSize[i] += pc;
		}
	}

	/**
	 * Returns the first block whose tag matches, or null.
	 */
	public final Chunk getBlock(String tag) {
		for (int i = 0; i < blocks.length; i++) {
			if (blocks[i].getTag().equals(tag)) return blocks[i];
		}
		return null;
	}
}
