/*
 * Exercises DBConnector against a live database through one shared singleton that first creates
 * the items table. Tests then take connections by group, write or read through them, check that a
 * request past the limit returns null, and free what they took. Freeing matters because every test
 * shares the same pool: a connection left held would make a later request in another test return
 * null. The last test launches the connector's main in a child JVM and checks its printed output,
 * including that a config file in the working directory is the one read.
 */
package databaseconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the MariaDB server that scripts/start-db.sh starts, with src/test/resources/DBConfig.txt:
 * one connection of each kind per group, so each test frees what it takes.
 */
class DBConnectorTest {

    private static DBConnector connector;

    @BeforeAll
    static void createTable() throws Exception {
        connector = DBConnector.getInstance();
        // The DDL connection is freed straight away so that the tests' own first
        // makeWriteConnection call is not refused.
        DBConnection dbConnection = connector.makeWriteConnection();
        try (Statement statement = dbConnection.getConnection().createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS items (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50))");
        }
        connector.freeWriteConnection(dbConnection);
    }

    private static String writeAndReadBack(DBConnection dbConnection, String name) throws SQLException {
        Connection connection = dbConnection.getConnection();
        // RETURN_GENERATED_KEYS lets the select fetch the exact AUTO_INCREMENT row just inserted,
        // so rows with the same name left by earlier tests or runs cannot be matched by mistake.
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO items (name) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
             PreparedStatement select = connection.prepareStatement("SELECT name FROM items WHERE id = ?")) {
            insert.setString(1, name);
            insert.executeUpdate();
            ResultSet keys = insert.getGeneratedKeys();
            // next() must be called before reading a value; if there were no key or no row, the
            // get call would throw rather than return a wrong name.
            keys.next();
            select.setLong(1, keys.getLong(1));
            ResultSet row = select.executeQuery();
            row.next();
            return row.getString(1);
        }
    }

    private static int selectOne(DBConnection dbConnection) throws SQLException {
        try (Statement statement = dbConnection.getConnection().createStatement();
             ResultSet row = statement.executeQuery("SELECT 1")) {
            row.next();
            return row.getInt(1);
        }
    }

    @Test
    void writeConnectionWritesFailsOverAndStopsAtItsLimit() throws Exception {
        DBConnection dbConnection = connector.makeWriteConnection();
        assertEquals("group 1", writeAndReadBack(dbConnection, "group 1"));
        // While the only write connection is held, a second request returns null rather than
        // blocking or opening another one.
        assertNull(connector.makeWriteConnection());
        connector.freeWriteConnection(dbConnection);

        // Group 2 keeps its own count, separate from group 1, so its writer can be taken and then
        // refused independently.
        DBConnection backup = connector.makeWriteConnection(2);
        assertEquals("backup writer", writeAndReadBack(backup, "backup writer"));
        assertNull(connector.makeWriteConnection(2));
        connector.freeWriteConnection(2, backup);

        // an unknown group hands out group 1's connection
        DBConnection fallback = connector.makeWriteConnection(99);
        // This holds because dbConnection was freed just before and the pool hands back the same
        // object; later tests rely on freeing with ID 99 putting it back where group 1 can hand it
        // out again.
        assertSame(dbConnection, fallback);
        connector.freeWriteConnection(99, fallback);
    }

    @Test
    void readConnectionReadsPastADownReaderAndStopsAtItsLimit() throws Exception {
        DBConnection dbConnection = connector.makeReadConnection();
        assertEquals(1, selectOne(dbConnection));
        assertNull(connector.makeReadConnection());
        connector.freeReadConnection(dbConnection);

        DBConnection survivor = connector.makeReadConnection(2);
        assertEquals(1, selectOne(survivor));
        assertNull(connector.makeReadConnection(2));
        connector.freeReadConnection(2, survivor);
    }

    @Test
    void freedConnectionIsReusedUnlessClosedMeanwhile() throws Exception {
        DBConnection write = connector.makeWriteConnection();
        connector.freeWriteConnection(write);
        assertSame(write, connector.makeWriteConnection());
        connector.freeWriteConnection(write);

        DBConnection read = connector.makeReadConnection();
        connector.freeReadConnection(read);
        assertSame(read, connector.makeReadConnection());
        connector.freeReadConnection(read);

        DBConnection groupWrite = connector.makeWriteConnection(2);
        connector.freeWriteConnection(2, groupWrite);
        assertSame(groupWrite, connector.makeWriteConnection(2));
        connector.freeWriteConnection(2, groupWrite);

        DBConnection groupRead = connector.makeReadConnection(2);
        connector.freeReadConnection(2, groupRead);
        assertSame(groupRead, connector.makeReadConnection(2));
        // The underlying JDBC connection is closed while held and then freed; the test checks only
        // the outcome, that the next request yields a different, open connection instead of the
        // dead one.
        groupRead.getConnection().close();
        connector.freeReadConnection(2, groupRead);
        DBConnection replacement = connector.makeReadConnection(2);
        assertNotSame(groupRead, replacement);
        assertFalse(replacement.getConnection().isClosed());
        connector.freeReadConnection(2, replacement);
    }

    private static String runMain(Path workingDirectory) throws Exception {
        // Uses the running JVM's own java binary and the test classpath, so the child process runs
        // the compiled DBConnector.main.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = workingDirectory.resolve("main.log").toFile();
        // Output and errors are merged into one log file; waitFor blocks until main exits, and the
        // exit code is ignored, so only the log text is checked.
        new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "databaseconnector.DBConnector")
                .directory(workingDirectory.toFile()).redirectErrorStream(true).redirectOutput(log).start().waitFor();
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void mainOpensWriteAndReadConnectionsAndAWorkingDirectoryConfigWins(@TempDir Path workingDirectory) throws Exception {
        // The temp directory starts empty, so this first run opens both connections using whatever
        // config main finds without a working-directory file.
        String output = runMain(workingDirectory);
        assertTrue(output.contains("Write DatabaseConnection NEW ConnectionID"), output);
        assertTrue(output.contains("Read DatabaseConnection NEW ConnectionID"), output);

        // The written config has no password line, so the "No password" message shows that main
        // read this file instead of the config the first run used.
        Files.write(workingDirectory.resolve("DBConfig.txt"), Arrays.asList(
                "hostgroups=[{\"groupID\":1,\"primaryWriter\":\"localhost:3306\",\"backupWriter\":\"localhost:3306\",\"readers\":\"localhost:3306\","
                        + "\"maxWriteConnections\":1,\"maxReadConnections\":1,\"loadBalanceConnectionGroup\":\"main\"}]",
                "database=backend", "user=backend"));
        assertTrue(runMain(workingDirectory).contains("No password is found in DBConfig.txt"));
    }
}
