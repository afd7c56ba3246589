/*
 * Common base for exporters: it keeps the settings a host shows and the registered progress
 * listeners. A subclass calls fireEvent or fireEventAndFailOnAbort at each stage, and the latter
 * throws IOException when a listener aborted. Setting values go through getStringValue and
 * getBooleanValue, which fall back to the Property's default when the map has no entry.
 */
package net.ralsania.datatable.impl.exporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.ExportProgressEvent.EventType;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

public abstract class AbstractDataTableExporter implements IDataTableExporter
{
    @Getter
    private final List <Property> properties;

    private final List <Consumer <ExportProgressEvent>> listeners = new ArrayList <> ();

    protected AbstractDataTableExporter (final List <Property> aProperties)
    {
        // Stored as given, not copied.
        properties = aProperties;
    }

    @Override
    public void addExportProgressListener (final Consumer <ExportProgressEvent> aListener)
    {
        listeners.add (aListener);
    }

    protected ExportProgressEvent fireEvent (final IDataTable aTable, final EventType aType, final long aRowIndex)
    {
        final ExportProgressEvent event = new ExportProgressEvent (aTable, aType, aRowIndex);
        // Every listener gets the same event, in registration order, so a listener after an
        // aborting one already sees isAborted true.
        listeners.forEach (l -> l.accept (event));
        return event;
    }

    protected void fireEventAndFailOnAbort (final IDataTable aTable,
                                            final EventType aType,
                                            final long aRowIndex) throws IOException
    {
        // The flag is read only after all listeners ran.
        if (fireEvent (aTable, aType, aRowIndex).isAborted ())
            throw new IOException ("Export aborted by a listener on " + aType);
    }

    protected String getStringValue (final Property aProperty, final @Nullable String aValue)
    {
        return aValue != null ? aValue : aProperty.getDefaultValue ();
    }

    protected boolean getBooleanValue (final Property aProperty, final @Nullable String aValue)
    {
        // Only "true", in any case, gives true; "yes" or "1" gives false.
        return Boolean.parseBoolean (getStringValue (aProperty, aValue));
    }
}
