package com.inet.lib.core;

import com.inet.annotations.InternalApi;

/**
 * Constants of the library.
 */
@InternalApi
public interface LibConstants {

    /** Name of the transparent icon of the library, see {@link LibBase#getIcon(String)}. */
    public static final String ICON_EMPTY = "empty_14.png";
}
