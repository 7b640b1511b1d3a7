/*
 * Defines a user field for a first name, with an empty-string default and a search tag using a
 * text tokenizer. The tag's display name is resolved from the key. Null becomes "" before the base
 * class normalizes the value. Validation adds a null check and a 50-character limit after the
 * inherited checks.
 */
package com.inet.usersandgroups.api.user.fields;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * Mandatory firstname field.
 */
@InternalApi
public class FieldFirstName extends UserField<String> {

    public static final String KEY = "firstname";

    /**
     * Creates a new instance.
     */
    public FieldFirstName() {
        super(createSearchTag(), "");
    }

    private static SearchTag createSearchTag() {
        // The display name is looked up by KEY each time getDisplayName is called on this tag.
        return new SearchTag(KEY, new TextSearchTokenizer(), 950, KEY, true) {
            @Override
            public String getDisplayName() {
                return UsersAndGroups.getFieldDisplayName(KEY);
            }
        };
    }

    @Override
    public String getValidOrDefaultValue(String value, GUID entryID) {
        // Returns "" for null rather than passing null to the base implementation; this matches
        // the constructor default.
        if (value == null) {
            return "";
        }
        return super.getValidOrDefaultValue(value, entryID);
    }

    @Override
    public void validate(String value) {
        super.validate(value);
        // Null is rejected before the length check, so throwIfLengthExceedsLimit only gets
        // non-null input; for example, a 51-character name fails here.
        BasicFieldValidation.throwIfNull(value);
        BasicFieldValidation.throwIfLengthExceedsLimit(value, 50);
    }
}
