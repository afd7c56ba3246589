package net.ralsania.datatable.io;

import java.util.Locale;

import lombok.Value;

/** A file format: its description and its file extension, without the dot. */
@Value
public class FileInfo
{
    String description;
    String extension;

    /** Whether the file name ends with this format's extension, ignoring case. */
    public boolean matches (final String aFileName)
    {
        // The dot is required: "Sales.XLSX" matches xlsx, a name of just "xlsx" does not.
        // Locale.ROOT keeps case folding apart from the default locale.
        return aFileName.toLowerCase (Locale.ROOT).endsWith ("." + extension.toLowerCase (Locale.ROOT));
    }
}
