/*
 * Event handed to progress listeners with the table, stage and row index. aborted starts false
 * because the generated constructor sets only final fields, and abort sets it for the exporter to
 * read.
 */
package net.ralsania.datatable.exporter;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.IDataTable;

@Getter
@RequiredArgsConstructor
public class ExportProgressEvent
{
    public enum EventType
    {
        EXPORT_STARTED,
        METADATA_EXPORTED,
        ROW_EXPORTED,
        EXPORT_DONE,
        EXPORT_FAILED
    }

    private final IDataTable table;
    private final EventType type;
    private final long rowIndex;
    private boolean aborted;

    /** Ask the export to stop. */
    public void abort ()
    {
        aborted = true;
    }
}
