/*
 * Checks ExcelTableExporter end to end. Each test writes an xlsx file into a fresh temporary
 * directory through the supplier, then reads it back with Apache POI and compares each row's cells
 * as "TYPE text" strings. The cases cover choosing the exporter by name or format, typed cells and
 * the bold frozen header, column selection and order, appending or replacing sheets, progress
 * events and aborting, refusals before anything is written, and values an xlsx cell cannot hold.
 * The shared TABLE comes from ExcelExportExample.
 */
package net.ralsania.datatable.exporter.xlsx;

import static net.ralsania.datatable.exporter.xlsx.ExcelExportExample.TABLE;
import static net.ralsania.datatable.exporter.xlsx.ExcelTableExporter.APPEND;
import static net.ralsania.datatable.exporter.xlsx.ExcelTableExporter.FREEZE_HEADER;
import static net.ralsania.datatable.exporter.xlsx.ExcelTableExporter.SHEET_NAME;
import static net.ralsania.datatable.provider.xlsx.ExcelProviderSupplier.FI_XLSX;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.ExportProgressEvent.EventType;
import net.ralsania.datatable.exporter.xlsx.ExcelExportExample.ListTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelTableExporterTest
{
    /**
     * JUnit injects a new empty directory for each test, so files from one test never reach
     * another.
     */
    @TempDir
    Path dir;

    @Test
    void supplierChoosesExporterByFileNameOrFormat ()
    {
        final ExcelExporterSupplier supplier = new ExcelExporterSupplier ();
        // The extension matches regardless of case.
        assertInstanceOf (ExcelTableExporter.class, supplier.getDataTableExporter ("Sales.XLSX", null));
        // A given format decides over the name: a name without an extension still gets an
        // exporter.
        assertInstanceOf (ExcelTableExporter.class, supplier.getDataTableExporter ("sales", FI_XLSX));
        assertNull (supplier.getDataTableExporter ("sales.csv", null));
        // A CSV format refuses the exporter even though the name ends in .xlsx.
        assertNull (supplier.getDataTableExporter ("sales.xlsx", new FileInfo ("CSV", "csv")));
    }

    @Test
    void exportsWholeTableWithTypedCells () throws IOException
    {
        final Path file = dir.resolve ("t.xlsx");
        // 1 is an Integer, so the example's table types it INVALID
        final IDataTable table = new ListTable (new DataTableMeta ("Text", "Whole", "Decimal", "Flag", "Other"),
                                                List.of (new Object[] { "a", 3L, 2.5, true, null },
                                                         new Object[] { null, null, null, null, 1 }));
        // No properties, so sheet name, header freezing and header style all come from the
        // exporter's defaults.
        export (table, null, file);
        try (XSSFWorkbook workbook = read (file))
        {
            final XSSFSheet sheet = workbook.getSheet ("Sheet1");
            // Row 0 holds the header; each name is a string cell whatever its column's type.
            assertEquals ("[STRING Text, STRING Whole, STRING Decimal, STRING Flag, STRING Other]",
                          cells (sheet.getRow (0)));
            // Checks the last header cell, showing the bold style spans the whole header.
            assertTrue (sheet.getRow (0).getCell (4).getCellStyle ().getFont ().getBold ());
            // By default the pane is split below row 0, which freezes the header.
            assertEquals (1, sheet.getPaneInformation ().getHorizontalSplitTopRow ());
            // LONG 3 reads back as numeric 3.0 because xlsx stores numbers as doubles; the null in
            // the last column still appears, as an existing blank cell.
            assertEquals ("[STRING a, NUMERIC 3.0, NUMERIC 2.5, BOOLEAN TRUE, BLANK ]", cells (sheet.getRow (1)));
            // MISSING values and the INVALID Integer alike give blank cells.
            assertEquals ("[BLANK , BLANK , BLANK , BLANK , BLANK ]", cells (sheet.getRow (2)));
        }
    }

    @Test
    void exportsChosenColumnsInOrderToNamedSheetWithoutFrozenHeader () throws IOException
    {
        final Path file = dir.resolve ("t.xlsx");
        // Columns 3 then 0: the output follows the given order, not the table's.
        export (TABLE, Map.of (SHEET_NAME, "Sales", FREEZE_HEADER, "false"), file, 3, 0);
        try (XSSFWorkbook workbook = read (file))
        {
            final XSSFSheet sheet = workbook.getSheet ("Sales");
            // The header holds only the two chosen names.
            assertEquals ("[STRING In stock, STRING Product]", cells (sheet.getRow (0)));
            // Row 2 is the second data row, Pears, whose In stock value is false.
            assertEquals ("[BOOLEAN FALSE, STRING Pears]", cells (sheet.getRow (2)));
            // With FREEZE_HEADER false the sheet has no pane at all.
            assertNull (sheet.getPaneInformation ());
        }
    }

    @Test
    void appendsNewSheetWithUniqueNameOrReplacesFile () throws IOException
    {
        final Path file = dir.resolve ("t.xlsx");
        // The file does not exist yet, so the first append still creates it.
        export (TABLE, Map.of (APPEND, "true"), file);
        // A second append under the same default name gets the suffix _2 instead of clashing with
        // Sheet1.
        export (TABLE, Map.of (APPEND, "true"), file);
        try (XSSFWorkbook workbook = read (file))
        {
            // Index 1 is the sheet added second, and Sheet1 keeps its data from the first export.
            assertEquals ("Sheet1_2", workbook.getSheetName (1));
            assertEquals ("[STRING Apples, NUMERIC 12.0, NUMERIC 0.5, BOOLEAN TRUE]",
                          cells (workbook.getSheet ("Sheet1").getRow (1)));
        }
        // Without APPEND the file is replaced, dropping both earlier sheets.
        export (TABLE, Map.of (SHEET_NAME, "Sales"), file);
        try (XSSFWorkbook workbook = read (file))
        {
            assertEquals (1, workbook.getNumberOfSheets ());
            assertEquals ("Sales", workbook.getSheetName (0));
        }
    }

    @Test
    void reportsProgressAndFailsWhenListenerAborts () throws IOException
    {
        // Five rows holding the Longs 0 to 4 in one column.
        final IDataTable table = new ListTable (new DataTableMeta ("N"),
                                                LongStream.range (0, 5).mapToObj (i -> new Object[] { i }).toList ());
        final List <String> events = new ArrayList <> ();
        final ExcelTableExporter exporter = new ExcelTableExporter ();
        // Row progress is reported once per two rows.
        exporter.setEventBlockSize (2);
        exporter.addExportProgressListener (e -> events.add (e.getType () + "@" + e.getRowIndex ()));
        exporter.export (table, FI_XLSX, null, dir.resolve ("t.xlsx"));
        // Row events come after 2 and 4 rows, and EXPORT_DONE carries the total of 5, so the fifth
        // row gets no ROW_EXPORTED of its own.
        assertEquals ("[EXPORT_STARTED@0, METADATA_EXPORTED@0, ROW_EXPORTED@2, ROW_EXPORTED@4, EXPORT_DONE@5]",
                      events.toString ());

        events.clear ();
        // The recording listener stays registered and runs first, so the ROW_EXPORTED this one
        // aborts is still recorded.
        exporter.addExportProgressListener (e ->
        {
            if (e.getType () == EventType.ROW_EXPORTED)
                e.abort ();
        });
        final Path aborted = dir.resolve ("aborted.xlsx");
        // The abort surfaces as IOException, as fireEventAndFailOnAbort raises it.
        assertThrows (IOException.class, () -> exporter.export (table, FI_XLSX, null, aborted));
        // Export stops after the first block of rows, and EXPORT_FAILED follows with row index 0.
        assertEquals ("[EXPORT_STARTED@0, METADATA_EXPORTED@0, ROW_EXPORTED@2, EXPORT_FAILED@0]", events.toString ());
        // No partial file is left behind.
        assertFalse (Files.exists (aborted));
    }

    @Test
    void refusesBadSheetNamesAndTooManyColumnsBeforeWriting ()
    {
        final Path file = dir.resolve ("t.xlsx");
        // A slash is not allowed in a sheet name.
        assertThrows (IOException.class, () -> export (TABLE, Map.of (SHEET_NAME, "a/b"), file));
        // 32 characters is one more than the 31 an Excel sheet name may have.
        assertThrows (IOException.class, () -> export (TABLE, Map.of (SHEET_NAME, "x".repeat (32)), file));
        // 16,385 copies of column 0: a valid index, but one column more than the 16,384 an xlsx
        // sheet holds, so the count alone is refused.
        assertThrows (IOException.class, () -> export (TABLE, null, file, new int[16385]));
        // All three are refused before the file is created.
        assertFalse (Files.exists (file));
    }

    @Test
    void writesNonFiniteNumbersBlankAndCutsOverlongText () throws IOException
    {
        final Path file = dir.resolve ("t.xlsx");
        // NaN has no xlsx number form, and 40,000 characters exceed the 32,767 a cell can hold.
        final IDataTable table = new ListTable (new DataTableMeta ("D", "T"),
                                                List.<Object[]> of (new Object[] { Double.NaN, "x".repeat (40_000) }));
        export (table, null, file);
        try (XSSFWorkbook workbook = read (file))
        {
            final Row row = workbook.getSheetAt (0).getRow (1);
            // NaN is written as a blank cell rather than a number.
            assertEquals ("BLANK", row.getCell (0).getCellType ().name ());
            // The text is cut to the cell limit of 32,767 characters.
            assertEquals (32_767, row.getCell (1).getStringCellValue ().length ());
        }
    }

    private static void export (final IDataTable aTable,
                                final Map <Property, String> aProperties,
                                final Path aFile,
                                final int... aColumns) throws IOException
    {
        // Gets the exporter by file name only, as the example host does, then passes FI_XLSX;
        // aProperties may be null, which the interface allows.
        new ExcelExporterSupplier ().getDataTableExporter (aFile.toString (), null)
                                    .export (aTable, FI_XLSX, aProperties, aFile, aColumns);
    }

    private static XSSFWorkbook read (final Path aFile) throws IOException
    {
        try (InputStream in = Files.newInputStream (aFile))
        {
            // XSSFWorkbook reads the whole stream while it is built, so closing the stream here
            // leaves the returned workbook usable; the caller closes the workbook.
            return new XSSFWorkbook (in);
        }
    }

    /** Each cell of the row as its type and its text. */
    private static String cells (final Row aRow)
    {
        final List <String> cells = new ArrayList <> ();
        // Row iteration visits only cells that exist, so a BLANK entry means the exporter created
        // an empty cell; a numeric cell prints as e.g. 3.0 and a blank one as empty text.
        aRow.forEach (c -> cells.add (c.getCellType () + " " + c));
        return cells.toString ();
    }
}
