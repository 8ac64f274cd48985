// Stand-in for the P2 Pro's pinpad library (not ours): the pinpad library could not be reached.
package br.com.setis.sunmi.bibliotecapinpad.definicoes;

public class BibliotecaPinpadNaoEncontradaExcecao extends Exception
{
    public BibliotecaPinpadNaoEncontradaExcecao(String aMessage)
    {
        super(aMessage);
    }
}
