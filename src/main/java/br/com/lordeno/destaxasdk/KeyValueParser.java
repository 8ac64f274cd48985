/*
 * Parses text of the form key="value";key="value" into an insertion-ordered map with lower-cased
 * keys, and writes it back in the same form. parse adds to whatever the map already holds rather
 * than clearing it, and put skips blank values. take reads a value and can remove it. serialize
 * turns tab-separated parts of a value into separate quoted segments and can append a frame
 * terminator.
 */
package br.com.lordeno.destaxasdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parser de mensagens chave=valor.
 *
 * É gerado/interpretado no formato "chave=\"valor\";chave=\"valor\"".
 */
public final class KeyValueParser {
	public final LinkedHashMap<String, String> entries = new LinkedHashMap<>();
	public String source;
	/**
	 * store ignores characters past this capacity, so a key longer than 64 characters is truncated
	 * without error.
	 */
	public final char[] keyBuffer   = new char[64];
	public final char[] valueBuffer = new char[LordenoSDKConst.TAMANHO_BUFFER];

	/**
	 * Each outer pass reads one key up to '=', ignoring spaces, tabs, CR and LF, then reads its
	 * quoted value; a key with no characters is dropped.
	 */
	public final void parse(String aRespostaStr) {
		char atChar;
		int  valueControl;
		int  keyControl;
		int  bufferPos;

		source = aRespostaStr;
		final int sourceLength = aRespostaStr.length();
		bufferPos = 0;

		while (bufferPos < sourceLength) {
			// Obtenção do nome da chave!
			keyControl = 0;
			while (bufferPos < sourceLength) {
				atChar = source.charAt(bufferPos++);
				if (atChar == '=')
					break;
				switch (atChar) {
				case '\t':
				case '\r':
				case '\n':
				case ' ':
					break;
				default:
					keyControl = store(keyBuffer, keyControl, atChar);
					break;
				}
			}

			// Anything between '=' and the opening quote is discarded.
			while (bufferPos < sourceLength) {
				atChar = source.charAt(bufferPos++);
				if (atChar == '"')
					break;
			}

			// Obtenção do valor da chave!
			valueControl = 0;
			boolean isQuoteOpen = true;
			while (bufferPos < sourceLength) {
				atChar = source.charAt(bufferPos);
				if (atChar == '"') {
					// A doubled quote is an escaped quote, so a="x""y" yields x"y.
					if (bufferPos + 1 < sourceLength  &&  source.charAt(bufferPos + 1) == '"') {
						// 2 aspas vale por uma
						valueControl = store(valueBuffer, valueControl, '"');
						bufferPos += 2;
						continue;
					}
				}
				if (atChar == '"') {
					// Aspas requer tratamento, pode ser apenas aspas simples, ou o final do valor...
					if (bufferPos + 1 < sourceLength  &&  source.charAt(bufferPos + 1) == ';') {
						// Nova linha
						valueControl = store(valueBuffer, valueControl, '\n');
						bufferPos += 2;

						isQuoteOpen = false;
						while (bufferPos < sourceLength) {
							if (source.charAt(bufferPos) == '"') {
								bufferPos++;
								isQuoteOpen = true;
								break;
							} else {
								if (source.charAt(bufferPos) != ' ')
									break;
							}
							bufferPos++;
						}
						// Sem nova abertura de aspas nem ';', o valor terminou
						if (bufferPos >= sourceLength  ||  !isQuoteOpen  &&  source.charAt(bufferPos) != ';')
							break;
					} else {
						bufferPos++;
						break;
					}
				}
				else if (atChar == ';') {
					// Inside quotes a ';' is literal; outside, it adds another line break and
					// skips ahead to the next quote or ';'.
					if (isQuoteOpen) {
						valueControl = store(valueBuffer, valueControl, atChar);
						bufferPos += 1;
					}
					else {
						valueControl = store(valueBuffer, valueControl, '\n');
						bufferPos += 1;

						for (; bufferPos < sourceLength; bufferPos++) {
							if (source.charAt(bufferPos) == '"') {
								bufferPos += 1;
								isQuoteOpen = true;
								break;
							} else {
								if (source.charAt(bufferPos) == ';') {
									break;
								}
							}
						}
					}
				}
				else {
					valueControl = store(valueBuffer, valueControl, atChar);
					bufferPos += 1;
				}
			}

			if (keyControl > 0  &&  valueControl >= 0) {
				String key   = String.copyValueOf(keyBuffer, 0, keyControl);
				String value = String.copyValueOf(valueBuffer, 0, valueControl);

				put(key, value);
			}
		}
	}

	/**
	 * Returns pos unchanged when the buffer is full, which drops the character.
	 */
	private static int store(char[] buffer, int pos, char c) {
		if (pos < buffer.length)
			buffer[pos++] = c;
		return pos;
	}

	public final void put(String aChave, String aValor) {
		// Values that are empty or only whitespace are never stored; keys are lower-cased so
		// lookups ignore case.
		if (!aValor.trim().equals(""))
			entries.put(aChave.toLowerCase(), aValor);
	}

	/**
	 * Returns null when the key is absent; the entry is removed only when aRemover is true.
	 */
	public final String take(String aChave, boolean aRemover) {
		String retorno = entries.get(aChave.toLowerCase());
		if (entries.containsKey(aChave.toLowerCase())  &&  aRemover)
			entries.remove(aChave.toLowerCase());
		return retorno;
	}

	public final String serialize(boolean aEstendido) {
		StringBuilder resposta = new StringBuilder();

		for (Map.Entry<String, String> entry : entries.entrySet()) {
			StringBuilder item = new StringBuilder(entry.getKey().toLowerCase() + '=');

			String      delimiter = "";
			String      valor     = "";
			// Each tab splits the value into quoted segments joined by ';', so a value a<TAB>b
			// becomes k="a";"b".
			String[] strLines = entry.getValue().split("\t");
			for (int posLine = 0; posLine < strLines.length; posLine++) {
				valor += delimiter + '"' + strLines[posLine].replace("\"", "\"\"") + '"';
				delimiter = ";";
			}
			item.append(valor);
			resposta.append(item);
		}

		// Appends the same byte sequence that FrameDetector.endMarker matches, so a FrameDetector
		// can find the end of the frame.
		if (aEstendido)
			resposta.append("\r\n\t\t\r\n\t\t\t\r\n\t\t\r\n\t");

		return resposta.toString();
	}
}
