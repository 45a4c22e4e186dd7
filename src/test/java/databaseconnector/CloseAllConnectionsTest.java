/*
 * Checks that closeAllConnections closes pooled connections whether they are still held or already
 * freed, in both the default group and group 2.
 */
package databaseconnector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Its own class, so its own JVM (see pom.xml): closing everything would end the other tests' pools. */
class CloseAllConnectionsTest {

    @Test
    void closesUsedAndFreeConnectionsInEveryGroup() throws Exception {
        DBConnector connector = DBConnector.getInstance();
        DBConnection usedWrite = connector.makeWriteConnection();
        DBConnection freeRead = connector.makeReadConnection();
        connector.freeReadConnection(freeRead);
        // Group 2 mirrors the default group's held write and freed read with a freed write and a
        // held read, so each kind and each state is covered.
        DBConnection freeWrite = connector.makeWriteConnection(2);
        connector.freeWriteConnection(2, freeWrite);
        DBConnection usedRead = connector.makeReadConnection(2);

        connector.closeAllConnections();

        for (DBConnection dbConnection : new DBConnection[] {usedWrite, freeRead, freeWrite, usedRead}) {
            assertTrue(dbConnection.getConnection().isClosed());
        }
    }
}
