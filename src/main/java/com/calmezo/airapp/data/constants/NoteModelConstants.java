/*
 * Field key string for the name column of a note record.
 */
package com.calmezo.airapp.data.constants;

public class NoteModelConstants
{
    public static final String FieldName = "name";
}
