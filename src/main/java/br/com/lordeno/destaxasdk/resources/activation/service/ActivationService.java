/*
 * Runs one activation as a blocking sequence on the calling thread. It consults the subscription,
 * checks that it holds a DRIVER licence, builds an ActivateRequest, shows the company dialog and
 * blocks on a queue until the dialog answers, then confirms and passes the terminal data to
 * LordenoSDK.onTransactionDone. doConfirmActivate and doAbort reach the waiting activation only
 * through the volatile pendingAnswer queue, which is set just before the dialog is shown and
 * cleared when activate returns. Refusals are caught, reported through onProgress and turned into
 * a result code for the caller.
 */
package br.com.lordeno.destaxasdk.resources.activation.service;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import br.com.lordeno.destaxasdk.LordenoSDK;
import br.com.lordeno.destaxasdk.LordenoSDKConst;
import br.com.lordeno.destaxasdk.resources.activation.dto.ActivateConsultResponse;
import br.com.lordeno.destaxasdk.resources.activation.dto.ActivateRequest;
import br.com.lordeno.destaxasdk.resources.activation.dto.OperatingSystem;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.ActivationGenericException;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.LicenceAvailableException;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.NoLicenceDriverException;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.NoSubscriptionException;
import br.com.lordeno.destaxasdk.resources.activation.presentation.ActivationPresentation;
import br.com.lordeno.destaxasdk.resources.activation.repository.ActivationRepository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Activates the terminal against the licence service. activate() runs on the SDK's worker thread:
 * it consults the subscription, shows the company dialog and waits for the operator's answer,
 * confirms, and hands the terminal data to LordenoSDK.onTransactionDone, which stores it. The
 * do* methods are called from the dialogs on the UI thread.
 */
public class ActivationService
{
    /**
     * The processing type this SDK activates: the subscription must hold a licence for it.
     */
    public static final String PROCESSING_TYPE = "DRIVER";

    // Put in the answer queue by doAbort.
    private static final Object ABORT = new Object();

    private final ActivationRepository repository;
    private final LordenoSDK lordenoSDK;
    /**
     * The activity the company dialog is shown on.
     */
    private final Activity activity;

    // The queue the running activation waits on for the company dialog's answer (the confirmed
    // ActivateRequest or ABORT); null while no activation waits.
    private volatile BlockingQueue<Object> pendingAnswer;

    public ActivationService(ActivationRepository repository, LordenoSDK lordenoSDK, Activity activity)
    {
        this.repository = repository;
        this.lordenoSDK = lordenoSDK;
        this.activity = activity;
    }

    /**
     * Returns LordenoSDKConst.kTransacaoConcluida (2003) once the terminal is activated and its
     * data stored, kAbortCancelamentoOperador (-8) when the operator cancels the company dialog or
     * the worker is interrupted, and kAbortTransacaoCancelada (-11) on a refusal, after its message
     * went to onProgress.
     */
    public int activate(String document, String subscription, String androidId, String macHash, String version)
    {
        // A fresh queue for each call, so an answer meant for an earlier activation lands in that
        // one's queue and cannot reach this one.
        BlockingQueue<Object> answer = new LinkedBlockingQueue<>();
        try
        {
            // A null or blank subscription is refused before any request; the exception has no
            // cause, so its own message goes to onProgress.
            if (subscription == null || subscription.trim().isEmpty()) throw new NoSubscriptionException();

            lordenoSDK.onProgress("CONSULTANDO ASSINATURA...");
            // Any refusal from the service leaves here as one of the four activation exceptions,
            // which are caught below.
            ActivateConsultResponse consult = repository.consult(document, subscription.trim());
            // A null list counts as a missing licence.
            if (consult.getProcessing_types() == null || !consult.getProcessing_types().contains(PROCESSING_TYPE))
                throw new NoLicenceDriverException();

            ActivateRequest request = new ActivateRequest();
            request.setCompany_name(consult.getSocial_reason());
            // Falls back to the typed document when the service returns no identifier.
            request.setIdentifier(consult.getIdentifier() != null ? consult.getIdentifier() : document);
            request.setSubscription_code(subscription.trim());
            request.setHost_name(androidId);
            request.setHost_mac(macHash);
            request.setTerminal_type(Build.MODEL);
            request.setProcessing_type(PROCESSING_TYPE);
            request.setClient_version(version);
            request.setOperational_system(OperatingSystem.ANDROID);

            // Published before the dialog is shown, so an OK or Cancel pressed at once already
            // finds the queue.
            pendingAnswer = answer;
            new ActivationPresentation(activity, document, this).showCompanyInformation(request);
            // Blocks until doConfirmActivate or doAbort offers an answer; an interrupt goes to the
            // InterruptedException handler, which returns -8.
            Object choice = answer.take();
            pendingAnswer = null;
            // Compared by identity with the private ABORT object; anything else is the confirmed
            // request.
            if (choice == ABORT) return LordenoSDKConst.kAbortCancelamentoOperador;

            lordenoSDK.onProgress("ATIVANDO TERMINAL...");
            // Confirms the request the dialog passed back, which is not necessarily the one built
            // above.
            JsonObject terminal = repository.confirm((ActivateRequest) choice);

            HashMap<String, String> terminalData = new HashMap<>();
            terminalData.put("cnpj_cpf", document);
            // A missing, null or non-primitive field throws ActivationGenericException, so the
            // call returns -11 and nothing is stored. A number such as 123 is stored as "123".
            terminalData.put("estabelecimento", requireString(terminal, "estabelecimento"));
            terminalData.put("loja", requireString(terminal, "loja"));
            terminalData.put("terminal", requireString(terminal, "terminal"));
            // The company name comes from the confirmed request, as the dialog returned it.
            terminalData.put("razaosocial", ((ActivateRequest) choice).getCompany_name());
            // Passing the map to onTransactionDone is what stores the terminal data; it happens
            // before the success message and the return.
            lordenoSDK.onTransactionDone(terminalData);

            lordenoSDK.onProgress("TERMINAL ATIVADO");
            return LordenoSDKConst.kTransacaoConcluida;
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that take() cleared, so the code that owns the worker
            // thread can still see it.
            Thread.currentThread().interrupt();
            return LordenoSDKConst.kAbortCancelamentoOperador;
        }
        catch (NoSubscriptionException | NoLicenceDriverException | LicenceAvailableException
               | ActivationGenericException e)
        {
            // A server refusal: its message (kept as the cause by the fixed-message exceptions).
            // Otherwise the exception's own message.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            // For a fixed-message exception the server's text is in the cause: a
            // NoSubscriptionException mapped from a refusal reports that refusal's message.
            Log.d("Mobile SDK", String.format("Activation refused: %s", message));
            lordenoSDK.onProgress(message);
            return LordenoSDKConst.kAbortTransacaoCancelada;
        }
        finally
        {
            // Cleared on every exit path, including exceptions not caught here, so a later doAbort
            // goes straight to onAbort instead of into a queue nobody reads.
            pendingAnswer = null;
        }
    }

    /**
     * OK on the subscription dialog: starts the activation as LordenoSDK.activateTerminal does.
     */
    public void doStartActivate(String document, String subscription)
    {
        try
        {
            lordenoSDK.activateTerminal(document, subscription);
        }
        catch (IllegalArgumentException e)
        {
            // Already reported through onAbort(-100); not rethrown on the UI thread.
            Log.d("Mobile SDK", String.format("Activation not started: %s", e.getMessage()));
        }
    }

    /**
     * OK on the company dialog: the waiting activation goes on to confirm this request.
     */
    public void doConfirmActivate(ActivateRequest activateRequest)
    {
        // Read once into a local, so the worker clearing the field between the test and the offer
        // cannot make it null.
        BlockingQueue<Object> answer = pendingAnswer;
        // The queue is unbounded, so offer always succeeds; a second answer stays in the queue
        // unread.
        if (answer != null) answer.offer(activateRequest);
        else Log.d("Mobile SDK", "doConfirmActivate: no activation is waiting");
    }

    /**
     * Cancel on either dialog: the waiting activation ends with -8; from the subscription dialog,
     * where nothing runs yet, the operator's cancel is reported straight away.
     */
    public void doAbort()
    {
        BlockingQueue<Object> answer = pendingAnswer;
        // With no activation waiting, the cancel is reported directly as onAbort(-8).
        if (answer != null) answer.offer(ABORT);
        else lordenoSDK.onAbort(LordenoSDKConst.kAbortCancelamentoOperador);
    }

    private static String requireString(JsonObject json, String key)
    {
        // get returns null for an absent key; a JSON null, an object and an array are also
        // refused.
        JsonElement value = json.get(key);
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) throw new ActivationGenericException();
        // A string, number or boolean comes back in its string form.
        return value.getAsString();
    }
}
