/*
 * Field key strings for a post record: its user and user type, privacy and hidden flags, the text
 * with its hash notes and hash tags, counters for hugs, likes, me-toos, me-too stories and notes,
 * the moderation flagged and approved statuses, and a link to the post that inspired it.
 */
package com.calmezo.airapp.data.constants;

public class PostModelConstants
{
    public static final String FieldUser = "user";
    public static final String FieldUserType = "userType";
    public static final String FieldIsPrivate = "isPrivate";
    public static final String FieldIsHidden = "isHidden";
    public static final String FieldText = "text";
    public static final String FieldHashNotes = "hashnotes";
    public static final String FieldHashTags = "hashtags";
    public static final String FieldHugCount = "hugCount";
    public static final String FieldLikeCount = "likeCount";
    public static final String FieldMeTooCount = "meTooCount";
    public static final String FieldMeTooStoryCount = "meTooStoryCount";
    public static final String FieldNoteCount = "noteCount";
    public static final String FieldFlaggedStatus = "flaggedStatus";
    public static final String FieldApprovedStatus = "approvedStatus";
    public static final String FieldInspiredByPost = "inspiredByPost";
}
