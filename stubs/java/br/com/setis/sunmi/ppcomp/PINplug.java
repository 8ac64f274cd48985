// Stand-in for the P2 Pro's pinpad library (not ours): takes the on-screen PIN keyboard layout (JSON) the host draws.
package br.com.setis.sunmi.ppcomp;

public class PINplug
{
    private static int sTipo;
    private static String sLayout;

    /** Keeps the layout; in the stand-in PIN digits come from standin.AbecsPinpadDevice.typePin. */
    public static void setPinpadType(int aTipo, String aLayout)
    {
        sTipo = aTipo;
        sLayout = aLayout;
    }

    public static int getPinpadType()
    {
        return sTipo;
    }

    public static String getPinpadLayout()
    {
        return sLayout;
    }
}
