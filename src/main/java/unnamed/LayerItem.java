package unnamed;

/**
 * One entry of a layer, drawn at the layer origin plus its offset.
 */
final class LayerItem {
	/** Tagged union payload - actual type depends on {@link #kind}. */
	Object payload;
	
	/**
	 * Item type code: 0=text, 1=image, 2=tile,
	 * 3=FormItem, 4=line, 5=rect, 6=fillRect, 7=fillArea,
	 * 8=entity panel, 9=number, 10=tiled, 11=timed shade.
	 */
	byte kind;
	/** X offset from layer origin. */
	int x;
	/** Y offset from layer origin. */
	int y;
	/**
	 * Meaning depends on kind: colour, anchor, tile index or packed values.
	 */
	int param;
}
