/*
 * Holds the reply to an activation consult: an identifier, a social_reason and a list of
 * processing types, with getters, setters and a readable toString. The field names match the JSON
 * keys, so Gson fills them directly when this class is given as responseType.
 */
package br.com.lordeno.destaxasdk.resources.activation.dto;

import java.io.Serializable;
import java.util.List;

public class ActivateConsultResponse implements Serializable {

    private String identifier;
    private String social_reason;
    private List<String> processing_types;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSocial_reason() {
        return social_reason;
    }

    public void setSocial_reason(String social_reason) {
        this.social_reason = social_reason;
    }

    public List<String> getProcessing_types() {
        return processing_types;
    }

    public void setProcessing_types(List<String> processing_types) {
        this.processing_types = processing_types;
    }

    @Override
    public String toString() {
        // Values are wrapped in single quotes, so this output is meant for logs and is not JSON.
        return "{" +
                "identifier='" + identifier + '\'' +
                ", social_reason='" + social_reason + '\'' +
                ", processing_types=" + processing_types +
                '}';
    }

}
