// Stand-in for the P2 Pro's pinpad library (not ours): hands out the direct-access pinpad bound to the host's callbacks.
package br.com.setis.sunmi.bibliotecapinpad;

import br.com.setis.sunmi.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;

public class GestaoBibliotecaPinpad
{
    public static AcessoDiretoPinpad obtemInstanciaAcessoDiretoPinpad(InterfaceUsuarioPinpad aUsuario)
            throws BibliotecaPinpadNaoEncontradaExcecao
    {
        if (aUsuario == null)
            throw new BibliotecaPinpadNaoEncontradaExcecao("InterfaceUsuarioPinpad nula");
        return new AcessoDiretoPinpad(aUsuario);
    }
}
