package com.inet.cache;

import com.inet.annotations.InternalApi;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out the JDBC connections to the database in which a cache stores its swapped out values.
 */
@InternalApi
public interface ConnectionFactory
{
    /**
     * Returns a connection to the database. The caller closes it after use.
     *
     * @return the connection
     * @throws SQLException if no connection can be opened
     */
    public Connection getConnection() throws SQLException;
}
