/*
 * Shows the two activation dialogs and passes the user's choices to ActivationService.
 * requestSubscriptionNumber asks for a subscription number and passes it, with the stored
 * document, to doStartActivate. showCompanyInformation shows the company name and identifier from
 * an ActivateRequest and passes that request to doConfirmActivate when the user taps OK. In both
 * dialogs, Cancelar calls doAbort.
 */
package br.com.lordeno.destaxasdk.resources.activation.presentation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.lordeno.destaxasdk.R;
import br.com.lordeno.destaxasdk.resources.activation.dto.ActivateRequest;
import br.com.lordeno.destaxasdk.resources.activation.service.ActivationService;

public class ActivationPresentation {

    private final Activity mActivity;

    private final ActivationService activationService;

    private final String document;

    public ActivationPresentation(Activity activity, String document, ActivationService activationService) {
        this.mActivity = activity;
        this.document = document;
        this.activationService = activationService;
    }

    public void requestSubscriptionNumber() {

        // Posted to the UI thread so this method can be called from a background thread, such as
        // one doing the HTTP work. Dialogs must be built on the UI thread.
        mActivity.runOnUiThread(() -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            LayoutInflater inflater = mActivity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_activation, null);

            // The dialog is not cancelable, so back presses and outside taps cannot close it; it
            // closes only through OK or Cancelar.
            builder.setCancelable(false);
            builder.setView(dialogView)
                    .setPositiveButton("OK", (dialog, id) -> {
                        EditText sub = dialogView.findViewById(R.id.txtSubscriptionNumber);
                        // If the field is not found, the dialog closes with no service call. An
                        // empty field passes an empty string to doStartActivate.
                        if (sub != null) {
                            String subscriptionNumber = sub.getText().toString();
                            activationService.doStartActivate(document, subscriptionNumber);
                        }
                    })
                    .setNegativeButton("Cancelar", (dialog, id) -> {
                        // doAbort runs before the dialog is cancelled.
                        activationService.doAbort();
                        dialog.cancel();
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        });

    }

    public void showCompanyInformation(ActivateRequest activateRequest) {

        // Posted to the UI thread, like requestSubscriptionNumber, so this can follow background
        // work.
        mActivity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);

            LayoutInflater inflater = mActivity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_company_information, null);

            TextView tvCompanyName = dialogView.findViewById(R.id.tvCompanyNameValue);
            TextView tvCompanyDocument = dialogView.findViewById(R.id.tvCompanyDocumentValue);

            tvCompanyName.setText(activateRequest.getCompany_name());
            tvCompanyDocument.setText(activateRequest.getIdentifier());

            // OK passes back the same ActivateRequest that was displayed, unchanged.
            builder.setView(dialogView)
                    .setPositiveButton("OK", (dialog, id) -> activationService.doConfirmActivate(activateRequest))
                    .setNegativeButton("Cancelar", (dialog, id) -> {
                        activationService.doAbort();
                        dialog.cancel();
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

}
