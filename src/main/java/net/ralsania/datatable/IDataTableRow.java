/*
 * One row's cells by column index; a cell may be null.
 */
package net.ralsania.datatable;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

public interface IDataTableRow
{
    @Nullable
    IDataValue getDataValue (int aColumn);
}
