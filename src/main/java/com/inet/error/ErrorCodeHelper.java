package com.inet.error;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.http.error.HttpFailedException;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.url.URLPermissionChecker;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper for getting a {@link ErrorCode} by the error code number, determine if a stack trace can be shown to a user
 * for a given exception and get the resource bundle for error message codes.
 * 
 */
@InternalApi
public class ErrorCodeHelper {

    /**
     * Maps each error code number to its constant. Only register fills it, and a number may be
     * registered once.
     */
    static final HashMap<Integer, ErrorCode> codesByNumber = new HashMap<>();

    /**
     * Every code array is searched with Arrays.binarySearch, so each must stay in ascending order.
     * A single element is already sorted.
     */
    private static int[] noStackCodes = {BaseErrorCode.forbidden.getErrorCodeNumber()};

    private static int[] unauthorizedCodes = {BaseErrorCode.UserNotLoggedIn.getErrorCodeNumber(), BaseErrorCode.UserLoginRequired.getErrorCodeNumber()};

    static {
        // Two numbers in literal order need not be ascending, and binarySearch gives undefined
        // results on an unsorted array.
        Arrays.sort(unauthorizedCodes);
    }

    private static int[] forbiddenCodes = {BaseErrorCode.forbidden.getErrorCodeNumber()};

    private static int[] notFoundCodes = {BaseErrorCode.AccessDeniedOrFileNotExists.getErrorCodeNumber()};

    private static int[] serviceUnavailableCodes = {BaseErrorCode.ServiceUnavailable.getErrorCodeNumber()};

    /**
     * Registers an enum as error code enum which implements {@link ErrorCode}. Duplicate error codes generate an
     * exception.
     * 
     * @param <T> The concrete type of implements {@code ErrorCode}.
     * @param clazz the enum class.
     * @throws IllegalStateException thrown by a duplicated enum
     */
    @SuppressWarnings("unchecked")
    public static <T extends Enum<?> & ErrorCode> void register(Class<? extends T> clazz) throws IllegalStateException {
        // The constants of the enum are read through reflection, so a new constant is picked up
        // without changing this method.
        for (ErrorCode code : clazz.getEnumConstants()) {
            // put returns the previous mapping, so a non-null result means another constant
            // already owns this number.
            ErrorCode code2 = codesByNumber.put(Integer.valueOf(code.getErrorCodeNumber()), code);
            if (code2 != null) {
                // this case should not happen
                throw new IllegalStateException("Duplicate code: " + code.getErrorCodeNumber() + ", " + code2.getClass() + ", " + clazz);
            }
        }
    }

    /**
     * Add a new error code which must no show the stacktrace to the browser client.
     * 
     * @param errorCode the error code
     */
    public static synchronized void addNoStackCode(ErrorCode errorCode) {
        // Each add method swaps in a new array instead of changing the old one, so a reader
        // holding the old array never sees it half-filled.
        noStackCodes = addCode(noStackCodes, errorCode);
    }

    /**
     * Add a new error code which define an unauthorized status for the session.
     * 
     * @param errorCode the error code
     */
    public static synchronized void addUnauthorizedCode(ErrorCode errorCode) {
        unauthorizedCodes = addCode(unauthorizedCodes, errorCode);
    }

    /**
     * Add a new error code which define an forbidden status for the session.
     * 
     * @param errorCode the error code
     */
    public static synchronized void addForbiddenCode(ErrorCode errorCode) {
        forbiddenCodes = addCode(forbiddenCodes, errorCode);
    }

    /**
     * Add a new error code which define an NotFound status for the session.
     * 
     * @param errorCode the error code
     */
    public static synchronized void addNotFoundCode(ErrorCode errorCode) {
        notFoundCodes = addCode(notFoundCodes, errorCode);
    }

    /**
     * Add a new error code which define an ServiceUnavailable status for the session.
     * 
     * @param errorCode the error code
     */
    public static synchronized void addServiceUnavailable(ErrorCode errorCode) {
        serviceUnavailableCodes = addCode(serviceUnavailableCodes, errorCode);
    }

    /**
     * Precondition: codes is sorted ascending. A number already present returns the same array
     * unchanged. Example: {3, 7} plus 5 is copied to {3, 7, 0}, set to {3, 7, 5} and sorted to {3,
     * 5, 7}.
     */
    private static synchronized int[] addCode(int[] codes, ErrorCode code) {
        int errorCodeNumber = code.getErrorCodeNumber();
        if (Arrays.binarySearch(codes, errorCodeNumber) < 0) {
            int len = codes.length;
            codes = Arrays.copyOf(codes, len + 1);
            codes[len] = errorCodeNumber;
            Arrays.sort(codes);
        }
        return codes;
    }

    /**
     * Check if the throwable can generate a stacktrace for the current user. Should stack traces be hidden for the user
     * than a localized message is shown the short message without the stack trace.
     *
     * @param throwable the throwable.
     * @return true, if no stacktrace can be shown to the browser client.
     * @deprecated use {@link #isHideStackTraceToUser(Throwable, HttpServletRequest)}
     * @see #isHideStackTraceToUser(Throwable, HttpServletRequest)
     */
    @Deprecated
    public static boolean isHideStackTraceToUser(Throwable throwable) {
        // A throwable without HasErrorCode never matches here, whatever its type.
        return (throwable instanceof HasErrorCode) && Arrays.binarySearch(noStackCodes, ((HasErrorCode)throwable).getErrorCode()) >= 0;
    }

    /**
     * Check if the throwable can generate a stacktrace for the current user. Should stack traces be hidden for the user
     * than a localized message is shown the short message without the stack trace.
     * 
     * @param throwable the throwable.
     * @param request the current request
     * @return true, if no stacktrace can be shown to the browser client.
     */
    public static boolean isHideStackTraceToUser(@Nonnull Throwable throwable, @Nullable HttpServletRequest request) {
        if (isHideStackTraceToUser(throwable)) {
            return true;
        }
        // Apart from the listed codes, the stack trace is hidden from every client that is not the
        // local host. Without a request the client counts as local, so only the code list decides.
        return !URLPermissionChecker.isLocalHost(request == null ? "127.0.0.1" : request.getRemoteAddr());
    }

    private static boolean isCodeIn(Throwable throwable, int[] codes) {
        return (throwable instanceof HasErrorCode) && Arrays.binarySearch(codes, ((HasErrorCode)throwable).getErrorCode()) >= 0;
    }

    /**
     * Check if a throwable need some special signal for a unauthorized error.
     * 
     * @param th the throwable
     * @return true, if the throwable need some special signal for a unauthorized error
     */
    public static boolean isUnauthorizedCode(Throwable th) {
        return isCodeIn(th, unauthorizedCodes);
    }

    /**
     * Check if a throwable need some special signal for an forbidden error.
     * 
     * @param th the throwable
     * @return true, if the throwable need some special signal for a forbidden error
     */
    public static boolean isForbiddenCode(Throwable th) {
        return isCodeIn(th, forbiddenCodes);
    }

    /**
     * Check if a throwable need some special signal for an not found error.
     * 
     * @param th the throwable
     * @return true, if the throwable need some special signal for a not found error
     */
    public static boolean isNotFoundCode(Throwable th) {
        // A FileNotFoundException counts as not found even though it carries no error code.
        return isCodeIn(th, notFoundCodes) || (th instanceof FileNotFoundException);
    }

    /**
     * Check if a throwable need some special signal for an ServiceUnavailable error.
     * 
     * @param th the throwable
     * @return true, if the throwable need some special signal for a ServiceUnavailable error
     */
    public static boolean isServiceUnavailable(Throwable th) {
        return isCodeIn(th, serviceUnavailableCodes);
    }

    /**
     * Determine the HttpStatusCode from a throwable.
     * 
     * @param th the throwable
     * @return the HttpStatusCode to use for this throwable.
     */
    public static int getHttpStatusCode(Throwable th) {
        // The order of the checks decides when a number is in several lists: unauthorized wins
        // over not found, then forbidden, then service unavailable. The status of an
        // HttpFailedException is used only if no list matches, and anything else gives 500.
        if (isUnauthorizedCode(th)) {
            return HttpServletResponse.SC_UNAUTHORIZED;
        } else if (isNotFoundCode(th)) {
            return HttpServletResponse.SC_NOT_FOUND;
        } else if (isForbiddenCode(th)) {
            return HttpServletResponse.SC_FORBIDDEN;
        } else if (isServiceUnavailable(th)) {
            return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        } else if (th instanceof HttpFailedException) {
            return ((HttpFailedException)th).getHttpStatusCode();
        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    /**
     * Returns the final {@link ResourceBundle} for error code strings (error messages). the locale is defined by the
     * clients browser.
     * 
     * @param bundleName the bundle name.
     * @param callerObject the object requesting the bundle
     * @return the bundle
     */
    static ResourceBundle getResourceBundle(String bundleName, @Nullable Object callerObject) {
        // The locale comes from the client locale of the current thread, not from a parameter, so
        // it must be set for this request.
        return LoaderUtils.getBundle(bundleName, ClientLocale.getThreadLocale(), callerObject);
    }
}
