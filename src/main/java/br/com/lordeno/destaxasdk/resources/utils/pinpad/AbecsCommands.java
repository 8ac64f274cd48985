/*
 * Holds standard ASCII control-character codes as int constants, used as single-byte markers for
 * pinpad message framing and replies.
 */
package br.com.lordeno.destaxasdk.resources.utils.pinpad;

public class AbecsCommands {

    public static final int kEOT = 4;
    public static final int kACK = 6;
    public static final int kDC3 = 19;
    public static final int kNAK = 21;
    public static final int kSYN = 22;
    public static final int kETB = 23;
    public static final int kCAN = 24;

}
