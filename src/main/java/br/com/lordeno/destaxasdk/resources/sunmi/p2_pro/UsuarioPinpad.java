package br.com.lordeno.destaxasdk.resources.sunmi.p2_pro;

import android.app.Activity;
import android.app.AlertDialog;

import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;
import br.com.lordeno.destaxasdk.resources.utils.Utils;
import br.com.setis.sunmi.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.LedsContactless;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.Menu;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.TipoNotificacao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Callback from the Sunmi library. It turns pinpad messages into display lines and shows menus as
 * dialogs.
 */
public class UsuarioPinpad implements InterfaceUsuarioPinpad {

    public UsuarioPinpad(P2ProPinpad aPinpad)
    {
        mPinpad = aPinpad;
    }

    private P2ProPinpad mPinpad;
    @Override
    public void mensagemNotificacao(String s, TipoNotificacao tipoNotificacao) {
        SDKLogs.trace("mensagemNotificacao = "+s);

        List<String> lines = new ArrayList<>();


        // Splits after the first ':' and keeps the colon. For example, "APP SELECIONADO: VISA"
        // becomes "APP SELECIONADO:" and " VISA". Without ':', the first line is empty.
        if(s.contains("SELECIONADO")) {
            int index = s.indexOf(":");
            lines.add(s.substring(0, index + 1));

            lines.add(s.substring(index + 1));

        }else
        if(s.contains("TABELAS"))
        {
            // For example, "CARREGANDO TABELAS" becomes "CARREGANDO " and "TABELAS".
            int index = s.indexOf("TABELAS");
            lines.add(s.substring(0, index));
            lines.add(s.substring(index));
        }
        else{
            lines.addAll(Utils.splitLines16(s));
        }

        // An empty split queues nothing.
        if(lines.size() <= 0)
            return;

        mPinpad.mPinpadDisplayQueueManager.add(lines, 0);

    }

    public void notificacaoCapturaPin(NotificacaoCapturaPin notificacaoCapturaPin) {



        List<String> message = new ArrayList<>();
        String captureMessage = notificacaoCapturaPin.obtemMensagemCapturaPin();



        // The message must contain "senha" in any case. Otherwise the index is -1 and substring
        // throws.
        int index = captureMessage.toLowerCase().indexOf("senha");
        message.add(Utils.makeLength(captureMessage.substring(0, index),18));
        StringBuilder line1 = new StringBuilder();

        // A tail of 6 or more characters gets its own line and the asterisks go on a third line. A
        // shorter tail prefixes them, so "senha" with 4 digits gives "senha****".
        if(captureMessage.substring(index).length()>=6) {
            message.add(Utils.makeLength(captureMessage.substring(index).trim(),18));
        }else
            line1 = new StringBuilder(captureMessage.substring(index).trim());

        for (int i = 0; i < notificacaoCapturaPin.obtemQuantidadeDigitosPin(); i++) {
                line1.append("*");
        }
        message.add(line1.toString());
        mPinpad.mPinpadDisplayQueueManager.add(message, 0);
    }

    @Override
    public void menu(Menu menu) {

        SDKLogs.trace("Menu = " + menu.obtemTituloMenu());
        List<String> items = menu.obtemOpcoesMenu();
        for (int i = 0; i < items.size(); i++) {
            SDKLogs.trace("Menu Item = " + i + " " + items.get(i));
        }
        SDKLogs.trace("Menu timeout = " + menu.obtemTimeout());

        int indexMenuSelected = showDialog(menu.obtemTituloMenu(), menu.obtemOpcoesMenu(), menu.obtemTimeout());

        Menu.MenuCallback menuCallback = menu.obtemMenuCallback();
        // The library expects a 1-based option, so the 0-based dialog index is shifted; no pick
        // (-1) gives 0.
        menuCallback.informaOpcaoSelecionada(indexMenuSelected + 1);

    }

    int mSelectedItem = 0;
    private AlertDialog mMenuDialog;

    /**
     * Blocks the calling thread until the dialog releases the semaphore. It must not run on the UI
     * thread, because the posted Runnable would then never run. Returns -1 when nothing was picked.
     */
    private int showDialog(final String title, List<String> lstOptions, int timeout) {
        final Activity activity = mPinpad.mActivity;

        // Created before the dialog is posted, so an early release is never lost. The dialog's
        // listeners release this one only, never the semaphore of a menu shown after it.
        final Semaphore menuSemaphore = semaphore = new Semaphore(0);
        this.mSelectedItem = -1;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CharSequence[] options = lstOptions.toArray(new String[lstOptions.size()]);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

                dialogBuilder.setTitle( title);
                    dialogBuilder.setItems(options, (dialog, item) -> {

                        SDKLogs.trace("CLICK ITEM INDEX = " + item);
                        // A click and the following dismiss may both release. The extra permit
                        // dies with this semaphore.
                        mSelectedItem = item;
                        menuSemaphore.release();
                    });
                    mMenuDialog = dialogBuilder.create();
                    // Dismissing or cancelling without a pick leaves mSelectedItem at -1, so no
                    // option is reported.
                    mMenuDialog.setOnDismissListener(dialog -> {
                        menuSemaphore.release();
                    });
                    mMenuDialog.setOnCancelListener(dialog -> {
                        menuSemaphore.release();
                    });
                    mMenuDialog.show();
                }
            });

        } else {
            // No Activity to show the menu on: nothing is picked.
            menuSemaphore.release();
        }

        SDKLogs.trace("BEFORE ITEM INDEX = " + mSelectedItem);

                // blocks until the user picks an option or the dialog goes away
                try {
                    menuSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Kept for the caller, e.g. a cancelled transaction; nothing is picked.
                    Thread.currentThread().interrupt();
                }
            semaphore = null;
        mMenuDialog = null;
        return this.mSelectedItem;
    }

    private Semaphore semaphore;

    @Override
    public void ledsProcessamentoContactless(LedsContactless ledsContactless) {
        // The contactless LEDs are only logged and never shown.
        for (int led : ledsContactless.checaLedsAcesos())
            SDKLogs.trace("Led contactless == " + led);

    }
}
