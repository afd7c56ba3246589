package net.ralsania.datatable.exporter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

public interface IDataTableExporter
{
    /** Export the given columns of the table, or all of them when none are given. */
    void export (IDataTable aTable,
                 FileInfo aInfo,
                 @Nullable Map <Property, String> aProperties,
                 Path aPath,
                 int... aColumns) throws IOException;

    /** The settings a host shows the user. */
    List <Property> getProperties ();

    /**
     * A listener that calls abort on an event asks the running export to stop.
     */
    void addExportProgressListener (Consumer <ExportProgressEvent> aListener);
}
