/*
 * A typed cell value. getValueAsString turns a null value into the text "null", and
 * isMissingOrInvalid groups the two kinds without usable data.
 */
package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

public interface IDataValue
{
    DataType getType ();

    @Nullable
    Object getValue ();

    default String getValueAsString ()
    {
        return String.valueOf (getValue ());
    }

    default boolean isMissingOrInvalid ()
    {
        return getType () == DataType.MISSING || getType () == DataType.INVALID;
    }
}
