package br.com.lordeno.destaxasdk.resources.libs;

/**
 * CRC-16 with polynomial 1021H and initial value 0, fed MSB first. For the ASCII bytes "123456789"
 * it returns {0x31, 0xC3}.
 */
public class Crc16
{

    /**
     * @param ah_source byte array where CRC-16 will be calculated
     * @param an_start  starting index
     * @param an_end    end index
     * @return an array with calculated CRC-16. 1st byte: MSB, 2nd byte: LSB
     * @throws java.lang.IllegalArgumentException
     */
    public static final byte[] compute(byte[] ah_source, int an_start, int an_end) throws IllegalArgumentException
    {
        int lh_crc16_work = 0; // Seta o valor inicial do resultado
        int lh_byte;
        byte[] lh_crc16 = null;

        // The range is [an_start, an_end) with the end excluded. An empty range or a negative
        // start throws. A null array throws NullPointerException.
        if (an_end > ah_source.length || an_start >= an_end || an_start < 0)
            throw new IllegalArgumentException("Byte array with length (" + ah_source.length + ") zero or start (" + an_start + ") and/or end (" + an_end + ") index out of bounds");

        // realiza o calculo do CRC16 (CCITT-0 -- x^16 + x^12 + x^5 + 1) com o polinomio 1021H
        while (an_start < an_end) // Varre a área a ser calculado o CRC-16
        {
            // Sign extension of a negative byte only sets bits above 15, and those bits never
            // reach the 0x8000 test.
            lh_byte = (((int) ah_source[an_start++]) << 8);
            for (int ln_2 = 0; ln_2 < 8; ln_2++) // Para cada bit do byte de entrada
            {
                // Verifica MSB da entrada e do resultado
                if (((lh_crc16_work ^ lh_byte) & 0x8000) > 0)
                {
                    // diferentes.... desloca o resultado e encadeia com o polinomio
                    lh_crc16_work <<= 1;
                    lh_crc16_work ^= 0x1021; // Encadeamento
                }
                else // iguais...desloca o resulta para a esquerda
                {
                    lh_crc16_work <<= 1;
                }

                // The work value grows past 16 bits, but only the low 16 are tested and kept in
                // the result.
                lh_byte <<= 1;
            } // Para cada bit do byte de entrada
        } // Varre a área a ser calculado o CRC-16
        // Trata o resultado
        lh_crc16 = new byte[]{
                (byte) (lh_crc16_work >> 8), // MSB
                (byte) lh_crc16_work         // LSB
        };

        return lh_crc16;
    }

}
