/*
 * Defines a user field that holds an email string, with an empty-string default and a search tag
 * that splits values with an email-address tokenizer. The tag's display name is looked up by the
 * field key. Null input becomes "" before the rest is handed to EmailAddressUtils with a
 * 100-character limit. Validation runs the base checks first, then rejects null, over-length and
 * invalid addresses, in that order.
 */
package com.inet.usersandgroups.api.user.fields;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.mail.EmailAddressUtils;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.EmailAddressTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import javax.annotation.Nullable;

/**
 * Mandatory email field.
 */
@InternalApi
public class FieldEmail extends UserField<String> {

    public static final String KEY = "email";

    /**
     * Length limit for the value.
     */
    private static final int VALUE_LENGTH_LIMIT = 100;

    /**
     * Creates a new instance.
     */
    public FieldEmail() {
        // The empty string given here as the default is the same value that getValidOrDefaultValue
        // returns for null.
        super(createSearchTag(), "");
    }

    private static SearchTag createSearchTag() {
        // The anonymous subclass only overrides getDisplayName, so the label comes from
        // UsersAndGroups for KEY and not from the tag itself.
        return new SearchTag(KEY, new EmailAddressTokenizer(), 1000, KEY, true) {
            @Override
            public String getDisplayName() {
                return UsersAndGroups.getFieldDisplayName(KEY);
            }
        };
    }

    @Override
    public String getValidOrDefaultValue(String value, @Nullable GUID entryID) {
        // Returns "" for null before the helper is called, so EmailAddressUtils only ever receives
        // a non-null value.
        if (value == null) {
            return "";
        }
        return EmailAddressUtils.getValidOrDefaultValue(this, value, VALUE_LENGTH_LIMIT, entryID);
    }

    @Override
    public void validate(String value) {
        super.validate(value);
        // The null check comes before the length and address checks, so those later checks only
        // see non-null strings.
        BasicFieldValidation.throwIfNull(value);
        BasicFieldValidation.throwIfLengthExceedsLimit(value, VALUE_LENGTH_LIMIT);
        EmailAddressUtils.throwIfContainsInvalidEmailAddresses(value);
    }
}
