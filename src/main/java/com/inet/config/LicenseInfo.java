package com.inet.config;

import com.inet.annotations.InternalApi;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * access to some basic info from the license
 */
@InternalApi
public class LicenseInfo {
    private final String displayName;
    private final String licensee;
    private final String errorMessage;
    /**
     * When passed explicitly, this may disagree with hasExpiredDate.
     */
    private final boolean trial;
    @Nonnull
    private final Map<String, String> attributes;

    /**
     * create a new licenseinfo object
     * 
     * @param displayName the display name
     * @param licensee name of the licensee
     * @param error null or the error message in case the info marks an invalid license
     * @param attributes are additional attributes found in the license
     */
    public LicenseInfo( @Nullable String displayName, @Nullable String licensee, @Nullable String error, @Nonnull Map<String, String> attributes ) {
        // The trial flag comes only from an "expires" entry. A missing key or a null value gives a
        // non-trial license.
        this( displayName, licensee, error, attributes.get( "expires" ) != null, attributes );
    }

    /**
     * create a new licenseinfo object
     * 
     * @param displayName the display name
     * @param licensee name of the licensee
     * @param error null or the error message in case the info marks an invalid license
     * @param trial if true the license is a trial version
     * @param attributes are additional attributes found in the license
     */
    public LicenseInfo( @Nullable String displayName, @Nullable String licensee, @Nullable String error, boolean trial, @Nonnull Map<String, String> attributes ) {
        this.displayName = displayName;
        this.licensee = licensee;
        this.errorMessage = error;
        // The caller's map is kept as given, so later changes to it show up here and in
        // getAttributes.
        this.attributes = attributes;
        this.trial = trial;
    }

    /**
     * return true if error is null
     */
    public boolean isValid() {
        // Validity depends only on the error message. Trial and expiring licenses still count as
        // valid.
        return this.errorMessage == null;
    }

    /**
     * @return the display name
     */
    @Nullable
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * @return name of the licensee
     */
    @Nullable
    public String getLicensee() {
        return this.licensee;
    }

    /**
     * @return null or the error message in case the info marks an invalid license
     */
    @Nullable
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * @return true if the license has an expire date
     */
    public final boolean hasExpiredDate() {
        // Only the key's presence is checked, never the date itself, so an expired license still
        // returns true.
        return this.attributes.get( "expires" ) != null;
    }

    /**
     * @return true if the license is a trial version
     */
    public final boolean isTrial() {
        return this.trial;
    }

    /**
     * @return are additional attributes found in the license
     */
    @Nonnull
    public Map<String, String> getAttributes() {
        // Returns the stored instance itself, so changes by the caller alter this object's
        // attributes.
        return this.attributes;
    }
}
