package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import br.com.lordeno.destaxasdk.custom.Support;
import br.com.lordeno.destaxasdk.resources.libs.Crc16;

/**
 * The pinpad frames as the SDK builds and splits them: 16 payload 17 CRC16 (poly 1021, init 0,
 * over payload + 17, MSB first), or a lone 04/06/15/18.
 */
public class AbecsFramingTest
{
    private static byte[] bytes(int... values)
    {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void crc16OverARangeMsbFirst()
    {
        byte[] check = "x123456789y".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(bytes(0x31, 0xC3), Crc16.compute(check, 1, 10));
        // Bytes over 7F (negative in Java) count as unsigned.
        assertArrayEquals(bytes(0x1E, 0xF0), Crc16.compute(bytes(0xFF), 0, 1));
        int[][] badRanges = {{3, 3}, {0, 12}, {-1, 2}};
        for (int[] range : badRanges)
        {
            try
            {
                Crc16.compute(check, range[0], range[1]);
                fail(range[0] + ".." + range[1]);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }

    @Test
    public void buildPinpadMessageFramesThePayload()
    {
        assertArrayEquals(bytes(0x16, 'O', 'P', 'N', 0x17, 0xA8, 0xA9), Support.buildPinpadMessage("OPN"));
        byte[] close = Support.buildPinpadMessage(String.format("CLO032%-32.32s", "APROVADO"));
        assertEquals(1 + 38 + 1 + 2, close.length);
        assertArrayEquals(bytes(0xBE, 0xBA), new byte[] {close[40], close[41]});
    }

    @Test
    public void frameBufferSplitsFramesAndLoneControlBytes()
    {
        // Noise before a frame is dropped; an ETB among the two CRC bytes is data.
        byte[] stream = bytes('x', 0x06, 0x16, 'G', 'C', 'R', 0x17, 0x17, 0x41, 0x15, 0x04, 0x18);
        FrameBuffer frames = new FrameBuffer();
        List<String> found = new ArrayList<>();
        for (byte b : stream)
        {
            if (frames.feed(b) == 2)
                found.add(new String(frames.takeBytes(), StandardCharsets.ISO_8859_1));
        }
        assertEquals(List.of("\u0006", "\u0016GCR\u0017\u0017A", "\u0015", "\u0004", "\u0018"), found);

        // A frame longer than the buffer is dropped whole; the next one still comes through.
        frames.feed((byte) 0x16);
        for (int i = 1; i <= LordenoSDKConst.TAMANHO_BUFFER; i++)
            frames.feed((byte) 'A');
        for (byte b : Support.buildPinpadMessage("OPN"))
        {
            if (frames.feed(b) == 2)
                assertArrayEquals(Support.buildPinpadMessage("OPN"), frames.takeBytes());
        }
        assertEquals(0, frames.length);
    }
}
