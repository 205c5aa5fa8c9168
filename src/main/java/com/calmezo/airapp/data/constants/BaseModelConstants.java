/*
 * Field key strings for an object's id and its creation and update timestamps.
 */
package com.calmezo.airapp.data.constants;

public class BaseModelConstants
{
    public static final String FieldObjectId = "objectId";
    public static final String FieldCreatedAt = "createdAt";
    public static final String FieldUpdatedAt = "updatedAt";
}
