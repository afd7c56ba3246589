package net.ralsania.datatable;

import lombok.Value;

/**
 * Immutable; two columns are equal only when both index and name match.
 */
@Value
public class DataTableColumnMeta
{
    /** Position of the column in its table. */
    int index;
    String name;
}
