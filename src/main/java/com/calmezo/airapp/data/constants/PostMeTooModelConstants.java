/*
 * Field keys tying a post me-too record to its user and post.
 */
package com.calmezo.airapp.data.constants;

public class PostMeTooModelConstants
{
    public static final String FieldUser = "user";
    public static final String FieldPost = "post";
}
