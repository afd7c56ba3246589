/*
 * Static helper; isEmptyOrNull treats a null int array like an empty one.
 */
package net.ralsania.datatable.help;

import org.jspecify.annotations.Nullable;

public final class CDT
{
    private CDT ()
    {
    }

    public static boolean isEmptyOrNull (final int @Nullable [] aArray)
    {
        return aArray == null || aArray.length == 0;
    }
}
