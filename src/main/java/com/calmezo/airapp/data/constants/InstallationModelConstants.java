/*
 * Field key string linking an installation record to its user.
 */
package com.calmezo.airapp.data.constants;

public class InstallationModelConstants
{
    public static final String FieldUser = "user";
}
