/*
 * Plain JUnit tests, without Robolectric, of two pieces. VSPagueClientMessage parses and writes
 * the key="value" message text. VSPagueMessageReceive is fed the server stream one byte at a time,
 * and append's return value tells when a whole message (kAC) or pinpad frame (kPP) can be taken
 * with remove(). The last test checks that FrameDetector, fed the same bytes, cuts the message at
 * the same place.
 */
package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The application messages the client reads and writes, and how the server stream is split into
 * messages and pinpad frames.
 */
public class VSPagueProtocolTest
{
    /**
     * Ends each message. toVSPagueString(true) appends it, and the receiver cuts the message text
     * before it.
     */
    private static final String TERMINATOR = "\r\n\t\t\r\n\t\t\t\r\n\t\t\r\n\t";

    @Test
    public void parsesValuesDoubledQuotesAndLists()
    {
        VSPagueClientMessage message = new VSPagueClientMessage();
        // Lines are CRLF-separated. A doubled quote inside a value stands for one quote, and
        // quoted items joined by ";" form a list.
        message.setMessage("servico=\"executar\"\r\nmensagem=\"DIGA \"\"OI\"\"\"\r\n"
                + "automacao_coleta_opcao=\"Confirmar\";\"Desfazer\"\r\nRetorno=\"0\"");

        assertEquals("executar", message.getValue("servico"));
        assertEquals("DIGA \"OI\"", message.getValue("mensagem"));
        // A list value is returned as its items joined with newlines.
        assertEquals("Confirmar\nDesfazer", message.getValue("automacao_coleta_opcao"));
        // Keys are case-insensitive.
        assertEquals("0", message.getValue("retorno"));
    }

    @Test
    public void writesQuotedValuesListsAndTheTerminatorAndSkipsEmptyOnes()
    {
        VSPagueClientMessage message = new VSPagueClientMessage();
        message.setValue("mensagem", "DIGA \"OI\"");
        message.setValue("transacao_data", "2025-01-01\t2025-01-31");
        message.setValue("transacao_parcela", "");
        message.setValue("transacao_cartao_codigo_seguranca", null);

        // Pairs are written with no separator between them. The quote is doubled again, the tab in
        // the date value becomes a ";" list, and the empty and null values are left out.
        assertEquals("mensagem=\"DIGA \"\"OI\"\"\"transacao_data=\"2025-01-01\";\"2025-01-31\"" + TERMINATOR,
                message.toVSPagueString(true));

        VSPagueClientMessage read = new VSPagueClientMessage();
        // Without the terminator (false), the written text parses back through setMessage.
        read.setMessage(message.toVSPagueString(false));
        assertEquals("DIGA \"OI\"", read.getValue("mensagem"));
        assertFalse(read.hasKey("transacao_parcela"));
    }

    @Test
    public void splitsTheServerStreamIntoMessagesAndPinpadFrames() throws Exception
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write("noise".getBytes(StandardCharsets.US_ASCII));
        stream.write(TERMINATOR.getBytes(StandardCharsets.US_ASCII));
        // A lone byte between messages, which must come out as a one-byte pinpad item (PP 1).
        stream.write(new byte[]{0x06});
        // This seven-byte frame must come back as one item, whole and unchanged, even though it
        // repeats a byte.
        byte[] frame = {0x16, 'O', 'P', 'N', 0x17, 0x17, 0x42};
        stream.write(frame);
        stream.write("retorno=\"1\"".getBytes(StandardCharsets.US_ASCII));
        stream.write(TERMINATOR.getBytes(StandardCharsets.US_ASCII));

        VSPagueMessageReceive receive = new VSPagueMessageReceive();
        List<String> items = new ArrayList<>();
        for (byte b : stream.toByteArray())
        {
            int state = receive.append(b);
            // Each item is taken with remove() as soon as append reports it complete.
            if (state == VSPagueMessageReceive.kAC) items.add("AC " + new String(receive.remove(), StandardCharsets.US_ASCII));
            if (state == VSPagueMessageReceive.kPP)
            {
                byte[] got = receive.remove();
                items.add("PP " + got.length);
                if (got.length > 1) assertArrayEquals(frame, got);
            }
        }

        // Text before the first terminator is still a message of its own. Terminators never appear
        // in the items, and the order of the stream is kept.
        assertEquals("[AC noise, PP 1, PP 7, AC retorno=\"1\"]", items.toString());
    }

    @Test
    public void aMessageEndingInALineBreakIsSplitAtTheTerminator()
    {
        // The message's own trailing CRLF runs straight into the terminator's leading CRLF. The
        // cut must keep the message's CRLF and start the terminator at the second one.
        byte[] stream = ("retorno=\"1\"\r\n" + TERMINATOR).getBytes(StandardCharsets.US_ASCII);
        VSPagueMessageReceive receive = new VSPagueMessageReceive();
        FrameDetector detector = new FrameDetector();
        int state = 0;
        int frame = 0;
        for (byte b : stream)
        {
            state = receive.append(b);
            frame = detector.consume(b);
        }

        assertEquals(VSPagueMessageReceive.kAC, state);
        assertEquals("retorno=\"1\"\r\n", new String(receive.remove(), StandardCharsets.US_ASCII));
        // consume's value at the last byte is pinned at 4, and drain then gives exactly the text
        // remove() gave.
        assertEquals(4, frame);
        assertEquals("retorno=\"1\"\r\n", new String(detector.drain(), StandardCharsets.US_ASCII));
    }
}
