package br.com.lordeno.destaxasdk.resources.interfaces;

import android.content.Context;

/**
 * Support class for one device; a subclass reports whether it matches the running device and
 * supplies its printer and pinpad.
 */
public abstract class Resource {

    /**
     * Null when the no-argument constructor is used.
     */
    protected Context context;
    protected String is_mac_pinpad;

    public Resource() {

    }

    public Resource(Context context){
        this.context = context;
    }

    /**
     * Verifica se o resource esta disponivel para uso
     * @return Boolean
     */
    public boolean isAvailable(){
        // Default reports unavailable, so a subclass that does not override this is never reported
        // available.
        return false;
    }

    /**
     * Retorna a versão do Resource
     * @return String
     */
    public abstract String getVersion();

    /**
     * Retorna o nome do Resource
     * @return String
     */
    public abstract String getName();

    /**
     * Retorna o objeto Printer
     * @return Retorna null caso não possua uma impressora, caso contrário espera uma implementação
     * da interface {@link Printer} definida pela bilioteca
     */
    public abstract Printer getPrinter();

    /**
     * Retorna o objeto PinPad
     * @return Retorna null caso não possua um PinPad, caso contrário espera uma implementação da interface {@link PinPad}
     * definida pela bilioteca
     */
    public abstract PinPad getPinPad(Context ao_context, String as_mac_pinpad);
}
