package me.fennoto.justlogin.core.service;

import java.sql.SQLException;

import me.fennoto.justlogin.core.MariaDb;
import me.fennoto.justlogin.core.storage.DbConfig;

/** AuthFlowTest's core path (register, login, 2FA, backup codes, audit) with the services on MariaDB. */
class AuthFlowMariaDbTest extends AuthFlowTest implements MariaDb.Variant {

    @Override
    protected DbConfig dbConfig() throws SQLException {
        return MariaDb.storage(this);
    }
}
