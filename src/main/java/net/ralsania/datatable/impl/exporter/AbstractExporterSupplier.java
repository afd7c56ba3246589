package net.ralsania.datatable.impl.exporter;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

public abstract class AbstractExporterSupplier
{
    private final List <FileInfo> fileInfos;

    protected AbstractExporterSupplier (final List <FileInfo> aFileInfos)
    {
        fileInfos = aFileInfos;
    }

    /** An exporter for the file, or null when this supplier does not serve its format. */
    public abstract @Nullable IDataTableExporter getDataTableExporter (String aFileName, @Nullable FileInfo aInfo);

    /** With a format given, whether it is one of ours; otherwise whether the file name has one of our extensions. */
    protected boolean canProvideExporterFor (final String aFileName, final @Nullable FileInfo aInfo)
    {
        // A given format wins over the file name: "sales" with xlsx is served, "sales.xlsx" with a
        // CSV format is not. contains uses value equality, so an equal new FileInfo matches.
        if (aInfo != null)
            return fileInfos.contains (aInfo);
        return fileInfos.stream ().anyMatch (fi -> fi.matches (aFileName));
    }
}
