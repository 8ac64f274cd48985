package br.com.lordeno.destaxasdk;

import java.util.Arrays;

/**
 * This class is used by the SDK to identify the end of frames
 * and control bytes received from the connection
 * percorrendo como uma Máquina de Estados Finitos (FSM)
 */
public final class FrameBuffer
{
    // caracteres de controle do protocolo
    private static final int EOT = 0x04;
    static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int SYN = 0x16;
    private static final int ETB = 0x17;
    private static final int CAN = 0x18;

    // estados da FSM
    private static final int FSM_IDLE = 0;
    private static final int FSM_FRAME = 1;
    static final int FSM_FRAME_OK = 2;

    /**
     * A buffer array to lookup frame and control bytes
     */
    public final byte[] buffer = new byte[LordenoSDKConst.TAMANHO_BUFFER];

    /**
     * The current FSM state being held
     */
    public int state = FSM_IDLE;

    /**
     * The current read frame
     */
    public int length = 0;

    /**
     * Number of characters pending the transition to another state
     */
    public int pending = 0;

    /**
     * Process input bytes and move to another state if necessary
     *
     * @param value to verify a transition for a new state
     * @return current state
     */
    public final int feed(byte value)
    {
        // A length of 0 means no frame is in progress: only a control byte or SYN starts one, and
        // other bytes are dropped. Once FSM_FRAME_OK is reached, input is ignored until takeBytes
        // resets the buffer.
        if (this.length == 0)
        {
            // buffer vazio, o próximo caracter define o estado
            switch(value)
            {
                // caracteres de controle unitarios
                case EOT:
                case ACK:
                case CAN:
                case NAK:
                {
                    // Eh um caracter unitario, processa e sai
                    this.buffer[this.length++] = (byte)value;
                    // A lone control byte forms a complete one-byte frame.
                    this.state = FSM_FRAME_OK;
                }
                break;

                // comeco de pacote
                case SYN:
                {
                    this.buffer[this.length++] = (byte) value;
                    this.state = FSM_FRAME;
                    this.pending = 0;
                }
                break;

                default:
                {
                    // ignora caracteres nao identificados
                }
            }
        }
        else if (this.state == FSM_FRAME)
        {
            // Checked before the write, so an overlong frame is dropped whole instead of
            // overrunning the buffer. The byte that hit the limit is lost too.
            if (this.length >= this.buffer.length)
            {
                // frame excede o tamanho do buffer, descarta e aguarda novo inicio
                this.state = FSM_IDLE;
                this.length = 0;
                this.pending = 0;

                return this.state;
            }

            this.buffer[this.length++] = (byte) value;

            // Two bytes follow ETB: SYN … ETB x y completes on y. An ETB among those two bytes is
            // stored as data.
            if (this.pending == 2)
            {
                this.pending -= 1;
            }
            else if (this.pending == 1)
            {
                // ultimo byte apos o ETB, frame completo
                this.pending -= 1;
                this.state = FSM_FRAME_OK;
            }
            else if (value == ETB)
            {
                // apos o ETB ainda sao lidos dois bytes
                this.pending = 2;
            }
        }

        return this.state;
    }

    /**
     * A method to retrieve a frame from the buffer
     *
     * @return an byte array with the buffer content
     */
    public final byte[] takeBytes()
    {
        // Copies only the filled part. pending is already 0 when a frame completes.
        byte[] result = Arrays.copyOfRange(this.buffer, 0, this.length);
        this.state = FSM_IDLE;
        this.length = 0;

        return result;
    }
}
