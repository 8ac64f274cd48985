/*
 * Classifies an incoming byte stream one byte at a time, feeding each byte to append and watching
 * its return. kPP means a protocol control frame is complete: either one control byte, or a 0x16
 * packet closed by ETB plus two trailing bytes. kAC means a text message ended with the 16-byte
 * terminator. On either result remove takes the bytes and resets the buffer. Other returns mean
 * incomplete (the partial codes) or that the byte was ignored or the message discarded (0).
 */
package br.com.lordeno.destaxasdk;

import java.util.Arrays;

class VSPagueMessageReceive {
    /**
     * Matches VSPagueClientMessage.kTerminadorMensagem byte for byte.
     */
    private final byte[] kTerminadorMensagem = {0x0d, 0x0a, 0x09, 0x09, 0x0d, 0x0a, 0x09, 0x09, 0x09 ,0x0d, 0x0a, 0x09, 0x09, 0x0d, 0x0a, 0x09};
    private int          mIndiceTerminador   = 0;
    private byte[]       mBufferMensagem     = new byte[LordenoSDKConst.TAMANHO_BUFFER];
    private int          mTipoMensagem       = 0;
    private int          mTamanhoMensagem    = 0;
    private int          mTerminadorMensagem = 0;

    private static final int   kPartialPP = 1;
    protected static final int kPP        = 2;
    private static final int   kPartialAC = 3;
    protected static final int kAC        = 4;

    protected int append(byte aByteRecebido) {
        // The first byte of a message alone decides which of the three framing modes follows.
        if (mTamanhoMensagem == 0) {
            switch (aByteRecebido) {
                case 0x16:      // ACK com Proof-Point não confirmado (ACK-SYN)
                    mBufferMensagem[mTamanhoMensagem++] = aByteRecebido;
                    mTipoMensagem = kPartialPP;
                    mTerminadorMensagem = 0;
                    break;

                case 0x15:      // NAK
                case 0x06:      // ACK com Proof-Point confirmado
                case 0x18:      // CAN
                case 0x04:      // EOT
                    mBufferMensagem[mTamanhoMensagem++] = aByteRecebido;
                    mTipoMensagem = kPP;
                    break;

                default:
                    // Bytes 0x80 and above are negative as a Java byte and fail this test, so they
                    // are ignored while no message is open.
                    if ((aByteRecebido >= 0x20 && aByteRecebido <= 0x7f) || aByteRecebido == 0x09 || aByteRecebido == 0x0a || aByteRecebido == 0x0d) { // ASCII
                        mIndiceTerminador = 0;
                        // Recebendo mensagem do VSPague
                        mBufferMensagem[mTamanhoMensagem++] = aByteRecebido;
                        mTipoMensagem = kPartialAC;
                    }
                    else
                    mTipoMensagem = 0;      // Caractere inválido (ignorar)
            }
        }
        else {
            // On overflow every counter is reset and 0 is returned, so the partial message is
            // lost.
            if (mTamanhoMensagem >= mBufferMensagem.length) {
                // Mensagem excede o tamanho do buffer (descartar)
                mTamanhoMensagem = 0;
                mIndiceTerminador = 0;
                mTerminadorMensagem = 0;
                mTipoMensagem = 0;
                return mTipoMensagem;
            }

            // After 0x16, bytes are buffered until ETB (0x17). The counter set to 2 then admits
            // exactly two more bytes: in 0x16 … 0x17 X Y, X moves it 2→1 and Y moves it 1→0 and
            // yields kPP.
            if (mTipoMensagem == kPartialPP) {
                mBufferMensagem[mTamanhoMensagem++] = aByteRecebido;            // Adiciona no buffer para confirmar depois de ler o seguinte
                if (mTerminadorMensagem == 2)
                    mTerminadorMensagem--;
                else
                    if (mTerminadorMensagem == 1) {
                        mTerminadorMensagem--;
                        mTipoMensagem = kPP;
                    }
                    else
                    if (aByteRecebido == 0x17)              // ETB
                        mTerminadorMensagem = 2;            // Continua tratando o pacote
            }
            else {
                mBufferMensagem[mTamanhoMensagem++] = aByteRecebido;

                if (aByteRecebido == 0x09 || aByteRecebido == 0x0a || aByteRecebido == 0x0d) {
                    // Tracks how much of the terminator has matched; a mismatching CR restarts the
                    // match at 1 because CR is also the terminator's first byte.
                    if (aByteRecebido == kTerminadorMensagem[mIndiceTerminador]) {
                        if (++mIndiceTerminador == kTerminadorMensagem.length) {
                            mTipoMensagem = kAC;
                            // The terminator stays in the buffer but is cut off the length, so
                            // remove returns only the text.
                            mTamanhoMensagem -= kTerminadorMensagem.length;
                        }
                    }
                    else
                        mIndiceTerminador = (aByteRecebido == kTerminadorMensagem[0]) ? 1 : 0;
                }
                else
                    mIndiceTerminador = 0;
            }
        }
        return mTipoMensagem;
    }

    protected byte[] remove() {
        byte[] mAux = Arrays.copyOfRange(mBufferMensagem, 0, mTamanhoMensagem);
        // Only the length is reset; the next append sees zero and starts classifying again from
        // that byte.
        mTamanhoMensagem = 0;
        return mAux;
    }
}
