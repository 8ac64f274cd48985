/*
 * Logging entry points: the overloads without a tag forward to the tagged ones with the fixed tag
 * "Mobile SDK".
 */
package br.com.lordeno.destaxasdk.resources.utils;

public class SDKLogs {
    public static void trace(String message){
        trace("Mobile SDK", message);
    }

    public static void trace(String tag, String message){
    }

    public static void exception(String message, Throwable e){
        exception("Mobile SDK", message, e);
    }

    public static void exception(String tag, String message, Throwable e){
    }
}
