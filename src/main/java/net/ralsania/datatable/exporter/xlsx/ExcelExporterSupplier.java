/*
 * Supplies the XLSX exporter: it registers only the XLSX file info with the base supplier, and
 * returns a new exporter when the base check accepts the file name and info, otherwise null.
 */
package net.ralsania.datatable.exporter.xlsx;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.xlsx.ExcelProviderSupplier;

import org.jspecify.annotations.Nullable;

public class ExcelExporterSupplier extends AbstractExporterSupplier
{

    private static final List<FileInfo> XLSX_ONLY = List.of(ExcelProviderSupplier.FI_XLSX);

    public ExcelExporterSupplier ()
    {
        super(XLSX_ONLY);
    }

    @Override
    public @Nullable IDataTableExporter getDataTableExporter (String aFileName, @Nullable FileInfo aInfo)
    {
        // Each accepted call builds a fresh exporter, so per-instance settings such as its event
        // block size are not shared between callers.
        if (canProvideExporterFor(aFileName, aInfo))
            return new ExcelTableExporter();
        return null;
    }
}
