/*
 * Stores, per report pattern, an integer permission bit set for each user name and each role name,
 * and computes which bits the currently logged-in user holds for a report or path. A Hashtable
 * maps each pattern to a private PatternPermissions, which keeps two name-to-bits tables. Adding
 * ORs bits into an entry and creates the pattern if needed. Removing clears bits with AND NOT,
 * drops an entry whose bits reach zero, and drops the pattern once both of its tables are empty.
 * getAccess first ORs the "*" entries of every matching pattern and then, unless all three bits
 * are already set, adds the entries for the login ID and the user's roles.
 */
package com.inet.permissions.url.legacy;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.lib.util.StringFunctions;

import java.util.Hashtable;
import java.util.Set;

/**
 * Holds the legacy report permissions: for every report pattern the permission bits of users and roles.
 */
@InternalApi
public class OldPermissionUrlObject {

    /**
     * Selects the role table in addPermission and removePermission; OldPermissionXMLUtils also
     * uses it as the parsed entry type.
     */
    static final int ENTRY_TYPE_ROLE = 1;

    /**
     * Selects the user table; any entry type other than these two constants is ignored by the add
     * and remove paths.
     */
    static final int ENTRY_TYPE_USER = 2;

    /**
     * Hashtable iteration order is unspecified, so getPatterns, toString and the written XML list
     * patterns in no fixed order.
     */
    private Hashtable<String, PatternPermissions> permissionsByPattern = new Hashtable<String, PatternPermissions>();

    /**
     * Registers a pattern with no entries. A pattern added here stays until removeReportPattern,
     * or until a removePermission call finds it empty.
     */
    public void addReportPattern(final String Pattern) {
        if (Pattern == null) {
            throw new IllegalArgumentException("parameter Pattern: Could not be null.");
        }
        // The check keeps an existing pattern's entries from being replaced by an empty
        // PatternPermissions.
        if (!permissionsByPattern.containsKey(Pattern)) {
            PatternPermissions perm = new PatternPermissions();
            permissionsByPattern.put(Pattern, perm);
        }
    }

    /**
     * Drops the pattern together with all of its user and role entries.
     */
    public void removeReportPattern(final String Pattern) {

        permissionsByPattern.remove(Pattern);

    }

    public boolean containsPattern(final String Pattern) {
        return permissionsByPattern.containsKey(Pattern);
    }

    public void addRolePermission(final String Pattern, final String RoleName, final int permission) {
        addPermission(Pattern, ENTRY_TYPE_ROLE, RoleName, permission);
    }

    public void addUserPermission(final String Pattern, final String UserName, final int permission) {
        addPermission(Pattern, ENTRY_TYPE_USER, UserName, permission);
    }

    /**
     * Adds the permission bits for a role or user to the pattern, creating the pattern if needed.
     */
    void addPermission(final String Pattern, final int EntryType, final String Name, final int permission) {
        if (Pattern == null) {
            throw new IllegalArgumentException();
        }
        // Creating the pattern here means entries can be added without a prior addReportPattern,
        // which is how the XML reader fills the object.
        PatternPermissions perm = permissionsByPattern.get(Pattern);
        if (perm == null) {
            perm = new PatternPermissions();
            permissionsByPattern.put(Pattern, perm);
        }
        // For an entry type other than role or user, the pattern is still created but stays
        // without entries.
        if (EntryType == ENTRY_TYPE_ROLE) {
            // Bits are ORed into the existing entry; for example, 1 followed by 4 gives 5.
            // Permission 0 is ignored.
            perm.addRolePermission2(Name, permission);
        } else if (EntryType == ENTRY_TYPE_USER) {
            perm.addUserPermission2(Name, permission);
        }
    }

    public void removeRolePermission(final String Pattern, final String RoleName, final int permission) {
        removePermission(Pattern, ENTRY_TYPE_ROLE, RoleName, permission);
    }

    public void removeUserPermission(final String Pattern, final String UserName, final int permission) {
        removePermission(Pattern, ENTRY_TYPE_USER, UserName, permission);
    }

    /**
     * Removes the permission bits for a role or user; the pattern is dropped once it has no entries left.
     */
    void removePermission(final String Pattern, final int EntryType, final String Name, final int permission) {
        // An unknown pattern is ignored, so removing from a missing pattern is a no-op.
        PatternPermissions perm = permissionsByPattern.get(Pattern);
        if (perm == null) {
            return;
        }

        if (EntryType == ENTRY_TYPE_ROLE) {
            perm.removeRolePermission2(Name, permission);
        } else if (EntryType == ENTRY_TYPE_USER) {
            perm.removeUserPermission2(Name, permission);
        }

        // Example: a single role entry with bits 5, minus 5, leaves 0, so the entry is deleted,
        // the count becomes 0 and the pattern disappears. A pattern registered empty through
        // addReportPattern is also dropped by any removal call.
        if (perm.entryCount() == 0) {
            permissionsByPattern.remove(Pattern);
        }
    }

    @Override
    public String toString() {
        // Builds a readable dump with user lines before role lines for each pattern. It is not the
        // XML format that OldPermissionXMLUtils writes: there is no quoting or escaping.
        String result = new String();
        for (String Pattern : permissionsByPattern.keySet()) {
            result = result + "<reports pattern=" + Pattern + ">\n";

            PatternPermissions perm = permissionsByPattern.get(Pattern);
            for (String userName : perm.getUserNames2()) {
                result = result + "   <type=user ";
                result = result + "name=" + userName + " ";
                result = result + "permission=" + perm.getUserPermission2(userName) + ">\n";
            }
            for (String roleName : perm.getRoleNames2()) {
                result = result + "   <type=role ";
                result = result + "name=" + roleName + " ";
                result = result + "permission=" + perm.getRolePermission2(roleName) + ">\n";
            }

        }
        return result;
    }

    public String[] getPatterns() {
        // Snapshot array of the current keys, so callers may change patterns while iterating over
        // it.
        String[] r = new String[permissionsByPattern.size()];
        permissionsByPattern.keySet().toArray(r);
        return r;
    }

    /**
     * Returns 0 both for an unknown pattern and for an unknown user, so "no entry" and "no bits"
     * look the same.
     */
    public int getUserPermission(final String Pattern, final String UserName) {
        PatternPermissions perm = permissionsByPattern.get(Pattern);
        if (perm == null) {
            return 0;
        }

        return perm.getUserPermission2(UserName);
    }

    public int getRolePermission(final String Pattern, final String RoleName) {
        PatternPermissions perm = permissionsByPattern.get(Pattern);
        if (perm == null) {
            return 0;
        }

        return perm.getRolePermission2(RoleName);
    }

    /**
     * A missing pattern is given a throwaway empty PatternPermissions, so the result is an empty
     * array rather than null.
     */
    public String[] getRoleNames(final String Pattern) {
        PatternPermissions perm = permissionsByPattern.get(Pattern);
        if (perm == null) {
            perm = new PatternPermissions();
        }
        Set<String> s = perm.getRoleNames2();
        return s.toArray(new String[s.size()]);
    }

    public String[] getUserNames(final String Pattern) {
        PatternPermissions perm = permissionsByPattern.get(Pattern);
        if (perm == null) {
            perm = new PatternPermissions();
        }
        Set<String> s = perm.getUserNames2();
        return s.toArray(new String[s.size()]);
    }

    /**
     * Holds the user and role entries of one pattern. Add only stores non-zero results and remove
     * deletes entries that reach zero, so a stored value is never 0.
     */
    private static class PatternPermissions {

        private Hashtable<String, Integer> userPermissions;

        private Hashtable<String, Integer> rolePermissions;

        PatternPermissions() {
            userPermissions = new Hashtable<String, Integer>();
            rolePermissions = new Hashtable<String, Integer>();
        }

        public void addUserPermission2(final String name, final int permission) {
            // Zero bits must not create an entry; otherwise entryCount would count entries that
            // grant nothing.
            if (permission == 0) {
                return;
            }
            int actualPermission = 0;
            if (userPermissions.containsKey(name)) {
                actualPermission = userPermissions.get(name).intValue();
            }
            // Example: existing 2 with permission 4 stores 6.
            Integer aktPerm = new Integer(actualPermission | permission);

            userPermissions.put(name, aktPerm);
        }

        public void addRolePermission2(final String name, final int permission) {
            if (permission == 0) {
                return;
            }
            int actualPermission = 0;
            if (rolePermissions.containsKey(name)) {
                actualPermission = rolePermissions.get(name).intValue();
            }

            Integer aktPerm = new Integer(actualPermission | permission);
            rolePermissions.put(name, aktPerm);
        }

        /**
         * Absent names yield 0, which callers treat as no access.
         */
        public int getRolePermission2(final String name) {
            if (rolePermissions.get(name) == null) {
                return 0;
            }
            return rolePermissions.get(name).intValue();
        }

        public int getUserPermission2(final String name) {
            if (userPermissions.get(name) == null) {
                return 0;
            }
            return userPermissions.get(name).intValue();
        }

        public void removeRolePermission2(final String name, final int permission) {
            if (permission != 0) {
                if (rolePermissions.containsKey(name)) {
                    int actualPermission = rolePermissions.get(name).intValue();
                    // Clears only the given bits; for example, 7 & ~2 stores 5, while 5 & ~5 gives
                    // 0 and removes the role.
                    actualPermission = actualPermission & (~permission);

                    if (actualPermission == 0) {
                        rolePermissions.remove(name);
                    } else {
                        rolePermissions.put(name, new Integer(actualPermission));
                    }
                } else {
                    return;
                }
            }
        }

        /**
         * Returns the table's live key view, not a copy; the outer class turns it into an array or
         * only reads it.
         */
        public Set<String> getUserNames2() {
            return userPermissions.keySet();
        }

        public Set<String> getRoleNames2() {
            return rolePermissions.keySet();
        }

        /**
         * removePermission uses this total to decide whether the whole pattern can be dropped.
         */
        public int entryCount() {
            return userPermissions.size() + rolePermissions.size();
        }

        public void removeUserPermission2(final String name, final int permission) {
            if (permission != 0) {
                if (userPermissions.containsKey(name)) {
                    int actualPermission = userPermissions.get(name).intValue();

                    // Same bit clearing as for roles; for example, 6 & ~4 leaves 2.
                    actualPermission = actualPermission & (~permission);

                    if (actualPermission == 0) {
                        userPermissions.remove(name);
                    } else {
                        userPermissions.put(name, new Integer(actualPermission));
                    }
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two objects are equal when they have the same pattern count and every pattern of the
        // other exists here with the same user and role names and bits.
        if (obj instanceof OldPermissionUrlObject) {
            OldPermissionUrlObject p = (OldPermissionUrlObject) obj;

            String[] cPatterns = p.getPatterns();
            String[] patterns = getPatterns();

            if (cPatterns.length != patterns.length) {
                return false;
            }

            for (int pattern = 0; pattern < cPatterns.length; pattern++) {
                if (!containsPattern(cPatterns[pattern])) {
                    return false;
                }

                String[] cUsernames = p.getUserNames(cPatterns[pattern]);
                String[] usernames = getUserNames(cPatterns[pattern]);

                if (cUsernames.length != usernames.length) {
                    return false;
                }

                PatternPermissions permissions = permissionsByPattern.get(cPatterns[pattern]);
                for (int username = 0; username < usernames.length; username++) {
                    if (!permissions.userPermissions.containsKey(usernames[username])) {
                        return false;
                    }

                    // The other object returns 0 for a name it lacks, and stored bits are never 0,
                    // so a name present only here makes the comparison fail.
                    if (getUserPermission(cPatterns[pattern], usernames[username]) != p.getUserPermission(cPatterns[pattern],
                                                                                                          usernames[username])) {
                        return false;
                    }
                }

                String[] cRolenames = p.getRoleNames(cPatterns[pattern]);
                String[] rolenames = getRoleNames(cPatterns[pattern]);

                if (cRolenames.length != rolenames.length) {
                    return false;
                }
                for (int rolename = 0; rolename < rolenames.length; rolename++) {
                    if (!permissions.rolePermissions.containsKey(rolenames[rolename])) {
                        return false;
                    }

                    // Same rule for roles: equal name counts plus equal bits for each of this
                    // object's role names.
                    if (getRolePermission(cPatterns[pattern], rolenames[rolename]) != p.getRolePermission(cPatterns[pattern],
                                                                                                          rolenames[rolename])) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    public boolean checkAccess(String report, String path, int access) {
        // Every requested bit must be granted; for example, granted 4 and requested 5 gives 4 & 5
        // = 4, which is not 5, so the result is false.
        return (getAccess(report, path) & access) == access;
    }

    public int getAccess(String report) {
        // The empty path means patterns containing a slash can only match against "".
        return getAccess(report, "");
    }

    /**
     * Collects the permission bits of the current user for the report. Patterns containing a slash are matched
     * against the path, all others against the report name.
     */
    public int getAccess(String report, String path) {
        LoginProcessor signOn = LoginProcessor.getCurrent();
        // Without a login or a report, no bits are granted. The path must be non-null because it
        // is lowercased.
        if (signOn != null && report != null) {
            int retRights = 0;

            // Report, path and patterns are all lowercased, so matching ignores case even though
            // likeCaseSensitive is used.
            report = report.toLowerCase();
            path = path.toLowerCase();

            String patterns[] = getPatterns();
            boolean matches = false;

            for (int i = 0; i < patterns.length; i++) {
                String pattern = patterns[i];
                // A pattern containing '/' is tested against the path; any other pattern is tested
                // against the report name.
                matches = pattern.indexOf('/') >= 0;
                matches = matches ? StringFunctions.likeCaseSensitive(path, pattern.toLowerCase()) : StringFunctions.likeCaseSensitive(report,
                                                                                                                                       pattern.toLowerCase());
                if (matches) {
                    // The "*" user and role entries apply to any logged-in user, whatever their
                    // name or roles.
                    retRights = retRights | getUserPermission(pattern, "*");
                    if (getRoleNames(pattern) != null) {
                        retRights = retRights | getRolePermission(pattern, "*");
                    }
                }
            }
            // all rights already granted by the wildcard entries
            if (retRights == 7) {
                // 7 is 1 | 2 | 4, the execute, write and read bits named by OldPermissionXMLUtils.
                // A partial set such as 5 continues to the per-user pass.
                return retRights;
            }
            matches = false;
            for (int i = 0; i < patterns.length; i++) {
                String pattern = patterns[i];
                matches = pattern.indexOf('/') >= 0;
                matches = matches ? StringFunctions.likeCaseSensitive(path, pattern.toLowerCase()) : StringFunctions.likeCaseSensitive(report,
                                                                                                                                       pattern.toLowerCase());
                if (matches) {
                    // The login ID is slash-normalized and then compared without regard to case
                    // against each normalized stored name, so a stored name that differs only in
                    // case or slash form still grants its bits.
                    String x = signOn.getLoginID();
                    if (x != null) {
                        x = LoginManager.normalizeSlashes(x);
                        retRights = retRights | getUserPermission(pattern, x);
                        String[] names = getUserNames(pattern);
                        for (int y = 0; y < names.length; y++) {
                            if (LoginManager.normalizeSlashes(names[y]).equalsIgnoreCase(x)) {
                                retRights = retRights | getUserPermission(pattern, names[y]);
                            }
                        }
                    }
                    // Each role stored for the pattern, including "*", grants its bits when the
                    // login reports membership in that role.
                    String[] n = getRoleNames(pattern);
                    if (n != null) {
                        for (int k = 0; k < n.length; k++) {
                            String role = n[k];
                            if (signOn.isWebUserInRole(role)) {
                                retRights = retRights | getRolePermission(pattern, role);
                            }
                        }
                    }
                }
            }
            return retRights;
        }
        return 0;
    }

    public boolean isEmpty() {
        // True when no pattern is stored, even if patterns existed earlier and were removed.
        String[] patterns = getPatterns();
        return patterns == null || patterns.length == 0;
    }

}
