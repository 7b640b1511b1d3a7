package com.inet.file;

import com.inet.annotations.InternalApi;
import com.inet.file.FileCombiner.CombinedFile;

/**
 * Describes a part of a combined resource of an application. Plugins register instances of this class; the
 * {@link FileCombiner} of the application joins the parts with the same resource name in the order of their priority.
 */
@InternalApi
public class CombinedFileDescription {

    /**
     * FileCombiner compares this with equals against its own key, so a null value matches no
     * application.
     */
    private final String appKey;

    private final String resourceName;

    /**
     * FileCombiner copies the URLs, messages and runtime data from this object into its own
     * CombinedFile. Combining therefore leaves this instance unchanged.
     */
    private final CombinedFile combinedFile;

    /**
     * Parts with equal priority keep their registration order, because the sort FileCombiner uses
     * is stable.
     */
    private final int prio;

    /**
     * Create a description.
     * @param appKey the key of the application the resource belongs to
     * @param resourceName the name under which the combined resource is requested
     * @param combinedFile the files of this part
     * @param prio the priority, parts with a lower value come first
     */
    public CombinedFileDescription(String appKey, String resourceName, CombinedFile combinedFile, int prio) {
        this.appKey = appKey;
        this.resourceName = resourceName;
        this.combinedFile = combinedFile;
        this.prio = prio;
    }

    /**
     * Get the key of the application the resource belongs to.
     * @return the appKey
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * Get the name under which the combined resource is requested.
     * @return the resource name
     */
    public String getResourceName() {
        return resourceName;
    }

    /**
     * Get the files of this part.
     * @return the combined file
     */
    public CombinedFile getCombinedFile() {
        return combinedFile;
    }

    /**
     * Get the priority; parts with a lower value come first.
     * @return the priority
     */
    public int getPrio() {
        return prio;
    }
}
