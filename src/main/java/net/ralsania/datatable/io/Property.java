package net.ralsania.datatable.io;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.With;

/** A setting that a host shows the user; its value travels as a string. */
@Value
@AllArgsConstructor (access = AccessLevel.PRIVATE)
public class Property
{
    // Properties serve as map keys with value equality over all four fields, so a copy with
    // another maxLength is another key.
    String name;
    String description;
    String defaultValue;
    /** Maximum length for a host's input field; 0 for none. */
    @With
    int maxLength;

    // Starts with no length limit; withMaxLength returns a copy with one.
    public static Property forString (final String aName, final String aDescription, final String aDefault)
    {
        return new Property (aName, aDescription, aDefault, 0);
    }

    public static Property forBoolean (final String aName, final String aDescription, final boolean aDefault)
    {
        // Stored as "true" or "false", which getBooleanValue parses back.
        return forString (aName, aDescription, Boolean.toString (aDefault));
    }
}
