package com.inet.lib.search;

/**
 * One step to show a found component to the user, for example open the tab it lies in, or highlight it.
 */
public interface ShowStep {

    /**
     * Performs the step.
     */
    public void performShowStep();

    /**
     * Returns the name that this step adds to the path of the found component, for example the title of a tab.
     * 
     * @return the name, or null if the step adds none
     */
    public String getPathName();
}
