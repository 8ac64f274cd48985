// Stand-in for the P2 Pro's pinpad library (not ours): a menu the pinpad asks the host to show; the pick goes back through MenuCallback.
package br.com.setis.sunmi.bibliotecapinpad.definicoes;

import java.util.ArrayList;
import java.util.List;

public class Menu
{
    public interface MenuCallback
    {
        /** aOpcao: 1-based option, 0 for none. */
        void informaOpcaoSelecionada(int aOpcao);
    }

    private final String mTitulo;
    private final List<String> mOpcoes;
    private final int mTimeout;
    private final MenuCallback mCallback;

    public Menu(String aTitulo, List<String> aOpcoes, int aTimeout, MenuCallback aCallback)
    {
        mTitulo = aTitulo;
        mOpcoes = new ArrayList<>(aOpcoes);
        mTimeout = aTimeout;
        mCallback = aCallback;
    }

    public String obtemTituloMenu()
    {
        return mTitulo;
    }

    public List<String> obtemOpcoesMenu()
    {
        return mOpcoes;
    }

    public int obtemTimeout()
    {
        return mTimeout;
    }

    public MenuCallback obtemMenuCallback()
    {
        return mCallback;
    }
}
