package net.ralsania.datatable.provider.xlsx;

import net.ralsania.datatable.io.FileInfo;

/** Supplier of the xlsx reader; the reader itself is not part of this project, only its format is. */
public class ExcelProviderSupplier
{
    /**
     * Formats compare by value, so an equal copy of this one matches too.
     */
    public static final FileInfo FI_XLSX = new FileInfo ("Excel Workbook", "xlsx");
}
