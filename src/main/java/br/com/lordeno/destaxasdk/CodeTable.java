/*
 * Holds the fixed codes 1 to 8 and maps a code to its zero-based index.
 */
package br.com.lordeno.destaxasdk;

/**
 * Tabela de codigos e conversao para o indice correspondente
 */
public final class CodeTable
{
    public static final int[] codes = {1, 2, 3, 4, 5, 6, 7, 8};

    public static int[] copyCodes(int count)
    {
        int result[] = new int[count];

        System.arraycopy(CodeTable.codes, 0, result, 0, count);

        return result;
    }

    public static int toIndex(int code)
    {
        // Code 0 throws; any other code maps to code minus one, so 3 gives 2.
        if (code != 0)
        {
            return code - 1;
        }

        throw new NullPointerException();
    }
}
