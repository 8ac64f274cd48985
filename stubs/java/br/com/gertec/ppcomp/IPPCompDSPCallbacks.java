// Stand-in for the GPOS700's PPComp pinpad library (not ours): the display and menu callbacks the host registers.
package br.com.gertec.ppcomp;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public interface IPPCompDSPCallbacks
{
    void Clear();

    void Text(long flags, String sTxt1, String sTxt2);

    int MenuStart(String sTitle, AtomicLong lFlags);

    int MenuShow(long lFlags, List<String> lsOpts, int iOptSel);
}
