// Stand-in for the P2 Pro's pinpad library (not ours): takes the on-screen PIN keyboard layout (JSON) the host draws.
package br.com.setis.sunmi.ppcomp;

public class PINplug
{
    /** The stand-in has no touch screen: PIN digits come from standin.AbecsPinpadDevice.typePin. */
    public static void setPinpadType(int aTipo, String aLayout)
    {
    }
}
