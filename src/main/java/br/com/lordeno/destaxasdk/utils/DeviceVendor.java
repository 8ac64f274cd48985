/*
 * Lists the terminal makers that DeviceSupported ties to its constants; the ANDROID and NONE
 * constants both use NONE.
 */
package br.com.lordeno.destaxasdk.utils;

/**
 * Maker of the terminal the SDK runs on; NONE for a plain Android device.
 */
public enum DeviceVendor
{
    GERTEC,
    SUNMI,
    VERIFONE,
    NONE
}
