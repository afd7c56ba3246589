/*
 * Numbers the column names by their position and serves them as streams. getColumns maps each
 * index through List.get, so a repeated index repeats its column, and an index outside 0 to
 * count−1 throws IndexOutOfBoundsException once the stream is consumed.
 */
package net.ralsania.datatable;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class DataTableMeta
{
    private final List <DataTableColumnMeta> columns;

    public DataTableMeta (final String... aColumnNames)
    {
        columns = IntStream.range (0, aColumnNames.length)
                           .mapToObj (i -> new DataTableColumnMeta (i, aColumnNames[i]))
                           .toList ();
    }

    public Stream <DataTableColumnMeta> getAllColumns ()
    {
        return columns.stream ();
    }

    /** The columns at the given indexes, in the order given. */
    public Stream <DataTableColumnMeta> getColumns (final int... aIndexes)
    {
        return Arrays.stream (aIndexes).mapToObj (columns::get);
    }
}
