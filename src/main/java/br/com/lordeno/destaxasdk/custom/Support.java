/*
 * Builds barcode bitmaps, frames pinpad messages and restores Portuguese accents in text. A
 * barcode request goes from the style overload, which resolves the format by name, to the sized
 * overload. That overload encodes with ZXing, turns the BitMatrix into an ARGB bitmap through
 * bitMatrixToBitmap and createBitmap, and rotates it. replaceAccentedWords looks words up in
 * mDictionary, which is filled when the class loads.
 */
package br.com.lordeno.destaxasdk.custom;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import br.com.lordeno.destaxasdk.resources.libs.Crc16;
import br.com.lordeno.destaxasdk.resources.utils.printer.BarCodeStyle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Support {

    // region BARCODE
    public static Bitmap getBarcode(String code, BarCodeStyle barCodeStyle){
        // This valueOf is not inside any try, so an unknown type name throws
        // IllegalArgumentException to the caller instead of returning null.
        BarcodeFormat type = BarcodeFormat.valueOf(barCodeStyle.getBarCodeType());
        return getBarcode(code, barCodeStyle.getWidth(), barCodeStyle.getHeight(), type, barCodeStyle.getRotation());
    }

    public static Bitmap getBarcode(String code, Integer width, Integer height, BarcodeFormat type, Integer rotation) {
        Bitmap bitmap = null;
        try {
            Hashtable<EncodeHintType, String> hashtable = new Hashtable<EncodeHintType, String>();
            hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Only CODE_128, ITF and QR_CODE are rendered; any other format leaves bitmap null.
            switch (type.name()) {
                case "CODE_128":
                case "ITF":
                case "QR_CODE": {
                    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                    BitMatrix bitMatrix = multiFormatWriter.encode(code, type, width, height, hashtable);
                    Bitmap bmp = bitMatrixToBitmap(bitMatrix);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    // Crops width by height from the origin and rotates it by the given degrees
                    // with filtering. If that region does not fit the encoded bitmap, or rotation
                    // is null, an exception is thrown and the catch returns null.
                    bitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
                    bmp.recycle();
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    private static Bitmap bitMatrixToBitmap(BitMatrix matrix) {

        int WHITE = 0xFFFFFFFF;
        int BLACK = 0xFF000000;

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Pixels are stored row by row: (x, y) lands at y * width + x, so with width 3 the point
        // (1, 2) is index 7. Set modules become opaque black and the others opaque white.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
            }
        }

        return createBitmap(width, height, pixels);
    }

    private static Bitmap createBitmap(int width, int height, int[] pixels) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }
    // endregion BARCODE

    //region PINPAD

    public static byte[] buildPinpadMessage(String ao_response){

        // getBytes uses the platform default charset, and the buffer is sized from the encoded
        // byte count, not the character count.
        byte[] payload = ao_response.getBytes();
        ByteBuffer bb = ByteBuffer.allocate(
                1 + //Byte inicial
                        payload.length + //Quantidade de bytes da mensagem
                        1 + //Byte final
                        2); //Tamanho do CRC16

        // The frame is 0x16, the payload, 0x17, then two CRC bytes. For "AB" the buffer is 6
        // bytes, and the CRC call gets start 1 and position 4, just past the end marker.
        bb.put(new byte[]{0x16});
        bb.put(payload);
        bb.put(new byte[]{0x17});
        bb.put(Crc16.compute(bb.array(), 1, bb.position())); //posição 1 para calcular CRC16 a partir da mensagem
        return bb.array();
    }

    //endregion

    //region ACCENTED_WORDS
    // Palavras sem acento e suas formas acentuadas
    final static HashMap<String, String> mDictionary = new HashMap<String, String>() {
        {
            // Lookups are case-sensitive, so each capitalisation has its own key; a case form not
            // listed stays unaccented.
            put("inicializacao",     "inicialização");
            put("Inicializacao",     "Inicialização");
            put("configuracao",      "configuração");
            put("ocorrencias",       "ocorrências");
            put("disponiveis",       "disponíveis");
            put("comunicacao",       "comunicação");
            put("Autorizacao",       "Autorização");
            put("aproximacao",       "aproximação");
            put("comunicacao",       "comunicação");
            put("transacoes",        "transações");
            put("parametros",        "parâmetros");
            put("Parametros",        "Parâmetros");
            put("PARAMETROS",        "PARÂMETROS");
            put("Necessario",        "Necessário");
            put("disponivel",        "disponível");
            put("Transacao",         "Transação");
            put("transacao",         "transação");
            put("TRANSACAO",         "TRANSAÇÃO");
            put("Seguranca",         "Segurança");
            put("magnetico",         "magnético");
            put("invalidos",         "inválidos");
            put("Digitacao",         "Digitação");
            put("condicoes",         "condições");
            put("aplicacao",         "aplicação");
            put("ATIVACAO",          "ATIVAÇÃO");
            put("situacao",          "situação");
            put("possivel",          "possível");
            put("Operacao",          "Operação");
            put("invalido",          "inválido");
            put("INVALIDO",          "INVÁLIDO");
            put("invalida",          "inválida");
            put("INVALIDA",          "INVÁLIDA");
            put("insercao",          "inserção");
            put("GENERICO",          "GENÉRICO");
            put("generico",          "genérico");
            put("conexoes",          "conexões");
            put("Usuario",           "Usuário");
            put("ultimos",           "últimos");
            put("servico",           "serviço");
            put("Proxima",           "Próxima");
            put("MUDANCA",           "MUDANÇA");
            put("mudanca",           "mudança");
            put("digitos",           "dígitos");
            put("Credito",           "Crédito");
            put("CREDITO",           "CRÉDITO");
            put("conexao",           "conexão");
            put("cartoes",           "cartões");
            put("valido",            "válido");
            put("Ultima",            "Última");
            put("numero",            "número");
            put("DEBITO",            "DÉBITO");
            put("Debito",            "Débito");
            put("codigo",            "código");
            put("Codigo",            "Código");
            put("cartao",            "cartão");
            put("CARTAO",            "CARTÃO");
            put("Cartao",            "Cartão");
            put("Nao",               "Não");
            put("nao",               "não");
            put("NAO",               "NÃO");
            put("ja",                "já");
            put("ha",                "há");
        }
    };

    /**
     * Collects every \w+ token and replaces each dictionary hit as a whole word across the whole
     * string. Without flags, \w matches only ASCII letters, digits and underscore, so a token adds
     * no regex metacharacters to the pattern.
     */
    public static String replaceAccentedWords(String aTexto) {

        // Para evitar problemas com palavras por dentro de outras palavras as palavras serão ordenadas pelo tamanho...
        List<String> words = new ArrayList<String>();   // declare the List instance

        // Match a word in the line
        Pattern pattern = Pattern.compile("\\w+");
        Matcher matcher = pattern.matcher(aTexto);

        // prefixa o tamanho da palavra para ordenar por tamanho...
        while (matcher.find()) {
            String word = matcher.group();

            int wordLength = word.length();
            // The cap keeps the prefix at three digits, which the length ordering depends on.
            if (wordLength > 999) {
                wordLength = 999;
            }
            // Zero padding makes string order follow length: "003nao" sorts before "006cartao",
            // and equal lengths then sort alphabetically.
            words.add(String.format("%03d%s", wordLength, word));
        }

        // Ordena as palavras pelo tamanho...
        Collections.sort(words);

        String accentedString = aTexto;
        String word;
        String replaceWord;
        // Walking backwards visits the longest words first. A word seen twice is listed twice, and
        // the second replaceAll finds nothing left to change.
        for (int i = words.size(); i > 0; i--) {
            word = words.get(i - 1).substring(3);
            replaceWord = mDictionary.get(word);

            if (replaceWord != null) {
                // substitui somente a palavra inteira
                accentedString = accentedString.replaceAll("\\b" + word + "\\b", replaceWord);
            }
        }

        return accentedString;
    }
    //endregion

}
