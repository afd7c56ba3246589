/*
 * Kinds of cell value; MISSING and INVALID carry no usable value.
 */
package net.ralsania.datatable.values;

public enum DataType
{
    STRING,
    LONG,
    DOUBLE,
    BOOLEAN,
    MISSING,
    INVALID
}
