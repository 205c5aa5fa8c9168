/*
 * Field key strings for a post notification: its user and post, notification type and message,
 * per-kind counts of hugs, me-toos, likes, notes and inspired-by posts, a modified timestamp, and
 * a read flag.
 */
package com.calmezo.airapp.data.constants;

public class PostNotificationModelConstants
{
    public static final String FieldUser = "user";
    public static final String FieldPost = "post";

    public static final String FieldNotificationType = "notificationType";
    public static final String FieldMessage = "message";

    public static final String FieldHugCount = "hugCount";
    public static final String FieldMeTooCount = "meTooCount";
    public static final String FieldLikeCount = "likeCount";
    public static final String FieldNoteCount = "noteCount";
    public static final String FieldInspiredByCount = "inspiredByCount";

    public static final String FieldModifiedAt = "modifiedAt";

    public static final String FieldRead = "read";
}
