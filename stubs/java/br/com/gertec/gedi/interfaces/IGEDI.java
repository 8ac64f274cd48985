// Stand-in for the device maker's GEDI printer library (not ours): the library handle.
package br.com.gertec.gedi.interfaces;

public interface IGEDI
{
    IPRNTR getPRNTR();
}
