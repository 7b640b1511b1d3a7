/*
 * Guest-login provider: it never builds a login processor itself, since both factory methods
 * return null, and instead supplies a localized name, a description with icon and color, and a
 * filter for its settings. Guest sessions get their processor from AnonymousServlet instead.
 */
package com.inet.permissions;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.config.Configuration;
import com.inet.config.structure.core.CoreSecurityStructureProvider;
import com.inet.http.servlet.ClientLocale;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Provider for guest logins
 */
public class AnonymousAuthenticationProvider implements AuthenticationProvider {

    @Override
    public @Nonnull String name() {
        return "guest";
    }

    @Override
    public int getPriority() {
        return 655;
    }

    @Override
    public LoginProcessor create( AuthenticationDescription authenticationDescription ) {
        return null;
    }

    @Override
    public @Nullable LoginProcessor createLoginProcessor( AuthenticationDescription authenticationDescription,
                                                          @Nullable String name, HttpServletRequest request, boolean isApplicationLogin ) {
        return null;
    }

    @Override
    public @Nonnull String getDisplayName( @Nullable HashMap<String, String> hashMap ) {
        return CoreSecurityStructureProvider.INSTANCE.translate(ClientLocale.getThreadLocale(), "guest.account");
    }

    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( HashMap<String, String> hashMap,
                                                                             boolean isUserProvider, boolean isAdministration ) {
        // The given map is filled in place and then passed into the description. The icon must be
        // on the class path, because getResource returns null when it is missing and toString
        // would then throw.
        hashMap.put("icon", this.getClass().getResource("/com/inet/permissions/guest.png").toString());
        hashMap.put("color", "#a4a6ad");
        return new AuthenticationDescription(this, hashMap, name(), AuthenticationDescription.BasicSupport.No);
    }

    @Override
    public @Nonnull Map<String, String> applySettings( Map<String, String> settings, Configuration config ) {
        // Only the guest.username entry is kept, for example {"guest.username":"visitor","x":"1"}
        // becomes {"guest.username":"visitor"}. A settings map without that key gives an empty
        // map.
        Map<String, String> tempSettings = new HashMap<>();
        String username = settings.get("guest.username");
        if (username != null) {
            tempSettings.put("guest.username", username);
        }
        return tempSettings;
    }
}
