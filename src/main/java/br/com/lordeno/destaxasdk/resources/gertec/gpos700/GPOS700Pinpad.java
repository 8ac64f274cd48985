/*
 * Emulates a serial pinpad on top of the PPComp library. send takes a framed host command, checks
 * its CRC16, finds the handler in ppCommands by control byte or three-letter name, and queues an
 * ACK followed by the handler's framed reply; the host then drains the queue through available and
 * receive. Handlers call PPComp and wrap the result with buildResponse. The handlers that wait for
 * the user or the card run on their own thread, raise processingBlockingCommand and queue their
 * reply when done, and a new command or CAN aborts such a worker first. PPComp is given this
 * object as its display callback target, and the text, clear and menu methods turn its display
 * requests into 16-character lines, passed through a queue thread to the listener, or into a
 * blocking AlertDialog.
 */
package br.com.lordeno.destaxasdk.resources.gertec.gpos700;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import br.com.lordeno.destaxasdk.LordenoSDKPinpadVirtualListener;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.libs.Crc16;
import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;
import br.com.lordeno.destaxasdk.resources.utils.Utils;
import br.com.gertec.ppcomp.IPPCompDSPCallbacks;
import br.com.gertec.ppcomp.PPComp;
import br.com.gertec.ppcomp.PPCompException;
import br.com.gertec.ppcomp.exceptions.PPCompNotifyException;
import br.com.gertec.ppcomp.exceptions.PPCompProcessingException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

/**
 * GPOS700 Resource (Virtual)
 */
public class GPOS700Pinpad extends PinPad implements IPPCompDSPCallbacks {

    /**
     * Keypad buttons and the Activity from setKeyboard are handed to PP_SetKbd by GPN and GOC
     * before their workers start; the Activity also hosts the menu dialog in MenuShow.
     */
    private Button btn1;
    private Button btn2;
    private Button btn3;
    private Button btn4;
    private Button btn5;
    private Button btn6;
    private Button btn7;
    private Button btn8;
    private Button btn9;
    private Button btn0;
    private Button btnCancel;
    private Button btnConfirm;
    private Button btnClear;

    /**
     * The PPComp instance every handler calls into. setUp creates it and close sets it to null,
     * which also makes available report 0 and isResourceAvailable report false.
     */
    private PPComp mPPComp;

    /**
     * Receives display lines from the queue thread, key-click and NFC notices, and the request to
     * show the keyboard.
     */
    private LordenoSDKPinpadVirtualListener mPinpadListener;

    /**
     * processingBlockingCommand is true while a background command worker runs.
     * terminatingBlockingCommand is true while terminateBlockingCommand waits for that worker, and
     * makes addResponseToQueue drop replies. Both are set and read on several threads.
     */
    private volatile boolean processingBlockingCommand;
    private volatile boolean terminatingBlockingCommand;

    /**
     * Protocol control bytes: single-byte kCAN, kACK and kNAK frames are commands in their own
     * right, kSYN and kETB open and close each framed reply, and kEOT is the answer to CAN.
     */
    public final int kEOT = 0x04;
    public final int kACK = 0x06;
    public final int kDC3 = 0x13;
    public final int kNAK = 0x15;
    public final int kSYN = 0x16;
    public final int kETB = 0x17;
    public final int kCAN = 0x18;

    /**
     * Counts NAKs received in a row. NAK increments it, and addResponseToQueue resets it when a
     * fresh reply starts an empty queue.
     */
    private int mContadorNak;

    // Atraso aplicado as mensagens exibidas quando o pinpad solicita a senha.
    private final int mDelaySoliciteSenha = 500;
    /**
     * Wall-clock time in milliseconds before which BeepTecla stays silent. DSP_F_TXTNMASK pushes
     * it forward by its display delay, so key beeps pause while a timed message is held.
     */
    private long mBeepTempoEspera = 0;

    /**
     * Gates key-click beeps. It is false after setUp and close and becomes true once
     * PP_StartGetPIN or PP_StartGoOnChip returns; it then stays true after those commands finish,
     * until close.
     */
    private boolean mBeepTeclaEnabled;

    /**
     * Serialises display updates on its own thread, so a message with a delay stays visible for
     * that long before the next queued one is passed to the listener. Callers on any thread only
     * enqueue.
     */
    class PinpadDisplayQueueManager implements Runnable {

        /**
         * One display update: the lines to show and the milliseconds to wait after showing them.
         * An empty list stands for a cleared screen.
         */
        class PinpadDisplayMessage {
            List<String> lines;
            int delay;

            PinpadDisplayMessage(List<String> aLines, int aDelay) {
                lines = aLines;
                delay = aDelay;
            }
        }

        LinkedBlockingQueue<PinpadDisplayMessage> mMessageQueue = new LinkedBlockingQueue<>();

        /**
         * The queue has no capacity bound, so put does not wait in practice. An interrupt during
         * put is only printed, and the message is lost.
         */
        public void add(List<String> aLines, int aDelay) {
            try {
                mMessageQueue.put(new PinpadDisplayMessage(aLines, aDelay));
                SDKLogs.trace( String.format("Message added to the queue %s, %d", aLines, aDelay));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Loops until interrupted. poll never blocks, so an empty queue is checked again every 10
         * ms, and a message's delay is slept after its lines go to the listener. Example: a 3000
         * ms message followed by a 0 ms one shows the first, waits 3 s, then shows the second. The
         * interrupt from close surfaces at the next sleep and ends the thread, and messages still
         * queued are never shown.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    int delay;
                    PinpadDisplayMessage mPinpadDisplayMessage = mMessageQueue.poll();
                    if (mPinpadDisplayMessage != null) {
                        SDKLogs.trace( String.format("Display message arrived %s, %d", mPinpadDisplayMessage.lines, mPinpadDisplayMessage.delay));
                        mPinpadListener.onDisplayPinpadMessage(mPinpadDisplayMessage.lines);
                        delay = mPinpadDisplayMessage.delay;
                    } else {
                        delay = 10;
                    }
                    if (delay > 0)
                        Thread.sleep( delay );
                }
            } catch (InterruptedException e) {
                SDKLogs.trace( String.format("PinpadDisplayQueueManager interrupted"));
            }
        }
    }

    /**
     * setUp creates the manager and its thread again, and close interrupts the thread. close also
     * sets the manager to null, which isResourceAvailable checks.
     */
    private PinpadDisplayQueueManager mPinpadDisplayQueueManager;
    private Thread mPinpadDisplayQueueManagerThread;

    /**
     * Handler signature for one protocol command. It takes the frame without SYN, ETB and CRC, or
     * the raw byte for a control byte, and returns the framed reply. It returns null or an empty
     * array when send should queue nothing.
     */
    public interface ppCommandRunner {
        byte[] runCommand(byte[] ai_arguments);
    }

    /**
     * Pairs the exact byte pattern that send compares against, either one control byte or a
     * three-letter ASCII name, with the handler to run for it.
     */
    public class ppCommand {
        private byte[] mComando;
        ppCommandRunner mProcessador;
        public ppCommand(byte[] aComando, ppCommandRunner aProcessador) {
            mComando = aComando;
            mProcessador = aProcessador;
        }
    }

    /**
     * send scans this table in order with Arrays.equals, and the first matching entry wins. A name
     * missing from the table is answered with NAK, so a new command needs both an entry here and a
     * handler.
     */
    ppCommand[] ppCommands = new ppCommand[]{
            new ppCommand(new byte[] { kCAN }, new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return CAN(ai_arguments);
                }
            }),
            new ppCommand(new byte[] { kACK }, new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return ACK(ai_arguments);
                }
            }),
            new ppCommand(new byte[] { kNAK }, new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return NAK(ai_arguments);
                }
            }),
            new ppCommand( "OPN".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return OPN(ai_arguments);
                }
            }),
            new ppCommand( "GIN".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return GIN(ai_arguments);
                }
            }),
            new ppCommand( "CLO".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return CLO(ai_arguments);
                }
            }),
            new ppCommand( "DSP".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return DSP(ai_arguments);
                }
            }),
            new ppCommand( "DEX".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return DEX(ai_arguments);
                }
            }),
            new ppCommand( "ENB".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return ENB(ai_arguments);
                }
            }),
            new ppCommand( "GDU".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return GDU(ai_arguments);
                }
            }),
            new ppCommand( "GPN".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return GPN(ai_arguments);
                }
            }),
            new ppCommand( "RMC".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return RMC(ai_arguments);
                }
            }),
            new ppCommand( "GTS".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return GTS(ai_arguments);
                }
            }),
            new ppCommand( "TLI".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return TLI(ai_arguments);
                }
            }),
            new ppCommand( "TLR".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return TLR(ai_arguments);
                }
            }),
            new ppCommand( "TLE".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return TLE(ai_arguments);
                }
            }),
            new ppCommand( "CKE".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return CKE(ai_arguments);
                }
            }),
            new ppCommand( "GCR".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return GCR(ai_arguments);
                }
            }),
            new ppCommand( "GOC".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return GOC(ai_arguments);
                }
            }),
            new ppCommand( "FNC".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return FNC(ai_arguments);
                }
            }),
            new ppCommand( "GEN".getBytes(), new ppCommandRunner() {
                @Override
                public byte[] runCommand(byte[] ai_arguments) {
                    return GEN(ai_arguments);
                }
            })
    };

    /**
     * Fires the listener's key click only while beeps are enabled and the suppression window set
     * by DSP_F_TXTNMASK has passed. Otherwise it does nothing.
     */
    private void BeepTecla() {
        if (mBeepTeclaEnabled) {
            if (System.currentTimeMillis() > mBeepTempoEspera) {
                SDKLogs.trace("Beep Tecla");
                mPinpadListener.onPinpadKeyClick();
            }
        }
    }

    /**
     * Clears the shown text by queueing an empty line list with no delay, after a gated key click.
     */
    public void Clear()
    {
        SDKLogs.trace("Clear");
        BeepTecla();
        // Clear -> 0 Linhas
        mPinpadDisplayQueueManager.add(new ArrayList<String>(), 0);
    }

    /**
     * Forces exactly 16 characters. Longer text is cut; shorter text is padded by appending 16
     * spaces and cutting back. Example: "ABC" becomes ABC followed by 13 spaces.
     */
    private String makeLength16(String sTxt1) {
        String strResult;
        if (sTxt1.length() >= 16)
            strResult = sTxt1.substring(0,16);
        else
            strResult = sTxt1.concat("                ").substring(0, 16);
        return strResult;
    }

    // Separa e adiciona espacos entre linhas para que cada linha tenha 16 caracteres
    private List<String> splitLines16(String sTxt1) {
        // Cuts the text into 16-character chunks, pads the last one, then adds blank lines until
        // there are four; there is no upper limit. Example: 20 characters give the first 16, the
        // last 4 plus 12 spaces, and two blank lines. An empty string gives four blank lines, and
        // 70 characters give five lines.
        List<String> lines = new ArrayList<>();
        String strAux;

        strAux = sTxt1;
        while (strAux.length() > 0) {
            String strLine = strAux.substring(0, Math.min(16, strAux.length()));
            lines.add(makeLength16(strLine));
            strAux = strAux.substring(strLine.length());
        }
        while (lines.size() < 4)
            lines.add(makeLength16(""));
        return lines;
    }

    /**
     * Each carriage-return-separated segment becomes exactly one line, because it is padded or cut
     * to 16 before splitLines16 re-chunks the joined text. Example: APROVADO, CR, OBRIGADO gives
     * two padded lines and two blank ones. A segment over 16 characters loses its tail, and
     * String.split drops trailing empty segments, so A followed by two CRs yields one text line.
     */
    private List<String> splitLinesCR(String sTxt1) {
        String[] split = sTxt1.split("\r");
        StringBuilder strAux = new StringBuilder();
        for (String s : split) {
            strAux.append(makeLength16(s));
        }
        return splitLines16(strAux.toString());
    }

    /**
     * Shown the same way as DSP_F_TXT2X16: sTxt1 is cut into 16-character lines with no
     * carriage-return handling, sTxt2 is ignored, and there is no delay.
     */
    public void DSP_F_FREETXT(String sTxt1, String sTxt2) {
        List<String> lines = splitLines16(sTxt1);
        mPinpadDisplayQueueManager.add(lines, 0);
    }

    public void DSP_F_TXT2X16(String sTxt1, String sTxt2) {
        List<String> lines = splitLines16(sTxt1);
        mPinpadDisplayQueueManager.add(lines, 0);
    }

    public void DSP_F_DATAENTRY(String sTxt1, String sTxt2) {
        List<String> lines = splitLinesCR(sTxt1);
        if (sTxt1.contains("SENHA")) {
            lines.set(0, Utils.makeLength(lines.get(0),19));
            lines.set(1, Utils.makeLength("SENHA:" + sTxt2, 19));
        } else {
            lines.set(3, sTxt2);
        }
        mPinpadDisplayQueueManager.add(lines, 0);
   }

    /**
     * flags arrives already masked to 0xF0000, so the cases compare only that nibble. 0x060000 and
     * 0x090000 hold the message for 3000 ms, 0x0E0000 holds it for mDelaySoliciteSenha (500 ms),
     * and any other value for 0. A non-zero delay also silences key beeps for the same span,
     * counted from this call.
     */
    public void DSP_F_TXTNMASK(long flags, String sTxt1, String sTxt2) {
        List<String> lines = splitLinesCR(sTxt1);
        // Tempo de exibicao conforme o tipo de mensagem
        int delay = 0;
        switch ((int) flags) {
            case 0x060000: delay = 3000; break;
            case 0x090000: delay = 3000; break;
            case 0x0E0000: delay = mDelaySoliciteSenha; break;
        }
        if (delay > 0)
            mBeepTempoEspera = System.currentTimeMillis() + delay;
        mPinpadDisplayQueueManager.add(lines, delay);
   }

    /**
     * Routes a display callback by its flag fields in a fixed order. A non-zero TXTNMASK wins;
     * next come any icon bits, which are accepted but not shown; last come BHAVMASK 0x000, 0x100
     * or 0x200. Example: 0x0E0200 goes to DSP_F_TXTNMASK with a 500 ms delay despite BHAVMASK
     * 0x200, and 0x000205 shows nothing because icon bits 0x05 are set. Alignment bits are only
     * logged.
     */
    public void Text(long flags, String sTxt1, String sTxt2) {

        boolean handled = false;

        long flag_BHAVMASK = flags & 0xF00;

        long flag_ICONMASK = flags & 0xFF;
        long flag_ALIGNMASK = flags & 0x3000;
        long flag_DE_ALIGNMASK = flags & 0xC000;

        long flag_TXTNMASK = flags & 0xF0000;

        SDKLogs.trace(String.format("[Text] BHAVMASK=%05X ICONMASK=%05X ALIGNMASK=%05X DE_ALIGNMASK=%05X TXTNMASK=%05X txt1=%s txt2=%s",
                (int)flag_BHAVMASK,
                (int)flag_ICONMASK,
                (int)flag_ALIGNMASK,
                (int)flag_DE_ALIGNMASK,
                (int)flag_TXTNMASK,
                sTxt1, sTxt2));

        // Se tem texto a ser mascarado..
        if (flag_TXTNMASK != 0) {
            handled = true;
            DSP_F_TXTNMASK(flag_TXTNMASK, sTxt1, sTxt2);
        }

        // Icones nao sao exibidos, apenas considerados tratados
        else if (flag_ICONMASK != 0) {
            handled = true;
        }

        else
            switch ((int)flag_BHAVMASK) {
            case 0x00: handled = true; DSP_F_FREETXT(sTxt1, sTxt2); break;
            case 0x100: handled = true; DSP_F_TXT2X16(sTxt1, sTxt2); break;
            // Only the data-entry case beeps, after its lines are queued.
            case 0x200: handled = true; DSP_F_DATAENTRY(sTxt1, sTxt2); BeepTecla(); break;
            }

        // Reached only for BHAVMASK values other than 0x000, 0x100 and 0x200 with no text-mask or
        // icon bits; the message is just logged.
        if (!handled)
            SDKLogs.trace("Mobile SDK", String.format("GPOS700 DSPCallbackText [Flags = %05X] [sTxt1=%s] [sTxt2=%s]", flags, sTxt1, sTxt2));
    }

    /**
     * State of the single open menu. mSelectedItem is written on the UI thread and read by the
     * waiting thread after acquire, and the semaphore's release-acquire ordering makes the write
     * visible. mMenuDialog lets close dismiss the dialog.
     */
    private int mSelectedItem;
    private Semaphore semaphore;
    private AlertDialog mMenuDialog;
    private String mMenuTitle;

    /**
     * Stores the title for the next MenuShow, sets lFlags to 0x400000 and returns 100, without
     * showing anything.
     */
    public int MenuStart(String sTitle, AtomicLong lFlags) {
        SDKLogs.trace(String.format(Locale.getDefault(), "MenuStart: %s", sTitle));
        mMenuTitle = sTitle;
        lFlags.set(0x400000);
        return 100;
    }

    /**
     * Blocks the calling thread until the dialog built on the UI thread reports a choice or goes
     * away. It returns the tapped index, or -1 if the dialog was cancelled or dismissed (close
     * also dismisses it), if there was no Activity, or if the wait was interrupted. Example:
     * options CREDITO and DEBITO with a tap on the second return 1.
     */
    public int MenuShow(long lFlags, final List<String> lsOpts, int iOptSel) {
        SDKLogs.trace(String.format(Locale.getDefault(), "MenuShow: %s", lsOpts.toString()) );

        // Reset first, so that any exit without a tap reports -1.
        mSelectedItem = -1;

        /*
         * Create semaphore to block async function until user select one option on dialog.
         * The dialog's listeners release this one only, never that of a menu shown after it.
         */
        final Semaphore menuSemaphore = semaphore = new Semaphore(0);

        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final CharSequence[] options = lsOpts.toArray(new String[lsOpts.size()]);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
                    dialogBuilder.setTitle(mMenuTitle);
                    dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The index is stored before the release, so the waiting thread reads
                            // it after acquire. Tapping an item also dismisses the dialog, so the
                            // dismiss listener releases a second permit, which is never acquired
                            // on this local semaphore.
                            mSelectedItem = item;

                            menuSemaphore.release();
                        }
                    });
                    mMenuDialog = dialogBuilder.create();

                    mMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface aDialog) {
                            // Any dismissal, including close calling dismiss, ends the wait.
                            // mSelectedItem keeps -1 unless an item was tapped first.
                            menuSemaphore.release();
                        }
                    });

                    mMenuDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // A cancel also leads to a dismissal, so this release adds one more
                            // permit that is never acquired.
                            menuSemaphore.release();
                        }
                    });

                    mMenuDialog.show();
                }
            });
        } else {
            // No Activity to show the menu on: nothing is picked.
            menuSemaphore.release();
        }

        /*
         * Block execution until user select an option and press the button.
         */
        try {
            // An interrupt here is only printed. The method then returns whatever mSelectedItem
            // holds, normally -1, while the dialog may still be open.
            menuSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Cleared after the wait, so that close no longer tries to dismiss this dialog.
        semaphore = null;
        mMenuDialog = null;

        /*
         * Return the option selected on Dialog.
         */
        return mSelectedItem;
    }

    /**
     * Messages sent by PPCOMP are inserted in 'mPinpadResponse' queue, from the command workers
     * too, while the host thread takes them out.
     * */
    private List<byte[]> mPinpadResponse = Collections.synchronizedList(new ArrayList<>());

    /**
     * Single entry point for queued replies, both from send and from the workers. Replies are
     * dropped while terminatingBlockingCommand is up, so an aborted worker's answer never reaches
     * the host. Null and empty arrays add nothing; blocking handlers, ACK and the third NAK return
     * these.
     */
    void addResponseToQueue( byte[] bytes) {
        if (!terminatingBlockingCommand) {
            if ((bytes != null) && (bytes.length > 0)) {
                // mContadorNak is reset only when this reply is the first in an empty queue and
                // not a resend of the last response. A reply added behind others, or a resend
                // after a NAK, leaves the count unchanged.
                mPinpadResponse.add(bytes);
                // Se adicionou a parte 1 da resposta, o contador de NAK fica zerado
                if (mPinpadResponse.size() == 1 && bytes != mUltimaResposta)
                    mContadorNak = 0;
            }
        }
    }

    /**
     * Joins the bytes as lowercase hex without zero padding, so each byte gives one or two digits.
     * Example: bytes 0x05 and 0x1A give 51a.
     */
    private String hexDigits( byte[] as_buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte1 : as_buffer) {
            String hexString = Integer.toHexString( aByte1 & 0xFF );
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * The last frame built by buildResponse, which NAK resends. addResponseToQueue compares
     * against it by reference to tell a resend from a new reply.
     */
    private byte[] mUltimaResposta;

    private byte[] buildResponse(String ao_result) {
        return buildResponse(ao_result, null);
    }

    /**
     * Frames a reply as SYN, the result text, optionally a three-digit byte count and the data,
     * then ETB and two CRC16 bytes. Example: result GIN000 with data ABC gives 16 bytes, SYN
     * GIN000 003 ABC ETB plus the CRC, while OPN000 alone gives 10 bytes. A non-null empty data
     * string still adds the count 000. The count is three digits wide and the buffer is sized by
     * the result's character count, so data must stay under 1000 bytes and the result must be
     * single-byte text.
     */
    private byte[] buildResponse(String ao_result, String ao_response) {
        byte[] ao_arguments = null;

        // Formato: SYN + resultado + [tamanho (3) + dados] + ETB + CRC16
        int bufferLength = 1 /*SYN*/ + ao_result.length() + 1 /*ETB*/ + 2 /*CRC16*/;
        if (ao_response != null) {
            ao_arguments = ao_response.getBytes();
            bufferLength += 3 /*tam resultado*/ + ao_arguments.length;
        }

        ByteBuffer bb = ByteBuffer.allocate(bufferLength);

        bb.put(new byte[]{kSYN});           // <-- Serial output

        // OPN000, GIN000, CLO000, etc...
        bb.put(ao_result.getBytes());

        if (ao_arguments != null) {
            // 3 (tam resultado)
            bb.put( String.format(Locale.getDefault(), "%03d", ao_arguments.length).getBytes() );
            bb.put( ao_arguments );
        }
        bb.put(new byte[]{ kETB });
        // The CRC is computed from index 1, skipping SYN, to the position just past ETB. These are
        // the same bounds send uses when checking an incoming frame.
        bb.put( Crc16.compute(bb.array(),1,bb.position()) );

        // Stored as the last response for NAK before being returned. The stored array and the
        // returned array are the same object, not copies.
        mUltimaResposta = bb.array();
        return mUltimaResposta;
    }

    @Override
    public String getMacAddress() {
        return "N/A";
    }

    @Override
    public boolean hasPermission() {
        return true;
    }

    @Override
    public void setPinpadListener(LordenoSDKPinpadVirtualListener ao_listener) {
        mPinpadListener = ao_listener;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public void beep() {
    }

    /**
     * Sets up PPComp and the display thread at once; PP_Open itself runs only in open.
     */
    public GPOS700Pinpad(Context aContext) {
        setUp(aContext);
    }

    /**
     * Creates the PPComp, registers this object for its display callbacks, turns key beeps off and
     * starts a fresh display thread. Any failure is logged and rethrown unchecked, so both
     * construction and open fail outright.
     */
    private void setUp(Context aContext) {
        try
        {
            mPPComp = new PPComp( aContext );
            mPPComp.PP_SetDspCallbacks( this );

            mBeepTeclaEnabled = false;

            mPinpadDisplayQueueManager = new PinpadDisplayQueueManager();
            mPinpadDisplayQueueManagerThread = new Thread(mPinpadDisplayQueueManager);
            mPinpadDisplayQueueManagerThread.start();

            SDKLogs.trace(String.format("GPOS700Pinpad constructor %s", mPinpadDisplayQueueManager));
        }
        catch(Exception e)
        {
            String errorLog = String.format("Error on load GPOS700Pinpad implementation, reason: %s", e.getMessage());
            SDKLogs.exception(errorLog, e);
            throw new RuntimeException(errorLog, e);
        }
    }

    @Override
    public String getModel() {
        return "GPOS700 Pinpad";
    }

    /**
     * Only stores the buttons and the Activity. They take effect when GPN or GOC passes them to
     * PP_SetKbd and when MenuShow builds its dialog. mActivity is inherited, since this class does
     * not declare it.
     */
    @Override
    public void setKeyboard(	Button btn1,
                                Button btn2,
                                Button btn3,
                                Button btn4,
                                Button btn5,
                                Button btn6,
                                Button btn7,
                                Button btn8,
                                Button btn9,
                                Button btn0,
                                Button btnCancel,
                                Button btnConfirm,
                                Button btnClear,
                                Activity ao_keyboard_activity
    ) {
        this.btn1 = btn1;
        this.btn2 = btn2;
        this.btn3 = btn3;
        this.btn4 = btn4;
        this.btn5 = btn5;
        this.btn6 = btn6;
        this.btn7 = btn7;
        this.btn8 = btn8;
        this.btn9 = btn9;
        this.btn0 = btn0;
        this.btnCancel = btnCancel;
        this.btnConfirm = btnConfirm;
        this.btnClear = btnClear;

        this.mActivity = ao_keyboard_activity;

        SDKLogs.trace("Mobile SDK","GPOS700 setKeyboard");
    }

    /**
     * Returns 0 when PP_Open succeeds or fails with code 14, and -6 for any other PPCompException.
     * A PPComp rebuilt after close uses this method's Context, not the constructor's.
     */
    @Override
    public int open( Context ao_context) {

        // close drops the PPComp and the display thread, so the next operation sets them up again.
        if (mPPComp == null)
            setUp(ao_context);

        SDKLogs.trace("Mobile SDK","Start opening GPOS700 with ppCompVersion: " + mPPComp.PP_GetVersion());

        try
        {
            mPPComp.PP_Open();
            return 0;
        }
        catch( PPCompException e)
        {
            // 14: pinpad ja aberto
            if( e.getErrorCode() == 14 )
            {
                SDKLogs.trace("Mobile SDK","GPOS700 AlreadyOpen");
                return 0;
            }
            else
            {
                SDKLogs.trace(String.format(Locale.getDefault(),"Open PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
                return -6;
            }
        }
    }

    @Override
    public boolean isResourceAvailable() {
        // close sets both fields to null, so this turns false after closing, until open again.
        return (mPPComp != null) && (mPinpadDisplayQueueManager != null);
    }

    private void terminateBlockingCommand() {
        // terminatingBlockingCommand is raised before PP_Abort so the aborted command's reply is
        // dropped. The loop then waits in 50 ms steps until the worker clears
        // processingBlockingCommand. If no worker is running, the loop exits at once. The flag is
        // lowered again even when PP_Abort fails.
        try {
            // Cancela a execucao do comando bloqueante
            terminatingBlockingCommand = true;
            SDKLogs.trace("before mPPComp.PP_Abort()");
            // close, CAN and send all reach this point, and PP_Abort is called each time, even
            // when no worker is running.
            mPPComp.PP_Abort();
            SDKLogs.trace("after mPPComp.PP_Abort()");

            // Espera que o comando que estava bloqueando no Pinpad termine
            while (processingBlockingCommand) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Workers clear processingBlockingCommand only after queueing, so once the loop ends
            // the aborted reply has already been dropped and the next reply can be queued.
            SDKLogs.trace("after while(processingBlockingCommand)");
        } catch( PPCompException e) {
            SDKLogs.exception(String.format(Locale.getDefault(),"Error on terminate block command, reason: %s",e.getMessage()),e);
        } finally {
            terminatingBlockingCommand = false;
        }
    }

    /**
     * Tears down in order: dismiss any open menu so MenuShow returns, silence key beeps, abort a
     * running worker, close PPComp with the given message, then stop the display thread and drop
     * both references. If PP_Close throws, the exception is only logged and the thread and
     * references stay, so isResourceAvailable keeps returning true.
     */
    @Override
    public void close( String as_mensagem_pinpad ) throws IOException {
        try {
            if (mMenuDialog != null) {
                SDKLogs.trace("Mobile SDK","GPOS700 Dismiss dialog");

                mMenuDialog.dismiss();
            }

            mBeepTeclaEnabled = false;

            if( mPPComp != null) {
                SDKLogs.trace("GPOS700 Close start");

                // Cancela a execucao do comando bloqueante
                terminateBlockingCommand();

                mPPComp.PP_Close(as_mensagem_pinpad);

                mPinpadDisplayQueueManagerThread.interrupt();
                mPinpadDisplayQueueManager = null;

                mPPComp = null;

                SDKLogs.trace("GPOS700 Close end");
            }
        }
        catch( PPCompException e) {
            SDKLogs.exception( String.format(Locale.getDefault(),"Close PPCompException, errorCode: %s, errorDescription: %s ",e.getErrorCode(), e.getDescription()),e);
        }
    }

    /**
     * Counts queued replies, not bytes, so an ACK and the framed reply after it are two entries.
     * Returns 0 after close even if replies remain queued.
     */
    @Override
    public int available() throws IOException {
        if( mPPComp != null ) {
            return mPinpadResponse.size();
        }
        return 0;
    }

    /**
     * Moves the oldest queued reply into as_buffer and returns its length, or returns 0 when the
     * queue is empty. Every byte of the reply is copied, so the buffer must be at least as long as
     * the reply. Each call hands back at most one reply.
     */
    @Override
    public int receive(byte[] as_buffer) throws IOException {
        /*
         * Retrieves the first response given by PPCOMP.
         * */
        byte [] b = null;
        if( mPinpadResponse.size() == 0 ) {
            b = new byte[0];
        }else {
            b = mPinpadResponse.remove(0);
        }

        // Copy data from the right buffer to the buffer given by parameter.
        int ln_received = 0;
        for( int i=0; i < b.length; i++){
            as_buffer[i] = b[i];
            ln_received++;
        }

        return ln_received;
    }

    /**
     * Entry point for host frames. A single byte is looked up as a control command. Longer input
     * must end in a CRC16 that matches the bytes from index 1 up to the last two; otherwise a NAK
     * is queued and nothing runs. A frame of 7 or more bytes (SYN, name, ETB, CRC) then supplies
     * the three bytes after SYN as the name, while a shorter frame with a good CRC queues nothing.
     */
    @Override
    public void send( byte[] ao_bytes, boolean flush) throws IOException {

        byte[] lb_command = null;

        if( ao_bytes.length == 1 ) {
            // Byte de controle isolado (ACK, NAK ou CAN)
            lb_command = ao_bytes;
        } else {
            // Se nao for um byte isolado, conferir CRC16
            byte[] lb_crc_received = Arrays.copyOfRange( ao_bytes, ao_bytes.length - 2, ao_bytes.length);
            byte[] lb_crc_calculated = Crc16.compute( ao_bytes, 1, ao_bytes.length - 2);
            if (Arrays.equals(lb_crc_received, lb_crc_calculated) == false) {
                // CRC errado, responder com NAK
                addResponseToQueue(new byte[] { kNAK });
            } else {
                // Nome do comando: 3 bytes apos o SYN
                int lnStart = 1;
                int lnLength = 3;
                if (ao_bytes.length - lnStart - lnLength >= lnLength)
                    lb_command = Arrays.copyOfRange( ao_bytes, lnStart, lnStart + lnLength);
            }
        }

        if (lb_command != null) {
            boolean isValidCommand = false;
            for (ppCommand lo_ppcommand : ppCommands) {
                if (Arrays.equals(lo_ppcommand.mComando, lb_command)) {
                    // A named command gets its ACK queued before any abort, so the ACK is kept and
                    // comes before the new reply, while the abort drops the old worker's reply.
                    // Control bytes skip both steps, and CAN does its own abort.
                    isValidCommand = true;

                    // Se for um comando, e nao um byte de controle
                    if (lb_command.length > 1) {
                        // Enviar apenas o ACK
                        addResponseToQueue(new byte[]{kACK});

                        // Se tem Processamento bloqueante acontecendo
                        if (processingBlockingCommand) {
                            // Cancela a execucao do comando bloqueante
                            terminateBlockingCommand();
                        }
                    }

                    byte[] lo_response;
                    // Arguments are the frame minus SYN, ETB and the two CRC bytes, so they still
                    // start with the three-letter name, which handlers skip with fixed offsets.
                    // Example: SYN GIN 002 00 ETB CRC yields GIN00200, and GIN reads 00 from index
                    // 6. Single control bytes are passed as they are.
                    if (ao_bytes.length >= 5) {
                        byte[] lo_arguments = Arrays.copyOfRange(ao_bytes, 1, ao_bytes.length - 3);
                        lo_response = lo_ppcommand.mProcessador.runCommand(lo_arguments);
                    }else {
                        lo_response = lo_ppcommand.mProcessador.runCommand(ao_bytes);
                    }
                    // Blocking handlers return null here and queue their reply later from their
                    // worker.
                    addResponseToQueue(lo_response);
                    break;
                }
            }
            // Se nao encontrou o comando..
            if (isValidCommand == false) {
                // Only an unknown name or control byte reaches here, and no ACK is queued for it.
                addResponseToQueue(new byte[] { kNAK });
            }
        }
    }

    /**
     * Aborts any worker, then answers with a bare EOT rather than a framed reply; no ACK comes
     * before it.
     */
    private byte[] CAN( byte[] ao_arguments)
    {
        terminateBlockingCommand();

        return new byte[] { kEOT };
    }

    /**
     * An ACK from the host needs no answer; the empty array makes addResponseToQueue queue
     * nothing.
     */
    private byte[] ACK( byte[] ao_arguments)
    {
        return new byte[0];
    }

    /**
     * Example: three NAKs in a row resend the last frame twice and then queue nothing. Before any
     * frame has been built, the resend is null and also queues nothing.
     */
    private byte[] NAK( byte[] ao_arguments)
    {
        // Reenvia a ultima resposta; a partir do terceiro NAK seguido, nao responde
        mContadorNak++;
        byte[] loResponse;
        if (mContadorNak >= 3) {
            loResponse = new byte[0];
        } else {
            loResponse = mUltimaResposta;
        }
        return loResponse;
    }

    /**
     * Answers OPN000 without calling PPComp; PP_Open itself runs only in open.
     */
    private byte[] OPN( byte[] ao_arguments) {
        String lsOutput = "000";
        return buildResponse("OPN" + lsOutput);
    }


    /**
     * Skips the name and the next three characters and passes the rest to PP_GetInfo. On a
     * PPCompException the reply still carries result 000, with an empty data field sent as count
     * 000.
     */
    private byte[] GIN( byte[] ao_arguments) {
        String lsInput;
        String lsOutput = "";
        lsInput = new String(ao_arguments);
        try {
            lsOutput = mPPComp.PP_GetInfo(lsInput.substring(6));
        } catch (PPCompException e) {
            SDKLogs.trace(String.format(Locale.getDefault(),"GIN PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
        }
        return buildResponse("GIN" + "000", lsOutput);
    }


    /**
     * Shows the text after the first six characters through PP_Display and answers CLO000 in every
     * case. PPComp is not closed here.
     */
    private byte[] CLO( byte[] ao_arguments) {
        String lsInput;
        lsInput = new String(ao_arguments);
        try {
            mPPComp.PP_Display(lsInput.substring(6));
        } catch (PPCompException e) {
            SDKLogs.trace(String.format(Locale.getDefault(),"DSP PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
        }
        return buildResponse("CLO" + "000");
    }

    /**
     * Same handling as CLO: PP_Display gets the text after six characters, failures are only
     * logged, and the reply is DSP000.
     */
    private byte[] DSP( byte[] ao_arguments) {
        String lsInput;

        lsInput = new String(ao_arguments);

        try {
            mPPComp.PP_Display(lsInput.substring(6));
        } catch (PPCompException e) {
            SDKLogs.trace(String.format(Locale.getDefault(),"DSP PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
        }

        return buildResponse("DSP" + "000");
    }

    /**
     * Bypasses PPComp: the text after the first nine characters goes straight to the display
     * queue, with no delay.
     */
    private byte[] DEX( byte[] ao_arguments) {
        String lsInput;

        lsInput = new String(ao_arguments);

        // Mostra o conteudo informado neste comando, podendo utilizar o
        // caractere 0x0D (Carriage Return) para efetuar a quebra de linha no painel.
        List<String> lines = splitLinesCR(lsInput.substring(9));
        mPinpadDisplayQueueManager.add(lines, 0);

        return buildResponse("DEX" + "000");
    }

    /**
     * On success, answers ENB000 with PP_EncryptBuffer's output as data. A PPCompException answers
     * with its code as the three-digit result and no data; for example, code 12 gives ENB012.
     */
    private byte[] ENB( byte[] ao_arguments) {
        String lsInput;
        String lsOutput;

        byte[] lb_result;

        lsInput = new String(ao_arguments);

        try {
            lsOutput = mPPComp.PP_EncryptBuffer(lsInput.substring(6));
            lb_result = buildResponse("ENB" + "000", lsOutput);
        } catch (PPCompException e) {
            SDKLogs.trace(String.format(Locale.getDefault(),"ENB PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
            lb_result = buildResponse(String.format(Locale.getDefault(),"ENB%03d", e.getErrorCode()));
        }

        return lb_result;
    }

    /**
     * Same scheme as ENB around PP_GetDUKPT: GDU000 plus data, or GDU followed by the error code.
     */
    private byte[] GDU( byte[] ao_arguments) {
        String lsInput;
        String lsOutput;

        byte[] lb_result;

        lsInput = new String(ao_arguments);

        try {
            lsOutput = mPPComp.PP_GetDUKPT(lsInput.substring(6));
            lb_result = buildResponse("GDU" + "000", lsOutput);
        } catch (PPCompException e) {
            SDKLogs.trace(String.format(Locale.getDefault(),"GDU PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
            lb_result = buildResponse(String.format(Locale.getDefault(),"GDU%03d", e.getErrorCode()));
        }

        return lb_result;
    }

    /**
     * Shows the keyboard and hands the buttons to PP_SetKbd on the calling thread. It then runs
     * the PIN entry on a worker and returns null, so for now send queues only the ACK.
     */
    private byte[] GPN( byte[] ao_arguments) {
        mPinpadListener.onSetKeyboard();
        mPPComp.PP_SetKbd(		btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9,btn0,btnCancel,btnConfirm,btnClear,mActivity);

        // Comando bloqueante: executado em background, a resposta
        // e adicionada na fila quando terminar.
        new Thread( new Runnable() {
            @Override
            public void run() {
                String lsInput;
                String lsOutput;

                byte[] lo_response = null;

                // The flag is raised inside the worker, so send and terminateBlockingCommand see
                // it only once this thread has started.
                processingBlockingCommand = true;

                lsInput = new String(ao_arguments);

                try {
                    mPPComp.PP_StartGetPIN(lsInput.substring(6));

                    // Habilita os Beep's de tecla
                    mBeepTeclaEnabled = true;

                    // Executa o comando
                    while (true) {
                        // After either caught exception type, which is only logged, PP_GetPIN is
                        // called again at once. A returned value ends the loop, and any other
                        // PPCompException leaves through the outer catch with its code as the
                        // result.
                        try {
                            lsOutput = mPPComp.PP_GetPIN();

                            lo_response = buildResponse("GPN" + "000", lsOutput);
                            break;
                        } catch (PPCompProcessingException e) {
                            SDKLogs.trace(String.format(Locale.getDefault(),"GPN PPCompProcessingException: %s %s", e.getErrorCode(), e.getDescription()));
                        } catch (PPCompNotifyException e) {
                            SDKLogs.trace(String.format(Locale.getDefault(),"GPN PPCompNotifyException: %s %s", e.getErrorCode(), e.getDescription()));
                        }
                    }
                }
                catch ( PPCompException e) {
                    SDKLogs.trace(String.format(Locale.getDefault(),"GPN PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
                    lo_response = buildResponse(String.format(Locale.getDefault(),"GPN%03d", e.getErrorCode()));
                }

                // Queued before the flag is cleared, so if terminateBlockingCommand is waiting,
                // this reply is dropped before its wait ends.
                addResponseToQueue(lo_response);

                processingBlockingCommand = false;
            }
        }).start();

        return null;
    }

    /**
     * Card-removal wait, run like GPN's worker but without keyboard setup or key beeps; the reply
     * RMC000 carries no data.
     */
    private byte[] RMC( byte[] ao_arguments) {
        new Thread( new Runnable() {
            @Override
            public void run() {
                String lsInput;

                byte[] lo_response = null;

                processingBlockingCommand = true;

                lsInput = new String(ao_arguments);

                // Se é uma chamada Bloqueante, executar no procedimento no BackGround
                try {
                    mPPComp.PP_StartRemoveCard(lsInput.substring(6));
                    while (true) {
                        try {
                            mPPComp.PP_RemoveCard();
                            lo_response = buildResponse("RMC" + "000");
                            break;
                        } catch (PPCompProcessingException e) {
                            SDKLogs.trace(String.format(Locale.getDefault(),"RMC PPCompProcessingException: %s %s", e.getErrorCode(), e.getDescription()));
                        } catch (PPCompNotifyException e) {
                            SDKLogs.trace(String.format(Locale.getDefault(),"RMC PPCompNotifyException: %s %s", e.getErrorCode(), e.getDescription()));
                        }
                    }
                }
                catch ( PPCompException e) {
                    SDKLogs.trace(String.format(Locale.getDefault(),"RMC PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
                    lo_response = buildResponse(String.format(Locale.getDefault(),"RMC%03d", e.getErrorCode()));
                }

                addResponseToQueue(lo_response);

                processingBlockingCommand = false;
            }
        }).start();

        return null;
    }

    /**
     * Passes the text after six characters to PP_GetTimeStamp. A failure still answers GTS000,
     * with empty data sent as count 000.
     */
    private byte[] GTS( byte[] ao_arguments) {
        String lsInput = "";
        String lsOutput = "";

        lsInput = new String(ao_arguments);

        try {
            lsOutput = mPPComp.PP_GetTimeStamp(lsInput.substring(6));
        } catch (PPCompException e) {
            SDKLogs.trace(String.format(Locale.getDefault(),"GTS PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
        }
        return buildResponse("GTS" + "000", lsOutput);
    }

    /**
     * TLI, TLR and TLE answer 000 whether or not PPComp succeeds; failures show up only in the
     * log.
     */
    private byte[] TLI( byte[] ao_arguments) {
        String lsInput;

        lsInput = new String(ao_arguments);

        try {
            mPPComp.PP_TableLoadInit(lsInput.substring(6));
        } catch (PPCompException e) {
            SDKLogs.trace(String.format(Locale.getDefault(),"TLI PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
        }

        return buildResponse("TLI" + "000");
    }

    private byte[] TLR( byte[] ao_arguments) {
        String lsInput;

        lsInput = new String(ao_arguments);

        try {
            mPPComp.PP_TableLoadRec(lsInput.substring(6));
        } catch (PPCompException e) {
            SDKLogs.trace(String.format(Locale.getDefault(),"TLR PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
        }

        return buildResponse("TLR" + "000");
    }

    /**
     * PP_TableLoadEnd takes no input, so the arguments are not passed on.
     */
    private byte[] TLE( byte[] ao_arguments) {
        String lsInput;

        lsInput = new String(ao_arguments);

        try {
            mPPComp.PP_TableLoadEnd();
        } catch (PPCompException e) {
            SDKLogs.trace(String.format(Locale.getDefault(),"TLE PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
        }

        return buildResponse("TLE" + "000");
    }

    /**
     * Event wait, run on a worker like GPN's but without keyboard setup.
     */
    private byte[] CKE( byte[] ao_arguments) {

        new Thread( new Runnable() {
            @Override
            public void run() {
                String lsInput;
                String lsOutput;

                byte[] lo_response = null;

                processingBlockingCommand = true;
                lsInput = new String(ao_arguments);

                // Se é uma chamada Bloqueante, executar no procedimento no BackGround
                try {
                    // Sends the data after the six-character header, with its first character
                    // replaced by 0. Example: arguments CKE0041abc start the check with 0abc.
                    mPPComp.PP_StartCheckEvent("0" + lsInput.substring(7));
                    while (true) {
                        try {
                            lsOutput = mPPComp.PP_CheckEvent();
                            lo_response = buildResponse("CKE" + "000", lsOutput);
                            break;
                        } catch (PPCompProcessingException e) {
                            SDKLogs.trace(String.format(Locale.getDefault(),"CKE PPCompProcessingException: %s %s", e.getErrorCode(), e.getDescription()));
                        } catch (PPCompNotifyException e) {
                            SDKLogs.trace(String.format(Locale.getDefault(),"CKE PPCompNotifyException: %s %s", e.getErrorCode(), e.getDescription()));
                        }
                    }
                }
                catch ( PPCompException e) {
                    SDKLogs.trace(String.format(Locale.getDefault(),"CKE PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
                    lo_response = buildResponse(String.format(Locale.getDefault(),"CKE%03d", e.getErrorCode()));
                }

                addResponseToQueue(lo_response);

                processingBlockingCommand = false;
            }
        }).start();

        return null;
    }

    /**
     * Card read on a worker. Arguments shorter than six characters start nothing and leave the
     * reply null, so only the ACK reaches the host. Exceptions not from PPComp answer GCR031.
     */
    private byte[] GCR( byte[] ao_arguments) {
        new Thread( new Runnable() {
            @Override
            public void run() {
                String lsInput;
                String lsOutput;

                byte[] lo_response = null;

                processingBlockingCommand = true;
                try {
                    lsInput = new String(ao_arguments);

                    if( lsInput.length() >= 6) {
                        mPPComp.PP_StartGetCard(lsInput.substring(6));

                        while (true) {
                            try {
                                lsOutput = mPPComp.PP_GetCard();
                                lo_response = buildResponse("GCR" + "000", lsOutput);
                                // The reply is built before this check. Output starting with 05 or
                                // 06 also notifies the listener through onNFCDetected.
                                if (lsOutput.length() >= 2) {
                                    if (lsOutput.startsWith("05") || lsOutput.startsWith("06")) {
                                        SDKLogs.trace("Beep NFC");
                                        mPinpadListener.onNFCDetected();
                                    }
                                }
                                break;
                            } catch (PPCompProcessingException e) {
                                SDKLogs.trace(String.format(Locale.getDefault(),"GCR PPCompProcessingException: %s %s", e.getErrorCode(), e.getDescription()));
                            } catch (PPCompNotifyException e) {
                                SDKLogs.trace(String.format(Locale.getDefault(),"GCR PPCompNotifyException: %s %s ", e.getErrorCode(), e.getDescription()));
                            }
                        }
                    }
                }
                catch ( PPCompException e) {
                    SDKLogs.trace(String.format(Locale.getDefault(),"GCR PPCompException, %s %s",e.getErrorCode(), e.getDescription()));
                    lo_response = buildResponse(String.format(Locale.getDefault(),"GCR%03d", e.getErrorCode()));
                }
                catch ( Exception e ) {
                    SDKLogs.exception( String.format(Locale.getDefault(),"GCR generic exception, %s ", e.getMessage()), e);
                    lo_response = buildResponse(String.format(Locale.getDefault(),"GCR%03d", 31));
                }

                addResponseToQueue(lo_response);

                processingBlockingCommand = false;
            }
        }).start();

        return null;
    }

    /**
     * Like GPN, shows the keyboard on the calling thread before the worker starts; the worker
     * enables key beeps once PP_StartGoOnChip returns.
     */
    private byte[] GOC( byte[] ao_arguments) {

        // Exibindo o teclado.. Preciso relembrar para a tela que
        // deve oferecer o teclado
        mPinpadListener.onSetKeyboard();
        mPPComp.PP_SetKbd(		btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9,btn0,btnCancel,btnConfirm,btnClear,mActivity);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        String lsInput;
                        String lsOutput;

                        int lnValue = 0;

                        byte[] lo_response = null;

                        processingBlockingCommand = true;

                        lsInput = new String(ao_arguments);

                        // Se é uma chamada Bloqueante, executar no procedimento no BackGround
                        try {
                            // Tres parametros, cada um precedido do seu tamanho (3 digitos)
                            int lnIndex = 3;
                            // The parameters follow the name directly, each as a three-digit
                            // length and that many characters. Example: GOC003ABC002XY001Z gives
                            // ABC, XY and Z, with lnIndex moving from 3 to 9 to 14.
                            lnValue = Integer.parseInt(lsInput.substring(lnIndex, lnIndex + 3));
                            String GOC_p1 = lsInput.substring(lnIndex + 3, lnIndex + 3 + lnValue);
                            lnIndex += 3 + lnValue;

                            lnValue = Integer.parseInt(lsInput.substring(lnIndex, lnIndex + 3));
                            String GOC_p2 = lsInput.substring(lnIndex + 3, lnIndex + 3 + lnValue);
                            lnIndex += 3 + lnValue;

                            lnValue = Integer.parseInt(lsInput.substring(lnIndex, lnIndex + 3));
                            String GOC_p3 = lsInput.substring(lnIndex + 3, lnIndex + 3 + lnValue);

                            mPPComp.PP_StartGoOnChip(GOC_p1, GOC_p2, GOC_p3);

                            // Habilita os Beep's de tecla
                            mBeepTeclaEnabled = true;

                            while (true) {
                                try {
                                    lsOutput = mPPComp.PP_GoOnChip();
                                    lo_response = buildResponse("GOC" + "000", lsOutput);
                                    break;
                                } catch (PPCompProcessingException e) {
                                    SDKLogs.trace( String.format(Locale.getDefault(),"GOC PPCompProcessingException: %s %s", e.getErrorCode(), e.getDescription()));
                                } catch (PPCompNotifyException e) {
                                    SDKLogs.trace( String.format(Locale.getDefault(),"GOC PPCompNotifyException: %s %s", e.getErrorCode(), e.getDescription()));
                                }
                            }
                        }
                        catch ( PPCompException e) {
                            SDKLogs.trace(String.format(Locale.getDefault(),"GOC PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
                            lo_response = buildResponse(String.format(Locale.getDefault(),"GOC%03d", e.getErrorCode()));
                        }

                        addResponseToQueue(lo_response);

                        processingBlockingCommand = false;
                    }
                }).start();

        return null;
    }

    /**
     * Uses the same length-prefixed parsing as GOC, but for two parameters and on the calling
     * thread. Example: FNC002AB003XYZ gives AB and XYZ. Only PPCompException is caught, so an
     * exception from a malformed length leaves through send.
     */
    private byte[] FNC( byte[] ao_arguments) {
        String lsInput;
        String lsOutput;

        int lnValue = 0;
        byte[] lo_response;

        lsInput = new String(ao_arguments);

        try {
            // Dois parametros, cada um precedido do seu tamanho (3 digitos)
            int lnIndex = 3;
            lnValue = Integer.parseInt( lsInput.substring(lnIndex, lnIndex+3));
            String FNC_p1 = lsInput.substring(lnIndex + 3, lnIndex + 3 + lnValue);
            lnIndex += 3 + lnValue;

            lnValue = Integer.parseInt(lsInput.substring(lnIndex, lnIndex + 3));
            String FNC_p2 = lsInput.substring(lnIndex + 3, lnIndex + 3 + lnValue);

            lsOutput = mPPComp.PP_FinishChip( FNC_p1, FNC_p2 );
            lo_response = buildResponse("FNC" + "000", lsOutput);
        }
        catch ( PPCompException e) {
            SDKLogs.trace(String.format(Locale.getDefault(),"FNC PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
            lo_response = buildResponse(String.format(Locale.getDefault(),"FNC%03d", e.getErrorCode()));
        }

        return lo_response;
    }


    /**
     * Generic command, run on a worker like GPN's but without keyboard setup or key beeps. Success
     * answers GEN000 with PP_GenericCmd's output.
     */
    private byte[] GEN( byte[] ao_arguments) {
        new Thread( new Runnable() {
            @Override
            public void run() {
                String lsInput;
                String lsOutput;

                byte[] lo_response = null;

                processingBlockingCommand = true;

                lsInput = new String(ao_arguments);
                try {
                    mPPComp.PP_StartGenericCmd(lsInput.substring(6));

                    // Executa o comando
                    while (true) {
                        try {
                            lsOutput = mPPComp.PP_GenericCmd();

                            lo_response = buildResponse("GEN" + "000", lsOutput);
                            break;

                        } catch (PPCompProcessingException e) {
                            SDKLogs.trace( String.format(Locale.getDefault(),"GEN PPCompProcessingException: %s %s ", e.getErrorCode(), e.getDescription()));
                        } catch (PPCompNotifyException e) {
                            SDKLogs.trace( String.format(Locale.getDefault(),"GEN PPCompNotifyException: %s %s", e.getErrorCode(), e.getDescription()));
                        }
                    }
                }
                catch ( PPCompException e) {
                    SDKLogs.trace(String.format(Locale.getDefault(),"GEN PPCompException: %s %s", e.getErrorCode(), e.getDescription()));
                    lo_response = buildResponse(String.format(Locale.getDefault(),"GEN%03d", e.getErrorCode()));
                }

                // As in the other workers, the reply is queued before processingBlockingCommand is
                // cleared.
                addResponseToQueue(lo_response);

                processingBlockingCommand = false;
            }
        }).start();

        return null;
    }

}
