/*
 * Builds a three-row sample table and exports it, as a host would, through the supplier chosen by
 * the output file's name. main checks the arguments, gets the exporter, puts the optional
 * sheet-name and append arguments into the settings map, prints every progress event and exits
 * with code 1 on any failure. ListTable serves rows of plain Java objects and wraps each cell in a
 * Value whose DataType follows the object's class. The test class reuses TABLE as its shared
 * fixture.
 */
package net.ralsania.datatable.exporter.xlsx;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.xlsx.ExcelProviderSupplier;
import net.ralsania.datatable.values.DataType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Stands in for the host application: it builds a table, asks the supplier for an exporter by file
 * name and exports to it. Arguments: {@code <output file> [sheet name] [append: true|false]}.
 */
public class ExcelExportExample
{
    /**
     * Four columns. The Pears row has a null price, which Value types as MISSING, and the whole
     * numbers are Long literals, so they type as LONG rather than INVALID.
     */
    public static final IDataTable TABLE = new ListTable (new DataTableMeta ("Product", "Units", "Price", "In stock"),
                                                          List.of (new Object[] { "Apples", 12L, 0.5, true },
                                                                   new Object[] { "Pears", 7L, null, false },
                                                                   new Object[] { "Plums", 30L, 1.25, true }));

    public static void main (final String[] args)
    {
        // Without an output path there is no file name to pick a format from, so the program stops
        // before touching any file.
        if (args.length == 0)
        {
            System.err.println ("Usage: <output file> [sheet name] [append: true|false]");
            System.exit (1);
        }
        final Path path = Path.of (args[0]);
        // No FileInfo is passed, so the format is inferred from args[0] alone; the test shows
        // "Sales.XLSX" accepted and "sales.csv" refused.
        final IDataTableExporter exporter = new ExcelExporterSupplier ().getDataTableExporter (args[0], null);
        if (exporter == null)
        {
            System.err.println ("Format not supported: " + args[0]);
            System.exit (1);
        }
        final Map <Property, String> properties = new HashMap <> ();
        // Only settings given on the command line go into the map; absent keys are left for the
        // exporter to resolve.
        if (args.length > 1)
            properties.put (ExcelTableExporter.SHEET_NAME, args[1]);
        if (args.length > 2)
            properties.put (ExcelTableExporter.APPEND, args[2]);
        // Prints each event as it is fired, e.g. "ROW_EXPORTED at row 2"; this listener never
        // aborts.
        exporter.addExportProgressListener (e -> System.out.println (e.getType () + " at row " + e.getRowIndex ()));
        try
        {
            // No column indexes are passed, which per the exporter interface exports every column.
            exporter.export (TABLE, ExcelProviderSupplier.FI_XLSX, properties, path);
        }
        catch (final IOException ex)
        {
            // A write error and a listener's abort both arrive here as IOException.
            System.err.println ("Export failed: " + ex.getMessage ());
            System.exit (1);
        }
        System.out.println ("Wrote " + path.toAbsolutePath ());
    }

    /** A table over rows of plain Java values. */
    @RequiredArgsConstructor
    public static class ListTable implements IDataTable
    {
        /**
         * Lombok's getter supplies getMetaData for IDataTable.
         */
        @Getter
        private final DataTableMeta metaData;
        /**
         * Each array is one row, indexed by column; the list is kept as given, not copied.
         */
        private final List <Object[]> rows;

        @Override
        public long getRowCount ()
        {
            return rows.size ();
        }

        @Override
        public IDataTableRow getRow (final long aIndex)
        {
            // Returns a lambda, since IDataTableRow has a single method. The cell is looked up
            // each time getDataValue is called, so a bad column index throws then, not here. The
            // long index is narrowed to int, which List.get needs.
            return aColumn -> new Value (rows.get ((int) aIndex)[aColumn]);
        }
    }

    /** Typed by its Java class: String, Long, Double, Boolean; null is MISSING, any other class INVALID. */
    @RequiredArgsConstructor
    private static class Value implements IDataValue
    {
        /**
         * The getter also implements IDataValue.getValue.
         */
        @Getter
        private final @Nullable Object value;

        @Override
        public DataType getType ()
        {
            // Null is checked first and maps to MISSING; the exporter test expects such cells
            // written blank.
            if (value == null)
                return DataType.MISSING;
            if (value instanceof String)
                return DataType.STRING;
            if (value instanceof Long)
                return DataType.LONG;
            if (value instanceof Double)
                return DataType.DOUBLE;
            if (value instanceof Boolean)
                return DataType.BOOLEAN;
            // Any other class, such as Integer or Float, is INVALID; the exporter test relies on
            // an Integer to produce one.
            return DataType.INVALID;
        }
    }
}
