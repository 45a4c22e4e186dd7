/*
 * Opens a MySQL JDBC connection for one hostgroup, either to its writer hosts or, through the
 * load-balancing URL form, to its readers, and records when the holder was built. Callers
 * construct it, call createConnection, then read getConnection, which returns null until a
 * connection succeeds.
 */
package databaseconnector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBConnection {

    /**
     * Set in the constructor in epoch milliseconds, not when the connection opens.
     */
    public long createdTime = 0;
    public Connection connection = null;

    private static final Logger logger = LogManager.getLogger(DBConnection.class.getName());

    public DBConnection() {
        this.createdTime = System.currentTimeMillis();
    }

    public Connection getConnection() {
        return connection;
    }

    public void createConnection(boolean isWriter, HostgroupDTO hgDTO, Properties properties) throws Exception {

        String url = "";
        try {
            if (isWriter) {
                String writerList = hgDTO.getPrimaryWriter();
                // With a backup writer the host part becomes "primary,backup"; without one, only
                // the primary is used.
                if (hgDTO.getBackupWriter() != null) {
                    writerList = writerList + "," + hgDTO.getBackupWriter();
                }
                url = "jdbc:mysql://" + writerList +
                        "/" + properties.getProperty("database");
                this.connection = DriverManager.getConnection(url, properties);
            } else {
                url = "jdbc:mysql:loadbalance://" + hgDTO.getReaders() +
                        "/" + properties.getProperty("database")
                        + "?loadBalanceConnectionGroup=" + hgDTO.getLoadBalanceConnectionGroup();
                this.connection = DriverManager.getConnection(url, properties);
            }
        } catch (SQLException e) {
            // Only SQLException is logged here before being rethrown; other exceptions pass
            // through unlogged.
            logger.fatal("Connection couldn't be established to " + url);
            throw e;
        }
    }
}
