/*
 * Callback contract for a transaction run: the caller implements it to receive configuration,
 * start, progress text, the final response map, aborts, dynamic-field requests and errors, PIN-pad
 * display and keyboard events, and the end notice.
 */
package br.com.lordeno.destaxasdk;

import java.util.HashMap;
import java.util.List;

//region Transaction listener
public interface LordenoSDKTransactionListener {
    void onConfig();
    void onBegin();
    void onProgress(String as_title);
    void onProgress(String as_title, String as_message);
    void onBeforeDone();
    void onTransactionDone(HashMap<String, String> api_response);
    void onAbort(int an_code);
    boolean onRequestDynamicField(HashMap<String, String> field_info);
    void onDynamicFieldError(String as_error_message);
    void onShowPinpad(boolean inicializacao_sdk);
    void onDisplayPinpadMessage(List<String> healthCodes);
    void onSetKeyboard();
    void onEnd();
}
//endregion
