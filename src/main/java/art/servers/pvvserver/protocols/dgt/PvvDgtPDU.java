/*
 * Holds one frame of the panel's serial protocol and converts it in both directions. For sending,
 * createMessage assembles the caller's fields into STX, address, function, payload, a two-byte CRC
 * and ETX, then byte-stuffs the result. For receiving, the values in information are consumed
 * through the read methods. All readers share the private index cursor, so they must be called in
 * the order the values appear, and each one advances past what it returns.
 */
package art.servers.pvvserver.protocols.dgt;

import art.library.utils.common.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class PvvDgtPDU {
	public int stx;
	public int etx;
	public int crc1;
	public int crc2;
	public int function;
	public int address;
	public boolean ack = false;
	public int[] information = new int[0];

	/**
	 * Read position in information, shared by every read method and never reset, so a PDU's
	 * payload is read once from start to end.
	 */
	private int index = 0;

	public void checkOrder(PvvDgtPDU request) throws Exception {
	}

	public int readByte() throws Exception {
		return information[index++];
	}

	public int readShort() throws Exception {
		// Big-endian: Java evaluates the left operand first, so {0x01, 0x2C} gives 0x0100 + 0x2C =
		// 300.
		return (readByte() << 8) + readByte();
	}

	public int readInt() throws Exception {
		return (readByte() << 24) + (readByte() << 16) + (readByte() << 8) + readByte();
	}

	public long readLong() throws Exception {
		long res = (long) readByte() << 56;
		res += (long) readByte() << 48;
		res += (long) readByte() << 40;
		res += (long) readByte() << 32;
		res += (long) readByte() << 24;
		res += (long) readByte() << 16;
		res += (long) readByte() << 8;
		res += (long) readByte();
		return res;
	}

	public int[] readFully() throws Exception {
		// Returns the rest of the payload without moving index, so a following read sees the same
		// values again.
		int[] resultado = new int[information.length - index];
		System.arraycopy(information, index, resultado, 0, resultado.length);
		return resultado;
	}

	public int[] readIntArray(int count) throws Exception {
		int[] resultado = new int[count];
		System.arraycopy(information, index, resultado, 0, resultado.length);
		index += count;
		return resultado;
	}

	public int[] readIntArrayUntilValue(int limit) throws Exception {
		// The terminator is consumed but not returned, e.g. {1, 2, 0} with limit 0 gives {1, 2}
		// and leaves index after the 0.
		List<Integer> list = new ArrayList<>();

		int value = readByte();
		while (value != limit) {
			list.add(value);
			value = readByte();
		}

		int[] result = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			result[i] = list.get(i);
		}

		return result;
	}

	public boolean eof() {
		return index == information.length;
	}

	public byte[] createMessage() throws Exception {
		int[] result = new int[6 + information.length];

		int index = 0;
		result[index++] = stx;
		result[index++] = address;
		result[index++] = function;

		for (int i = 0; i < information.length; i++) {
			result[index++] = information[i];
		}

		// The CRC covers positions 1 to index - 1, that is the address through the last payload
		// value, but not STX.
		byte[] crc = checksum(result, 1, index - 1);

		// The high byte goes first, because checksum returns the low byte in crc[0].
		result[index++] = crc[1];
		result[index++] = crc[0];

		result[index++] = etx;

		// Stuffing runs after the CRC, so the CRC is computed on the unstuffed values.
		return ArrayUtils.toByteArray(addStuffing(result));
	}

	/**
	 * Maps 0 to 15 onto the ASCII hex digits '0' to '9' and 'A' to 'F', e.g. 11 gives 0x42 ('B');
	 * any other value yields '0'.
	 */
	public byte obtenerByte(int valor) {
		byte res = (byte) 0x30;
		try {
			switch (valor) {
			case 0:
				res = 0x30;
				break;
			case 1:
				res = 0x31;
				break;
			case 2:
				res = 0x32;
				break;
			case 3:
				res = 0x33;
				break;
			case 4:
				res = 0x34;
				break;
			case 5:
				res = 0x35;
				break;
			case 6:
				res = 0x36;
				break;
			case 7:
				res = 0x37;
				break;
			case 8:
				res = 0x38;
				break;
			case 9:
				res = 0x39;
				break;
			case 10:
				res = 0x41;
				break;
			case 11:
				res = 0x42;
				break;
			case 12:
				res = 0x43;
				break;
			case 13:
				res = 0x44;
				break;
			case 14:
				res = 0x45;
				break;
			case 15:
				res = 0x46;
				break;
			}
		} catch (Exception ex) {}
		return res;
	}

	public byte obtenerByteAscii(byte b) {
		byte res = (byte) 0x30;
		try {
			switch (b) {
			case 0:
				res = 0x30;
				break;
			case 1:
				res = 0x31;
				break;
			case 2:
				res = 0x32;
				break;
			case 3:
				res = 0x33;
				break;
			case 4:
				res = 0x34;
				break;
			case 5:
				res = 0x35;
				break;
			case 6:
				res = 0x36;
				break;
			case 7:
				res = 0x37;
				break;
			case 8:
				res = 0x38;
				break;
			case 9:
				res = 0x39;
				break;
			case 10:
				res = 0x41;
				break;
			case 11:
				res = 0x42;
				break;
			case 12:
				res = 0x43;
				break;
			case 13:
				res = 0x44;
				break;
			case 14:
				res = 0x45;
				break;
			case 15:
				res = 0x46;
				break;
			}
		} catch (Exception ex) {}
		return res;
	}

	/**
	 * - Función que nos calcula el CRC (CCITT, polinomio 0x1021) de la trama
	 * de datos en Integer, entre las posiciones inicio y fin incluidas.
	 */
	public byte[] checksum(int[] trama, int inicio, int fin) throws Exception {
		try {
			long crc = 0x0000;
			short child;
			short acum = (short) crc;
			// Bit-by-bit CRC with polynomial 0x1021 and initial value 0, taking each value's low 8
			// bits most significant bit first.
			for (int i = inicio; i <= fin; i++) {
				int valor = trama[i];
				short dato = (short) valor;
				acum = (short) crc;
				child = dato;
				child <<= 8;

				for (int j = 8; j > 0; j--) {
					if (((child ^ acum) & 0x8000) != 0)
						acum = (short) ((acum << 1) ^ 0x1021);
					else
						acum <<= 1;
					child <<= 1;
				}
				crc = acum;
			}

			// acum is a signed short, so a CRC of 0x8000 or more appears negative; adding 65536
			// restores the unsigned 0 to 65535 value before the byte split.
			long aux = acum;
			if (aux < 0) // Convertir el caracter CRC a int*/
				aux += 65536;
			crc = aux;

			// Guardamos el CRC en un byte[2]
			byte[] res = new byte[2];
			// res[0] is the low byte and res[1] the high byte, e.g. 0x1D0F gives {0x0F, 0x1D}.
			res[0] = (byte) crc;
			crc = crc / 256;
			res[1] = (byte) crc;

			return res;

		} catch (Exception ex) {
			throw ex;
		}		
	}

	/**
	 * - Función para añadir el stuffing a la trama recibiendo esta en int.
	 */
	public int[] addStuffing(int[] trama) throws Exception {
		try {
			int[] aux = new int[100096];
			int apuntador = 0;
			for (int i = 0; i < trama.length; i++) {
				// The first and last positions (STX and ETX) are copied unchanged; only inner
				// values are escaped.
				if (i >= 1 && i < (trama.length - 1)) {
					if ((trama[i] == PvvDgtConstants.PVV_STX) || (trama[i] == PvvDgtConstants.PVV_ETX)
							|| (trama[i] == (byte) 0x05) || (trama[i] == PvvDgtConstants.PVV_ACK)
							|| (trama[i] == (byte) 0x10)) {
						// 0x02, 0x03, 0x05, 0x06 and the escape value 0x10 itself become 0x10
						// followed by value + 128, e.g. 0x03 becomes 0x10, 0x83, so the delimiters
						// never appear inside a frame.
						aux[apuntador++] = (byte) 0x10;
						aux[apuntador++] = trama[i] + 128;
					} else {
						aux[apuntador++] = trama[i];
					}
				} else {
					aux[apuntador++] = trama[i];
				}
			}

			int[] resultado = new int[apuntador];
			System.arraycopy(aux, 0, resultado, 0, apuntador);

			return resultado;

		} catch (Exception ex) {
			throw ex;
		}

	}

	/**
	 * Reverses addStuffing over the whole array: each 0x10 is dropped and the next value is
	 * reduced by 128, e.g. 0x10, 0x83 becomes 0x03; the i++ skips that next value.
	 */
	public int[] removeStuffing(int[] trama) throws Exception {
		try {
			int[] aux = new int[100096];
			int apuntador = 0;

			for (int i = 0; i < trama.length; i++) {
				if (trama[i] == (byte) 0x10) {
					aux[apuntador++] = trama[i + 1] - 128;
					i++;
				} else {
					aux[apuntador++] = trama[i];
				}
			}

			int[] resultado = new int[apuntador];
			System.arraycopy(aux, 0, resultado, 0, apuntador);

			return resultado;

		} catch (Exception ex) {
			throw ex;
		}
	}
}
