package net.ralsania.datatable.exporter.xlsx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.exporter.ExportProgressEvent.EventType;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.values.IDataValue;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelTableExporter extends AbstractDataTableExporter
{
    private static final System.Logger LOGGER = System.getLogger (ExcelTableExporter.class.getName ());

    private static final int MAX_SHEET_NAME_LENGTH = 31;

    public static final Property SHEET_NAME = Property.forString ("Sheet Name",
                                                                  "The name of the worksheet.",
                                                                  "Sheet1").withMaxLength (MAX_SHEET_NAME_LENGTH);
    public static final Property FREEZE_HEADER = Property.forBoolean ("Freeze Header Row",
                                                                      "Freeze the first row containing column headers.",
                                                                      true);
    public static final Property APPEND = Property.forBoolean ("Append",
                                                               "Append as a new sheet to an existing file instead of replacing it.",
                                                               false);

    private static final List <Property> PROPERTIES = List.of (SHEET_NAME, FREEZE_HEADER, APPEND);

    // Number of rows kept in memory by the streaming writer before it flushes to temp files.
    // Bounds peak heap usage; the underlying XML is still spooled to disk.
    private static final int ROW_ACCESS_WINDOW = 100;

    // Excel spec limit per cell text.
    private static final int MAX_CELL_TEXT_LENGTH = SpreadsheetVersion.EXCEL2007.getMaxTextLength ();

    @Getter
    @Setter
    private int eventBlockSize = 7845;

    public ExcelTableExporter ()
    {
        super (PROPERTIES);
    }

    @Override
    public void export (final IDataTable aTable,
                        final FileInfo aInfo,
                        final Map <Property, String> aProperties,
                        final Path aPath,
                        final int... aColumns) throws IOException
    {
        // A null or empty column list means every column is exported, in metadata order.
        final int[] cols = CDT.isEmptyOrNull (aColumns) ? aTable.getMetaData ()
                                                                .getAllColumns ()
                                                                .mapToInt (DataTableColumnMeta::getIndex)
                                                                .toArray ()
                                                        : aColumns;
        final Map <Property, String> p = aProperties != null ? aProperties : Collections.emptyMap ();

        final int maxRows = SpreadsheetVersion.EXCEL2007.getMaxRows ();
        final int maxColumns = SpreadsheetVersion.EXCEL2007.getMaxColumns ();
        // Row 0 holds the header, so only maxRows - 1 data rows fit; for EXCEL2007 that is
        // 1,048,575.
        if (aTable.getRowCount () > maxRows - 1)
            throw new IOException ("Table has more rows than XLSX supports (max " +
                                   (maxRows - 1) +
                                   ", got " +
                                   aTable.getRowCount () +
                                   ")");
        if (cols.length > maxColumns)
            throw new IOException ("Table has more columns than XLSX supports (max " +
                                   maxColumns +
                                   ", got " +
                                   cols.length +
                                   ")");

        String sheetName = getStringValue (SHEET_NAME, p.get (SHEET_NAME));
        final boolean freezeHeader = getBooleanValue (FREEZE_HEADER, p.get (FREEZE_HEADER));
        final boolean append = getBooleanValue (APPEND, p.get (APPEND));
        // Checked on the raw map, before defaulting. An invalid name the user typed is rejected,
        // while an invalid default is only adjusted.
        final boolean userProvided = p.get (SHEET_NAME) != null;

        // An abort here throws before any workbook is opened or any file is touched.
        fireEventAndFailOnAbort (aTable, EventType.EXPORT_STARTED, 0L);

        // SXSSFWorkbook is spooled to disk via temp files, keeping heap usage bounded for large
        // tables. When appending we read the existing file into an XSSFWorkbook and wrap it.
        @SuppressWarnings ("resource") // closed in the finally block below
        final SXSSFWorkbook workbook;
        // Append on a path that does not exist yet falls back to a fresh workbook.
        if (append && Files.exists (aPath))
        {
            //noinspection resource // closed via workbook.close() in the finally block below
            final XSSFWorkbook xssfBase;
            // The existing file is fully read and its stream closed here. This must happen before
            // the same path is reopened for writing, which truncates it.
            try (InputStream in = Files.newInputStream (aPath))
            {
                xssfBase = new XSSFWorkbook (in);
            }
            // From here on, ensure xssfBase is closed if anything below fails before
            // SXSSFWorkbook takes ownership. After SXSSFWorkbook construction succeeds,
            // workbook.close() (in the outer finally) owns the lifecycle.
            try
            {
                // This can throw IllegalStateException when no suffix is free. The catch below
                // handles it as a RuntimeException and still closes xssfBase.
                sheetName = safeAndUniqueSheetName (xssfBase, sheetName, userProvided);
                workbook = new SXSSFWorkbook (xssfBase, ROW_ACCESS_WINDOW);
            }
            catch (final IOException | RuntimeException ex)
            {
                try
                {
                    xssfBase.close ();
                }
                catch (final IOException closeEx)
                {
                    ex.addSuppressed (closeEx);
                }
                // The outer try has not been entered yet, so the failure event must be fired here.
                fireEvent (aTable, EventType.EXPORT_FAILED, 0L);
                throw ex;
            }
        }
        else
        {
            sheetName = safeSheetName (sheetName, userProvided);
            workbook = new SXSSFWorkbook (ROW_ACCESS_WINDOW);
        }

        try
        {
            // Sheet names must be unique. The append path ensured this above, and a fresh workbook
            // has no sheets yet.
            final Sheet sheet = workbook.createSheet (sheetName);

            final CellStyle headerStyle = createHeaderStyle (workbook);

            // Header row
            final Row headerRow = sheet.createRow (0);
            final String[] names = aTable.getMetaData ()
                                         .getColumns (cols)
                                         .map (DataTableColumnMeta::getName)
                                         .toArray (String[]::new);
            for (int i = 0; i < names.length; i++)
            {
                final Cell cell = headerRow.createCell (i);
                cell.setCellValue (names[i]);
                cell.setCellStyle (headerStyle);
            }

            if (freezeHeader)
                sheet.createFreezePane (0, 1);

            fireEventAndFailOnAbort (aTable, EventType.METADATA_EXPORTED, 0L);

            for (long idx = 0L; idx < aTable.getRowCount (); idx++)
            {
                // The int cast cannot overflow because the row count was capped above. The +1
                // skips the header row.
                final Row row = sheet.createRow ((int) idx + 1);
                final IDataTableRow tableRow = aTable.getRow (idx);
                for (int c = 0; c < cols.length; c++)
                {
                    final IDataValue dataValue = tableRow.getDataValue (cols[c]);
                    setCellValue (row.createCell (c), dataValue);
                }
                // The event skips idx 0 and fires every eventBlockSize rows. With the default 7845
                // it fires at idx 7845, 15690, and so on.
                if (idx > 0 && idx % eventBlockSize == 0)
                    fireEventAndFailOnAbort (aTable, EventType.ROW_EXPORTED, idx);
            }

            // The file is opened only after all rows are built. An abort or failure during the row
            // loop leaves the existing file as it was.
            try (OutputStream os = Files.newOutputStream (aPath))
            {
                workbook.write (os);
            }

            fireEvent (aTable, EventType.EXPORT_DONE, aTable.getRowCount ());
        }
        catch (final IOException | RuntimeException ex)
        {
            fireEvent (aTable, EventType.EXPORT_FAILED, 0L);
            throw ex;
        }
        finally
        {
            workbook.close ();
        }
    }

    /**
     * A user-supplied name that createSafeSheetName would alter causes an IOException. A defaulted
     * name is silently replaced, with only a warning logged.
     */
    private String safeSheetName (final String aName, final boolean aUserProvided) throws IOException
    {
        final String safe = WorkbookUtil.createSafeSheetName (aName);
        if (!safe.equals (aName))
        {
            if (aUserProvided)
                throw new IOException ("Sheet name '%s' is not valid for Excel: contains forbidden chars ([]:*?/\\) or exceeds %d chars. Choose a different name."
                                               .formatted (aName, MAX_SHEET_NAME_LENGTH));
            LOGGER.log (System.Logger.Level.WARNING,
                        "Sheet name '%s' adjusted to '%s' (length/forbidden chars per Excel spec)".formatted (aName,
                                                                                                              safe));
        }
        return safe;
    }

    /**
     * Like {@link #safeSheetName}, but when appending another sheet to an existing workbook,
     * derive a unique name by appending an increasing numeric suffix when the candidate
     * collides with an existing sheet (avoids "sheet name must be unique" exceptions).
     * <p>
     * The suffix logic is applied identically whether the user provided the name or it came
     * from the default; the validation step still rejects forbidden chars in user-provided names.
     */
    private String safeAndUniqueSheetName (final XSSFWorkbook aWorkbook,
                                           final String aName,
                                           final boolean aUserProvided) throws IOException
    {
        final String safe = safeSheetName (aName, aUserProvided);
        if (aWorkbook.getSheet (safe) == null)
            return safe;
        // Suffixes run from _2 through _999. The base is shortened so the result stays within 31
        // chars. For example, "_2" leaves 29 chars for the base and "_999" leaves 27.
        for (int suffix = 2; suffix < 1000; suffix++)
        {
            final String suffixStr = "_" + suffix;
            final int budget = MAX_SHEET_NAME_LENGTH - suffixStr.length ();
            final String base = safe.length () > budget ? safe.substring (0, budget) : safe;
            final String candidate = WorkbookUtil.createSafeSheetName (base + suffixStr);
            if (aWorkbook.getSheet (candidate) == null)
                return candidate;
        }
        // Reached only if all 998 suffixed candidates already exist.
        throw new IllegalStateException ("Could not find a unique sheet name for: " + aName);
    }

    private CellStyle createHeaderStyle (final SXSSFWorkbook aWorkbook)
    {
        final CellStyle style = aWorkbook.createCellStyle ();
        final Font font = aWorkbook.createFont ();
        font.setBold (true);
        style.setFont (font);
        return style;
    }

    /**
     * Set a cell value from a typed {@link IDataValue}.
     * <ul>
     * <li>{@code LONG} and {@code DOUBLE} → numeric cell.</li>
     * <li>{@code BOOLEAN} → boolean cell.</li>
     * <li>{@code MISSING} / {@code INVALID} (or {@code null}) → blank cell.</li>
     * <li>Anything else → blank cell for a {@code null} value, otherwise string rendering via
     * {@link IDataValue#getValueAsString()}.</li>
     * </ul>
     */
    private void setCellValue (final Cell aCell, final IDataValue aValue)
    {
        // A missing or invalid value gives a blank cell whatever its declared type.
        if (aValue == null || aValue.isMissingOrInvalid ())
        {
            aCell.setBlank ();
            return;
        }
        switch (aValue.getType ())
        {
            // A long becomes a double, so magnitudes beyond 2^53 lose precision. For example,
            // 9007199254740993 is written as 9007199254740992.
            case LONG -> setNumericCellValue (aCell, ((Number) aValue.getValue ()).doubleValue ());
            case DOUBLE -> setNumericCellValue (aCell, ((Number) aValue.getValue ()).doubleValue ());
            // This assumes the BOOLEAN type always carries a Boolean value; any other object
            // throws ClassCastException.
            case BOOLEAN -> aCell.setCellValue (((Boolean) aValue.getValue ()).booleanValue ());
            default ->
            {
                if (aValue.getValue () == null)
                    aCell.setBlank ();
                else
                    setStringCellValue (aCell, aValue.getValueAsString ());
            }
        }
    }

    /**
     * Write a numeric cell. Non-finite values (NaN/Infinity) are written as blank cells
     * with a debug log.
     */
    private void setNumericCellValue (final Cell aCell, final double aValue)
    {
        // NaN and infinities are written as blank cells rather than passed on to the cell.
        if (!Double.isFinite (aValue))
        {
            LOGGER.log (System.Logger.Level.DEBUG,
                        "Non-finite numeric value at row=%d col=%d written as blank".formatted (aCell.getRowIndex (),
                                                                                                 aCell.getColumnIndex ()));
            aCell.setBlank ();
            return;
        }
        aCell.setCellValue (aValue);
    }

    /**
     * Write a string cell, truncating at the Excel spec limit (32,767 chars per cell).
     * Values longer than the limit would cause {@link Cell#setCellValue(String)} to throw.
     */
    private void setStringCellValue (final Cell aCell, final String aText)
    {
        String text = aText;
        // A null text skips truncation and is passed through unchanged. For example, a 40,000-char
        // value keeps only its first 32,767 chars.
        if (text != null && text.length () > MAX_CELL_TEXT_LENGTH)
        {
            LOGGER.log (System.Logger.Level.WARNING,
                        "Cell text at row=%d col=%d truncated from %d to %d chars (Excel spec limit)".formatted (aCell.getRowIndex (),
                                                                                                                  aCell.getColumnIndex (),
                                                                                                                  text.length (),
                                                                                                                  MAX_CELL_TEXT_LENGTH));
            text = text.substring (0, MAX_CELL_TEXT_LENGTH);
        }
        aCell.setCellValue (text);
    }
}
