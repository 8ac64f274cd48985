package br.com.lordeno.destaxasdk;

import java.util.Arrays;

public final class FrameDetector {
	public final byte[] endMarker   = {(byte)0x0D, (byte)0x0A, (byte)0x09, (byte)0x09, (byte)0x0D, (byte)0x0A, (byte)0x09, (byte)0x09, (byte)0x09, (byte)0x0D, (byte)0x0A, (byte)0x09, (byte)0x09, (byte)0x0D, (byte)0x0A, (byte)0x09};
	public       int  markerPos = 0;

	public final byte[] buffer = new byte[LordenoSDKConst.TAMANHO_BUFFER];

	public int  state = 0;
	public int  length = 0;
	public int  skipCount = 0;

	/**
	 * The first byte picks the frame kind. 0x04, 0x06, 0x18 or 0x15 alone is complete (state 2).
	 * 0x16 opens a block that ends two bytes after 0x17 (state 2). Text, tab, CR or LF opens a
	 * frame that ends at endMarker (state 4). Other bytes are ignored while idle.
	 */
	public final int consume(byte aByte) {
		if (length == 0) {
			if ((aByte == (byte)0x04) || (aByte == (byte)0x06) || (aByte == (byte)0x18) || (aByte == (byte)0x15)) {
				buffer[length++] = aByte;
				state = 2;
			}
			else if (aByte == (byte)0x16) {
				buffer[length++] = aByte;
				state = 1;
				skipCount = 0;
			}
			else if ((aByte >= 0x20  &&  aByte <= 0x7F)
					|| aByte == 0x09
					|| aByte == 0x0A
					|| aByte == 0x0D) {
				markerPos = 0;
				buffer[length++] = aByte;
				state = 3;
			}
			else {
				state = 0;
			}
			return state;
		}

		// A full buffer discards the partial frame and the current byte.
		if (length >= buffer.length) {
			length = 0;
			markerPos = 0;
			skipCount = 0;
			state = 0;
			return state;
		}

		// Aguardando 0x17 e os dois bytes seguintes
		if (state == 1) {
			buffer[length++] = aByte;
			// skipCount is checked before 0x17, so the two trailing bytes are taken as they are
			// even if one equals 0x17.
			if (skipCount == 2) {
				skipCount -= 1;
				return state;
			}
			if (skipCount == 1) {
				skipCount -= 1;
				state = 2;
				return state;
			}
			if (aByte == (byte)0x17)
				skipCount = 2;
			return state;
		}

		buffer[length++] = aByte;
		// Trabalhando somente se aByte for um \r ou \n ou \t que pode fazer parte
		// da sequencia final do frame.
		if (!((aByte == 9) || (aByte == 10) || (aByte == 13))) {
			markerPos = 0;
			return state;
		}

		// The marker must arrive contiguously; a byte that breaks a partial match may itself start it.
		if (aByte == endMarker[markerPos]) {
			markerPos++;
			if (markerPos == endMarker.length) {
				state = 4;
				// The marker is excluded from what drain returns.
				length -= endMarker.length;
			}
		}
		else
			markerPos = (aByte == endMarker[0]) ? 1 : 0;

		return state;
	}

	/**
	 * Only length is reset; state keeps its value until the next frame's first byte.
	 */
	public final byte[] drain() {
		byte[] response = Arrays.copyOfRange(buffer, 0, length);

		length = 0;

		return response;
	}
}
