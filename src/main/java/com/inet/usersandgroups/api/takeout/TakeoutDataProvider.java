package com.inet.usersandgroups.api.takeout;

import com.inet.id.GUID;

import java.util.List;

/**
 * To add information to the takeout pages implement this and add it as an extension to the plugin
 */
public interface TakeoutDataProvider {


    /**
     * return a list with data add by this plugin for the takeout
     * @param userId the id of the current user
     * @return a list with data add by this plugin for the takeout
     */
    public List<TakeoutData> getTakeoutData(GUID userId);


    /**
     * @return the priority
     */
    public int getPriority();

}
