/*
 * Builds print strings by putting Kis2000Command control sequences, converted to String, ahead of
 * the text to print. The plain overload adds only the normal-print sequence. The styled one adds
 * bold, underline, size and alignment sequences in that fixed order.
 */
package dortatro.device.card.kis2000;

public class Kis2000String {
	public static final int ALIGNMENT_LEFT = 1;
	public static final int ALIGNMENT_CENTER = 2;
	public static final int ALIGNMENT_RIGHT = 3;
	
	public static final String LINE_SINGLE = "--------------------------------";
	public static final String LINE_DOUBLE = "================================";
	
	static public String get(String msg) {
		return new String(Kis2000Command.PRINT_NORMAL) + msg;
	}
	
	static public String get(boolean isBold, boolean isUnderLine, boolean isDoubleWidth, boolean isDoubleHeight, int align, String msg) {
		// Starts empty, so with every flag false and an unknown align the result is msg alone,
		// without even the normal-print sequence.
		String str = "";
		
		if(isBold)
			str = str + new String(Kis2000Command.PRINT_BOLD);
		if(isUnderLine)
			str = str + new String(Kis2000Command.PRINT_UNDERLINE);
		// When both sizes are requested, the single combined sequence is used instead of the two
		// separate ones.
		if(isDoubleWidth && isDoubleHeight) {
			str = str + new String(Kis2000Command.PRINT_DOUBLE_WIDTH_HEIGHT);
		}else {
			if(isDoubleHeight)
				str = str + new String(Kis2000Command.PRINT_DOUBLE_HEIGHT);
			if(isDoubleWidth)
				str = str + new String(Kis2000Command.PRINT_DOUBLE_WIDTH);
		}
		
		// An align value other than 1, 2 or 3 adds no alignment sequence.
		switch(align) {
		case ALIGNMENT_LEFT :
			str = str + new String(Kis2000Command.PRINT_ALIGNMENT_LEFT);
			break;
		case ALIGNMENT_CENTER :
			str = str + new String(Kis2000Command.PRINT_ALIGNMENT_CENTER);
			break;
		case ALIGNMENT_RIGHT :
			str = str + new String(Kis2000Command.PRINT_ALIGNMENT_RIGHT);
			break;
		}
				
		str = str + msg;
		return str;
	}
}
