/*
 * Shows a list dialog and signals a waiting thread through the pinpad's semaphore. Running it
 * builds an AlertDialog from the list. A click stores the chosen index in pinpad.selectedItemIndex
 * and releases the semaphore. Dismissing or cancelling the dialog also releases it. The semaphore
 * is read once at the start of run, so the listeners always release that same instance. Like any
 * Android dialog, it must run on a thread with a Looper, normally the activity's UI thread.
 */
package br.com.lordeno.destaxasdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import br.com.lordeno.destaxasdk.resources.sunmi.p2_pro.UsuarioPinpad;
import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;

import java.util.List;
import java.util.concurrent.Semaphore;

public final class ItemListDialog implements Runnable {

    public final List list;
    public final Activity activity;
    public final String title;
    public final UsuarioPinpad pinpad;

    public ItemListDialog(
        final UsuarioPinpad pinpad,
        final List list,
        final Activity activity,
        final String title
    ) {
        this.pinpad = pinpad;
        this.list = list;
        this.activity = activity;
        this.title = title;
    }

    @Override
    public final void run(){

        // The elements are copied into a String array, so every entry must be a String or toArray
        // throws ArrayStoreException.
        CharSequence[] dialogList = (CharSequence[]) list.toArray(new String[list.size()]);
        // The listeners release this menu's semaphore only, never that of a menu shown after it.
        final Semaphore menuSemaphore = pinpad.semaphore;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder.setTitle(this.title);

        builder.setItems(dialogList, (DialogInterface dialog, int which) -> {
            SDKLogs.trace("CLICK ITEM INDEX = " + which);
            // Cancel and dismiss leave selectedItemIndex untouched, so after those it still holds
            // whatever value it had before.
            pinpad.selectedItemIndex = which;
            Semaphore semaphore = menuSemaphore;
            if (semaphore != null) {
                semaphore.release();
            }
        });

        // The new dialog replaces any earlier reference in pinpad.dialog. The listeners below are
        // attached to it before show is called.
        pinpad.dialog = builder.create();

        ((Dialog) pinpad.dialog).setOnDismissListener((@SuppressWarnings("unused") final DialogInterface d) -> {
            Semaphore semaphore = menuSemaphore;
            if (semaphore != null) {
                semaphore.release();
            }
        });

        ((Dialog) pinpad.dialog).setOnCancelListener((@SuppressWarnings("unused") final DialogInterface d) -> {
            // Quando clicar fora da telinha
            Semaphore semaphore = menuSemaphore;
            if (semaphore != null) {
                semaphore.release();
            }
        });

        ((Dialog) pinpad.dialog).show();

    }

}
