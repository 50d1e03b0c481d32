package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p align="center">
 *
 * 	<table border="0" cellspacing="3" cellpadding="3" width="720">
 *		<tr>
 *			<td>
 * The ByteValue class extends ConditionalAction to hold a single value that is written and read as one byte.
 *			</td>
 *		</tr>
 *	</table>

 * @see		ConditionalAction
 */
public final class ByteValue extends ConditionalAction {

	public int value;

	public ByteValue() {
		value = 0;
	}

	public ByteValue(int newValue) {
		value = newValue;
	}

/**
 * Implements <i>isSatisfied</i> from ConditionalAction.
 *
 * @see		ConditionalAction#isSatisfied
 */
	public final boolean isSatisfied() {
		return FolderItem.isFolderId(value);
	}

/**
 * Implements <i>isEqualTo</i> from ConditionalAction.<br>
 *
 * Checks to see if the ByteValue provided (as the opaque Payload parameter) is equal to this one.
 *
 * @param p An opaque Payload type, cast to a ByteValue type.
 *
 * @see		ConditionalAction#isEqualTo
 */
	public final boolean isEqualTo(Payload p) {
		// A null argument or a Payload that is not a ByteValue throws here instead of returning
		// false.
		ByteValue otherValue = (ByteValue) p;
		if (otherValue.value == value) {
			return true;
		}
		return false;
	}

/**
 * Computes a hash code for subsequent comparison.
 */
	public final int hashCode() {
		return (int) value;
	}

	public final ValueType write(OutputStream outStream) {
		try {
			// OutputStream.write(int) keeps only the low 8 bits, so a value of 300 is written as
			// 44.
			outStream.write(value);
		} catch (IOException e) {
			// I/O failures are reported as CODE_2_4 rather than thrown.
			return ValueType.CODE_2_4;
		}

		return ValueType.NULL_CODE;
	}

	public final ValueType read(InputStream inStream) {
		try {
			// InputStream.read returns 0 to 255, or -1 at end of stream, which fails and leaves
			// value as it was.
			int b = inStream.read();
			if (b < 0) {
				return ValueType.CODE_2_4;
			}
			value = b;
		} catch (IOException e) {
			return ValueType.CODE_2_4;
		}

		return ValueType.NULL_CODE;
	}
}
