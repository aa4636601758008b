/*
 * Holds constants for the card reader's printer: barcode parameters passed to PrintBarCode, and
 * text control sequences made of ESC (0x1b), '|' and a code, which are placed inside the print
 * text.
 */
package dortatro.device.card.kis2000;

/**
 * The barcode defaults are the values Kis2000Manager.printBarcode passes.
 * BITMAP_ALIGNMENT shares -1 with BARCODE_ALIGNMENT_LEFT.
 */
public class Kis2000Command {
	public static final long BARCODE_SYMBOLOGY_DEFAULT = 110;
	
	public static final long BARCODE_WIDTH_DEFAULT = 2;
	public static final long BARCODE_HEIGHT_DEFAULT = 120;
	
	public static final long BARCODE_ALIGNMENT_LEFT = -1;
	public static final long BARCODE_ALIGNMENT_CENTER = -2;
	public static final long BARCODE_ALIGNMENT_RIGHT = -3;
	
	public static final long BITMAP_ALIGNMENT = -1;
	
	public static final long BARCODE_TEXTPOSITION_NONE = -11;
	public static final long BARCODE_TEXTPOSITION_TOP = -12;
	public static final long BARCODE_TEXTPOSITION_BOTTOM = -13;
	
	/**
	 * These are char arrays, so they must become a String first, for example new
	 * String(PRINT_BOLD); concatenating a char[] with a String directly appends the array's
	 * identity, not its characters.
	 */
	public static final char[] PRINT_DOUBLE_WIDTH = new char[] {0x1b, '|', '2', 'C'};
	public static final char[] PRINT_DOUBLE_HEIGHT = new char[] {0x1b, '|', '3', 'C'};
	public static final char[] PRINT_DOUBLE_WIDTH_HEIGHT = new char[] {0x1b, '|', '4', 'C'};
	public static final char[] PRINT_BOLD = new char[] {0x1b, '|', 'b', 'C'};
	public static final char[] PRINT_REVERSE = new char[] {0x1b, '|', 'r', 'v', 'C'};
	public static final char[] PRINT_ALIGNMENT_LEFT = new char[] {0x1b, '|', 'l', 'A'};
	public static final char[] PRINT_ALIGNMENT_CENTER = new char[] {0x1b, '|', 'c', 'A'};
	public static final char[] PRINT_ALIGNMENT_RIGHT = new char[] {0x1b, '|', 'r', 'A'};
	public static final char[] PRINT_UNDERLINE = new char[] {0x1b, '|', '1', 'u', 'C'};
	public static final char[] PRINT_NORMAL = new char[] {0x1b, '|', 'N'};
	
}
