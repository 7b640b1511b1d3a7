package com.inet.usersandgroups.api.user.fields;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * This field stores the notice that is shown to a user when they were locked.
 */
public class FieldUserBlockingNotice extends UserField<String> {

    public static final String KEY = "blockingnotice";

    /**
     * Maximum number of chars allowed in blocking notice.
     */
    private static final int MAX_VALUE_LENGTH = 1000;

    /**
     * Creates a new instance.
     */
    public FieldUserBlockingNotice() {
        // The default is null, unlike the mandatory name and email fields. No
        // getValidOrDefaultValue override exists here, so null is not turned into "".
        super(createSearchTag(), null);
    }

    private static SearchTag createSearchTag() {
        return new SearchTag(KEY, new TextSearchTokenizer(), 905, KEY, false) {
            @Override
            public String getDisplayName() {
                return UsersAndGroups.getFieldDisplayName(KEY);
            }
        };
    }

    @Override
    public void validate(String value) {
        // Null passes validation and is checked as "". Only an over-length notice of more than
        // 1000 chars fails, and the reassignment changes only the local value being checked.
        super.validate(value);

        //set to "" if null
        value = value == null ? "" : value;

        //ensure not longer than 1000 chars
        BasicFieldValidation.throwIfLengthExceedsLimit(value, MAX_VALUE_LENGTH);
    }
}
