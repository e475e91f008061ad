package me.fennoto.justlogin.core.storage;

import java.sql.SQLException;

/** Function that may throw a {@link SQLException}. */
@FunctionalInterface
public interface SqlFunction<T, R> {
    /**
     * Lets lambdas run JDBC calls that throw SQLException without catching it themselves.
     */
    R apply(T t) throws SQLException;
}
