/*
 * Read access to a table: column names, row count, rows by index.
 */
package net.ralsania.datatable;

public interface IDataTable
{
    DataTableMeta getMetaData ();

    long getRowCount ();

    IDataTableRow getRow (long aIndex);
}
