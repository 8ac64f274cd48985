// Stand-in for the GPOS700's PPComp pinpad library (not ours): PP_* calls on a built-in pinpad, run by standin.AbecsPinpadDevice.
package br.com.gertec.ppcomp;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import br.com.gertec.ppcomp.exceptions.PPCompProcessingException;

import standin.AbecsPinpadDevice;

/**
 * Each PP_Start* call runs its command on a worker thread; the matching poll call throws
 * PPCompProcessingException until the device has answered, then returns the output or throws
 * PPCompException with the ABECS status. Display and PIN prompts go to the callbacks given to
 * PP_SetDspCallbacks, on the worker thread: a PIN entry starts with the enter-PIN message, and
 * each key typed then shows the entry as data entry text.
 */
public class PPComp
{
    private static final long TEXT_2X16 = 0x100;
    private static final long TEXT_DATAENTRY = 0x200;
    /** The "enter the PIN" message; the digits typed then come as data entry text. */
    private static final long TEXT_ENTER_PIN = 0x0E0000;

    private final AbecsPinpadDevice mDevice;
    private IPPCompDSPCallbacks mCallbacks;
    private String mWorkerCommand;
    private AbecsPinpadDevice.Reply mReply;
    private volatile boolean mPinAsked;

    public PPComp(Context aContext)
    {
        mDevice = new AbecsPinpadDevice(new AbecsPinpadDevice.Display()
        {
            @Override
            public void showText(String aText)
            {
                IPPCompDSPCallbacks callbacks = mCallbacks;
                if (callbacks == null)
                    return;
                if (aText.trim().isEmpty())
                    callbacks.Clear();
                else
                    callbacks.Text(TEXT_2X16, AbecsPinpadDevice.lines16(aText), "");
            }

            @Override
            public void showPinEntry(String aMessage, int aDigits)
            {
                IPPCompDSPCallbacks callbacks = mCallbacks;
                if (callbacks == null)
                    return;
                if (!mPinAsked)
                {
                    mPinAsked = true;
                    callbacks.Text(TEXT_ENTER_PIN, aMessage, "");
                    return;
                }
                StringBuilder stars = new StringBuilder();
                for (int i = 0; i < aDigits; i++)
                    stars.append('*');
                callbacks.Text(TEXT_DATAENTRY, aMessage, stars.toString());
            }
        });
    }

    public String PP_GetVersion()
    {
        return "STANDIN 1.0";
    }

    public void PP_SetDspCallbacks(IPPCompDSPCallbacks aCallbacks)
    {
        mCallbacks = aCallbacks;
    }

    /**
     * Keys 0-9, cancel, confirm and clear of the host's on-screen keyboard: a click on one of them
     * is a key press on the pinpad.
     */
    public void PP_SetKbd(Button btn1, Button btn2, Button btn3, Button btn4, Button btn5, Button btn6,
                          Button btn7, Button btn8, Button btn9, Button btn0,
                          Button btnCancel, Button btnConfirm, Button btnClear, Activity aActivity)
    {
        Button[] buttons = { btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnCancel, btnConfirm, btnClear };
        char[] keys = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                AbecsPinpadDevice.KEY_CANCEL, AbecsPinpadDevice.KEY_ENTER, AbecsPinpadDevice.KEY_CLEAR };
        for (int i = 0; i < buttons.length; i++)
        {
            if (buttons[i] == null)
                continue;
            final char key = keys[i];
            buttons[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AbecsPinpadDevice.pressKey(key);
                }
            });
        }
    }

    public void PP_Open() throws PPCompException
    {
        check(mDevice.execute("OPN"));
    }

    public void PP_Close(String aMessage) throws PPCompException
    {
        check(mDevice.execute("CLO", String.format("%-32.32s", aMessage == null ? "" : aMessage)));
    }

    /** Cancels the running command (its poll then fails with 013) and waits for it to stop. */
    public void PP_Abort() throws PPCompException
    {
        mDevice.abort();
    }

    public String PP_GetInfo(String aInput) throws PPCompException
    {
        return check(mDevice.execute("GIN", aInput));
    }

    public void PP_Display(String aInput) throws PPCompException
    {
        check(mDevice.execute("DSP", aInput));
    }

    public String PP_GetTimeStamp(String aInput) throws PPCompException
    {
        return check(mDevice.execute("GTS", aInput));
    }

    public void PP_TableLoadInit(String aInput) throws PPCompException
    {
        check(mDevice.execute("TLI", aInput));
    }

    public void PP_TableLoadRec(String aInput) throws PPCompException
    {
        check(mDevice.execute("TLR", aInput));
    }

    public void PP_TableLoadEnd() throws PPCompException
    {
        check(mDevice.execute("TLE"));
    }

    public String PP_EncryptBuffer(String aInput) throws PPCompException
    {
        return check(mDevice.execute("ENB", aInput));
    }

    public String PP_GetDUKPT(String aInput) throws PPCompException
    {
        return check(mDevice.execute("GDU", aInput));
    }

    public String PP_FinishChip(String aInput1, String aInput2) throws PPCompException
    {
        return check(mDevice.execute("FNC", aInput1, aInput2));
    }

    public void PP_StartGetCard(String aInput) throws PPCompException
    {
        start("GCR", aInput);
    }

    public String PP_GetCard() throws PPCompException
    {
        return poll("GCR");
    }

    public void PP_StartGetPIN(String aInput) throws PPCompException
    {
        start("GPN", aInput);
    }

    public String PP_GetPIN() throws PPCompException
    {
        return poll("GPN");
    }

    public void PP_StartGoOnChip(String aInput1, String aInput2, String aInput3) throws PPCompException
    {
        start("GOC", aInput1, aInput2, aInput3);
    }

    public String PP_GoOnChip() throws PPCompException
    {
        return poll("GOC");
    }

    public void PP_StartRemoveCard(String aInput) throws PPCompException
    {
        start("RMC", aInput);
    }

    public void PP_RemoveCard() throws PPCompException
    {
        poll("RMC");
    }

    public void PP_StartCheckEvent(String aInput) throws PPCompException
    {
        start("CKE", aInput);
    }

    public String PP_CheckEvent() throws PPCompException
    {
        return poll("CKE");
    }

    public void PP_StartGenericCmd(String aInput) throws PPCompException
    {
        start("GEN", aInput);
    }

    public String PP_GenericCmd() throws PPCompException
    {
        return poll("GEN");
    }

    private static String check(AbecsPinpadDevice.Reply aReply) throws PPCompException
    {
        if (aReply.status != 0)
            throw new PPCompException(aReply.status, AbecsPinpadDevice.describe(aReply.status));
        return aReply.output == null ? "" : aReply.output;
    }

    private synchronized void start(String aCommand, String... aBlocks) throws PPCompException
    {
        // A finished command whose result was never polled (e.g. after PP_Abort) is dropped.
        if (mWorkerCommand != null && mReply == null)
            throw new PPCompException(10, AbecsPinpadDevice.describe(10));
        mWorkerCommand = aCommand;
        mReply = null;
        mPinAsked = false;
        mDevice.start(aCommand, new AbecsPinpadDevice.Done()
        {
            @Override
            public void onReply(AbecsPinpadDevice.Reply aReply)
            {
                synchronized (PPComp.this)
                {
                    mReply = aReply;
                }
            }
        }, aBlocks);
    }

    private String poll(String aCommand) throws PPCompException
    {
        AbecsPinpadDevice.Reply reply;
        synchronized (this)
        {
            if (!aCommand.equals(mWorkerCommand))
                throw new PPCompException(10, AbecsPinpadDevice.describe(10));
            reply = mReply;
            if (reply != null)
                mWorkerCommand = null;
        }
        if (reply == null)
        {
            // The real library answers each poll after talking to the pinpad; a short pause keeps
            // the caller's retry loop from spinning.
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            throw new PPCompProcessingException();
        }
        return check(reply);
    }
}
