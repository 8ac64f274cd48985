package br.com.lordeno.destaxasdk.resources.utils.pinpad;

/**
 * Contract that turns one command byte array into a response byte array.
 */
public interface PPCommandRunner {
    byte[] runCommand(byte[] result);
}
