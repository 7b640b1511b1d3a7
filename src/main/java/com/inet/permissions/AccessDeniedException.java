package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;
import com.inet.http.servlet.ClientLocale;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

/**
 * Exception used to indicate a denied access to a document, activity,..
 */
@InternalApi
public class AccessDeniedException extends SecurityException implements HasErrorCode {

    /**
     * Fixed serial version, so serialized instances keep deserializing while the serialized form
     * is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private URL url;

    /**
     * Default for constructors that set no code, such as the plain message constructor, which
     * reports UserNotLoggedIn.
     */
    private ErrorCode errorCode = BaseErrorCode.UserNotLoggedIn;

    /**
     * Construct a new AccessDeniedException indicating that a login is required.
     */
    public AccessDeniedException() {
        // The empty string is passed as the only message parameter for UserLoginRequired.
        this(BaseErrorCode.UserLoginRequired, "");
    }

    /**
     * Construct a new AccessDeniedException with the specified detail message. The string "s" is made available to the
     * getMessage() method.
     *
     * @param s the detail message
     */
    public AccessDeniedException( String s ) {
        super(s);
    }

    /**
     * Creates a new instance of AccessDeniedException
     *
     * @param aURL the url which is not granted to show
     */
    public AccessDeniedException( URL aURL ) {
        this(BaseErrorCode.UserNotLoggedIn, aURL);
    }

    /**
     * Constructs a AccessDeniedException with a message that the permission is missing.
     * 
     * @param requiredPermission the permission which required
     */
    public AccessDeniedException( @Nonnull Permission requiredPermission ) {
        super(buildMessage(requiredPermission));
        this.errorCode = BaseErrorCode.forbidden;
    }

    /**
     * Construct a new AccessDeniedException with the {@link ErrorCode}.
     *
     * @param errorCode the error code
     * @param params the parameters for the error msg. Number dependent on the {@link MessageFormat}
     */
    public AccessDeniedException( @Nonnull ErrorCode errorCode, Object... params ) {
        super(errorCode.getMsg(params));
        this.errorCode = errorCode;
    }

    private static String buildMessage( Permission requiredPermission ) {
        String bundleName = AccessDeniedException.class.getName();
        // Strips the simple class name to keep the package, e.g.
        // "com.inet.permissions.AccessDeniedException" becomes
        // "com.inet.permissions.i18n.Translations".
        bundleName = bundleName.substring(0, bundleName.lastIndexOf('.'));
        bundleName += ".i18n.Translations";
        ResourceBundle bundle =
                        LoaderUtils.getBundle(bundleName, ClientLocale.getThreadLocale(), AccessDeniedException.class);

        String string = "";
        // A missing bundle or key leaves the message empty rather than failing the exception
        // construction.
        try {
            string = bundle.getString("AccessDeniedException.msg");
        } catch (Exception e) {
            // ignore
        }
        // The permission display name fills {0}; if formatting fails, the unformatted template is
        // returned.
        try {
            string = MessageFormat.format(string, requiredPermission.getDisplayName());
        } catch (Exception e) {
            // ignore
        }

        return string;
    }

    /**
     * @param url The url to set.
     */
    public void setUrl( URL url ) {
        this.url = url;
    }

    /**
     * @return Returns the url.
     */
    public URL getUrl() {
        return url;
    }

    @Override
    public int getErrorCode() {
        // Reports the numeric form of the stored code, forbidden for a missing permission.
        return errorCode.getErrorCodeNumber();
    }
}
