/*
 * Field key strings on a user record: user type, a disabled flag, and the hidden-posts and
 * blocked-authors fields.
 */
package com.calmezo.airapp.data.constants;

public class UserModelConstants
{
    public static final String FieldUserType = "userType";
    public static final String FieldDisabled = "disabled";

    public static final String FieldPostsHidden = "postsHidden";
    public static final String FieldAuthorsBlocked = "authorsBlocked";
}
