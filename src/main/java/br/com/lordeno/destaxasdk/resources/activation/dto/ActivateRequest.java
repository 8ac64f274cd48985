/*
 * Carries the data for an activation request and serializes itself as JSON in toString.
 * HttpClientPostDefault sends that JSON when an instance is the POST body. ActivationPresentation
 * shows company_name to the user, but toString does not write it into the JSON.
 */
package br.com.lordeno.destaxasdk.resources.activation.dto;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateRequest {

    private String company_name;
    private String identifier;
    private String subscription_code;
    private String host_name;
    private String host_mac;
    private String terminal_type;
    private String processing_type;
    private String client_version;
    /**
     * Written under the key "operating_system", which differs from the field name.
     */
    private OperatingSystem operational_system;

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSubscription_code() {
        return subscription_code;
    }

    public void setSubscription_code(String subscription_code) {
        this.subscription_code = subscription_code;
    }

    public String getHost_name() {
        return host_name;
    }

    public void setHost_name(String host_name) {
        this.host_name = host_name;
    }

    public String getHost_mac() {
        return host_mac;
    }

    public void setHost_mac(String host_mac) {
        this.host_mac = host_mac;
    }

    public String getTerminal_type() {
        return terminal_type;
    }

    public void setTerminal_type(String terminal_type) {
        this.terminal_type = terminal_type;
    }

    public String getProcessing_type() {
        return processing_type;
    }

    public void setProcessing_type(String processing_type) {
        this.processing_type = processing_type;
    }

    public String getClient_version() {
        return client_version;
    }

    public void setClient_version(String client_version) {
        this.client_version = client_version;
    }

    public OperatingSystem getOperational_system() {
        return operational_system;
    }

    public void setOperational_system(OperatingSystem operational_system) {
        this.operational_system = operational_system;
    }

    @Override
    public String toString() {

        // org.json drops a key whose value is null, so any unset field is left out of the output
        // instead of being sent as null.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("identifier", getIdentifier());
            jsonObject.put("subscription_code", getSubscription_code());
            jsonObject.put("host_name", getHost_name());
            jsonObject.put("host_mac", getHost_mac());
            jsonObject.put("terminal_type", getTerminal_type());
            jsonObject.put("processing_type", getProcessing_type());
            jsonObject.put("client_version", getClient_version());
            // The enum constant is written as its name, so ANDROID becomes "ANDROID".
            jsonObject.put("operating_system", getOperational_system());
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.e("Mobile SDK", "Error converting ActivateRequest to JSON", e);
            return new JSONObject().toString();
        }

    }

}
