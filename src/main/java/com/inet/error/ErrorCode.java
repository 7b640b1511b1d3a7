package com.inet.error;

import com.inet.annotations.InternalApi;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * All error codes should have enum values which implement this interface.
 *
 */
@InternalApi
public interface ErrorCode {

    /**
     * Name of the enum. The value of this method is used as key for the messages pool.
     * 
     * @see Enum#name()
     */
    String name();

    /**
     * The number that uniquely identifies each error code. The value for each {@code ErrorCode} should not be changed
     * and hence the method is not {@code default}, but should be implemented explicitly.
     * 
     * @return unique error code
     */
    int getErrorCodeNumber();

    /**
     * Returns the message for the error code
     * 
     * @param params the parameters for the message.
     * @return the message
     */
    default String getMsg(Object... params) {
        final String name = getClass().getName();
        // The bundle is looked up in the enum's own package, e.g. com.inet.error.BaseErrorCode
        // reads com.inet.error.LanguageResources.
        ResourceBundle bundle = ErrorCodeHelper.getResourceBundle(name.substring(0, name.lastIndexOf('.')) + ".LanguageResources", getClass());
        String s = name();
        try {
            // If the key is missing, the enum name itself becomes the message text.
            s = bundle.getString(s);
        } catch (Exception e) {
            // nothing
        }
        try {
            // Formatting runs even with no params, so literal single quotes in resource texts must
            // be doubled. A format failure keeps the unformatted text.
            s = MessageFormat.format(s, params);
        } catch (Exception e) {
            // nothing
        }
        return s;
    }

    /**
     * Returns the enum with the given error code number. This is the inverse method of
     * {@link ErrorCode#getErrorCodeNumber()}.
     * 
     * @param code the error code number.
     * @return the enum
     */
    static ErrorCode valueOf(int code) {
        // Returns null when no code with this number is present; BaseException falls back to its
        // own msg in that case.
        return ErrorCodeHelper.codesByNumber.get(Integer.valueOf(code));
    }

    /**
     * This method helps to throw checked exceptions without declaring them in the throws clause, making it much
     * simpler to write code that uses many checked exceptions. The types of compile- time checked exceptions are
     * declared explicitly, despite the suggestion in the compiler error message.
     * 
     * <pre>
     * // Calling a method that has data.doSomething(SomeExceptionA.class);
     * try {
     *     data.doSomething(SomeExceptionA.class);
     * } catch (SomeExceptionA a) {
     *     throwAny(a);
     * }
     * </pre>
     * 
     * Or in shorter form:
     * 
     * <pre>
     * data.doSomething(SomeExceptionA.class);
     * {@literal @}SuppressWarnings("unchecked")
     * private void throwAny(Throwable e) {
     *     ErrorCode.<RuntimeException> throwAny(e);
     * }
     * </pre>
     *
     * @param <E> the type to convert checked exception into an unchecked exception
     * @param e the checked exception to throw
     * @throws E the Throwable as Exception
     */
    @SuppressWarnings("unchecked")
    static <E extends Throwable> void throwAny(Throwable e) throws E {
        // The cast is erased and never checked, so the original throwable is rethrown unchanged,
        // even if it is a checked exception.
        throw (E)e;
    }

}
