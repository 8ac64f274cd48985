// Stand-in for the P2 Pro's pinpad library (not ours): which contactless LEDs are lit (1 to 4).
package br.com.setis.sunmi.bibliotecapinpad.definicoes;

public class LedsContactless
{
    private final int[] mAcesos;

    public LedsContactless(int... aAcesos)
    {
        mAcesos = aAcesos.clone();
    }

    public int[] checaLedsAcesos()
    {
        return mAcesos.clone();
    }
}
