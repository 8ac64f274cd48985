/*
 * Operating systems an ActivateRequest can report, serialized by constant name.
 */
package br.com.lordeno.destaxasdk.resources.activation.dto;

public enum OperatingSystem {
    WINDOWS,
    LINUX,
    ANDROID,
    RASPBERRY,
    NAO_APLICAVEL,
}
