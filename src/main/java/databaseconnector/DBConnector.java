/*
 * Keeps one process-wide pool of MySQL JDBC connections, split into numbered hostgroups, each with
 * separate read and write lists and counters. getInstance loads the driver and reads DBConfig.txt
 * once, parsing a JSON array of hostgroups into hostgroupMap and copying shared and role-specific
 * keys into the reader and writer property sets. The make methods hand out a connection from a
 * group's free list after age and validity checks, or open a new one while the group's created
 * count is under its maximum. Callers return connections through the matching free method, and
 * group 1 is the default and the fallback for unknown group numbers. All pool state is static, and
 * every make, free and close call synchronizes on the single instance.
 */
package databaseconnector;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mysql.jdbc.Driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a single instance DBConnector.
 * It will use basic JDBC driver manager to create connection
 * This class maintains connection pooling mechanism and also
 * client needs to make use of the <code>DBConnection</code> class
 * to maintain the connection usage
 *
 */
public class DBConnector {
	/**
	 * Volatile so the unlocked check in getInstance sees the instance written before the flag. The
	 * early returns in createDBConnector leave it false, so the next getInstance repeats the load.
	 */
	private static volatile boolean init = false ;
	private static final int totalTry = 10 ;
	/**
	 * Defines the maximum age of a pooled connection
	 */
	private static final long connectionHoldTime = 30 * 60 * 1000 ; // 30 minutes
	/**
	 * Name of the DB config file, looked up in the working directory or on the classpath
	 */
	private static final String configFile = "DBConfig.txt" ;
	/**
	 * Single instance DBConnector object
	 */
	private static DBConnector dbConnector = null ;
	/**
	 * Holds DB config from DB config file
	 */
	private static Properties configProperties = null ;
	/**
	 * Statement connection properties
	 */
	private static Properties readerProperties = null ;
	/**
	 * Properties passed when opening write connections. Besides the shared keys, only this set
	 * receives secondsBeforeRetryMaster and queriesBeforeRetryMaster, while only the reader set
	 * receives roundRobinLoadBalance and loadBalanceBlacklistTimeout.
	 */
	private static Properties writerProperties = null ;
	/**
	 * Holds all the hostgroup member info
	 */
	private static HashMap<Integer,HostgroupDTO> hostgroupMap = new HashMap<Integer, HostgroupDTO>(5);	
	
	private static final Logger logger = LogManager.getLogger(DBConnector.class.getName()) ;
	
	/**
	 * Private, so the only instance is the one createDBConnector builds.
	 */
	private DBConnector(){}
	
	/**
	 * Create single instance
	 * @return <code>DBConnector</code>
	 * @throws Exception
	 */
	public static DBConnector getInstance()throws Exception {		
		// This is the fast path and takes no lock: once init is true, the stored instance is
		// returned. Otherwise the synchronized creator checks the flag again, so concurrent first
		// callers load the config only once.
		if ( !init ) {
			createDBConnector() ;
		}
		
		// The instance is returned even when the load stopped early, for a missing driver or a
		// missing required key, because dbConnector is assigned before those checks.
		return dbConnector ;
	}

	/**
	 * Creates a class object
	 * @throws Exception 
	 */
	private static synchronized void createDBConnector()throws Exception {
		// Second check under the class lock. A thread that waited here while another finished the
		// load skips straight out.
		if (!init) {
			dbConnector = new DBConnector() ;
			// check for the mysql driver presence
			if ( !dbConnector.driverTest() ) {
				// Without the driver class, the load stops here, before registration and config
				// reading, and init stays false.
				return ;
			}	
			// stage 1
			// explicitly load the jdbc driver
			DriverManager.registerDriver((Driver) Class.forName("com.mysql.jdbc.Driver").newInstance()) ;
			// stage 2
			try {
				// first check within the working directory
	    		File file = new File(configFile) ;
	    		// The config file is looked up in the working directory first, and on the context
	    		// class loader only when no such file exists. If neither yields a stream, no
	    		// property sets are created, yet init still becomes true below, so later make
	    		// calls find no hostgroups.
	    		InputStream input = null ;
	    		// else check within the classpath
	    		if (file.exists()) {
	    			input = new FileInputStream(file) ;
	    		} else {
	    			input = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFile) ;
	    		}
	    		
	    		
				if (input != null) {
					readerProperties		= new Properties();
					writerProperties		= new Properties();
					configProperties		= new Properties() ;
					try {
						configProperties.load(input) ;
					} finally {
						// Closed in finally so the stream is released even when load throws; that
						// IOException then reaches the catch at the end.
						input.close() ;
					}
					
					String hostgroups = "" ;
					// hostgroups is required; without it the load ends here with init left false.
					if (configProperties.containsKey("hostgroups")) {
						hostgroups = configProperties.getProperty("hostgroups") ;
					} else {
						logger.error("No Hostgroup is found in " + configFile) ;
						return ;
					}
					
					
					// An empty value parses nothing and leaves hostgroupMap empty, so later
					// lookups of group 1 yield null.
					if (hostgroups.length() > 0) {
						JsonParser jsonParser = new JsonParser() ;
						// The value must be a JSON array, or the cast throws ClassCastException.
						// That exception is not caught in this method and leaves getInstance with
						// it.
						JsonArray jsonArray = (JsonArray)jsonParser.parse(hostgroups) ;
						for (int i=0; i<jsonArray.size(); i++) {
							HostgroupDTO hostgroupDTO = new HostgroupDTO() ;
							JsonObject jsonObject = jsonArray.get(i).getAsJsonObject() ;
							// Each object needs all seven keys. Gson's get returns null for an
							// absent key, so the chained getter throws and the load aborts. For
							// example, [{"groupID":2,...}] yields a map entry under key 2.
							hostgroupDTO.setGroupID(jsonObject.get("groupID").getAsInt()) ;
							hostgroupDTO.setPrimaryWriter(jsonObject.get("primaryWriter").getAsString()) ;
							hostgroupDTO.setBackupWriter(jsonObject.get("backupWriter").getAsString()) ;
							hostgroupDTO.setReaders(jsonObject.get("readers").getAsString()) ;
							hostgroupDTO.setMaxWriteConnections(jsonObject.get("maxWriteConnections").getAsInt()) ;
							hostgroupDTO.setMaxReadConnections(jsonObject.get("maxReadConnections").getAsInt()) ;
							hostgroupDTO.setLoadBalanceConnectionGroup(jsonObject.get("loadBalanceConnectionGroup").getAsString()) ;
							// Entries are keyed by groupID, so a later object with the same ID
							// replaces an earlier one. A repeated load overwrites entries without
							// clearing the map.
							hostgroupMap.put(hostgroupDTO.getGroupID(), hostgroupDTO) ;
						}
					}
					
					// create another reader properties for general db config
					if ( !configProperties.containsKey("database") ) {
						logger.error("No database is found in " + configFile) ;
						return ;
					}
					// database, user and password are required and are copied into both sets. Each
					// missing one ends the load with init false, after hostgroupMap has already
					// been filled.
					readerProperties 		.setProperty("database", configProperties.getProperty("database")) ;
					writerProperties		.setProperty("database", configProperties.getProperty("database")) ;
						
					if ( !configProperties.containsKey("user") ) {
						logger.error("No user is found in " + configFile) ;
						return ;
					}
					readerProperties 		.setProperty("user", configProperties.getProperty("user")) ;
					writerProperties		.setProperty("user", configProperties.getProperty("user")) ;
					
					if ( !configProperties.containsKey("password") ) {
						logger.error("No password is found in " + configFile) ;
						return ;
					}
					readerProperties 		.setProperty("password", configProperties.getProperty("password")) ;
					writerProperties		.setProperty("password", configProperties.getProperty("password")) ;
					
					// check for optional properties
					if ( !configProperties.containsKey("useUnicode") ) {
						// The remaining keys are optional. An absent one is only logged at info
						// level and is not set on either property set.
						logger.info("No value found for useUnicode in " + configFile) ;
					} else {
						readerProperties		.setProperty("useUnicode",  configProperties.getProperty("useUnicode")) ;
						writerProperties		.setProperty("useUnicode",  configProperties.getProperty("useUnicode")) ;
					}
					if ( !configProperties.containsKey("characterEncoding") ) {
						logger.info("No value found for characterEncoding in " + configFile) ;
					} else {
						readerProperties		.setProperty("characterEncoding",  configProperties.getProperty("characterEncoding")) ;
						writerProperties		.setProperty("characterEncoding",  configProperties.getProperty("characterEncoding")) ;
					}
					if ( !configProperties.containsKey("connectTimeout") ) {
						logger.info("No value found for connectTimeout in " + configFile) ;
					} else {
						readerProperties		.setProperty("connectTimeout",  configProperties.getProperty("connectTimeout")) ;
						writerProperties		.setProperty("connectTimeout",  configProperties.getProperty("connectTimeout")) ;
					}
					if ( !configProperties.containsKey("socketTimeout") ) {
						logger.info("No value found for socketTimeout in " + configFile) ;
					} else {
						readerProperties		.setProperty("socketTimeout",  configProperties.getProperty("socketTimeout")) ;
						writerProperties		.setProperty("socketTimeout",  configProperties.getProperty("socketTimeout")) ;
					}		
					
					// Cluster specific					
					if ( !configProperties.containsKey("failOverReadOnly") ) {
						logger.info("No value found for failOverReadOnly in " + configFile) ;
					} else {
						readerProperties		.setProperty("failOverReadOnly",  configProperties.getProperty("failOverReadOnly")) ;
						writerProperties		.setProperty("failOverReadOnly",  configProperties.getProperty("failOverReadOnly")) ;
					}	
					
					if ( !configProperties.containsKey("secondsBeforeRetryMaster") ) {
						logger.info("No value found for secondsBeforeRetryMaster in " + configFile) ;
					} else {
						writerProperties		.setProperty("secondsBeforeRetryMaster",  configProperties.getProperty("secondsBeforeRetryMaster")) ;
					}	
					
					if ( !configProperties.containsKey("queriesBeforeRetryMaster") ) {
						logger.info("No value found for queriesBeforeRetryMaster in " + configFile) ;
					} else {
						writerProperties		.setProperty("queriesBeforeRetryMaster",  configProperties.getProperty("queriesBeforeRetryMaster")) ;
					}	
					
					if ( !configProperties.containsKey("roundRobinLoadBalance") ) {
						logger.info("No value found for roundRobinLoadBalance in " + configFile) ;
					} else {
						readerProperties		.setProperty("roundRobinLoadBalance",  configProperties.getProperty("roundRobinLoadBalance")) ;
					}
						
					if ( !configProperties.containsKey("loadBalanceBlacklistTimeout") ) {
						logger.info("No value found for loadBalanceBlacklistTimeout in " + configFile) ;
					} else {
						readerProperties		.setProperty("loadBalanceBlacklistTimeout",  configProperties.getProperty("loadBalanceBlacklistTimeout")) ;
					}	
					
				}			
				
			} catch ( IOException e ) {
				// A read failure is logged and swallowed. init is still set below, so no later
				// call retries the load.
				logger.fatal("Exception in reading DB config file:" + e) ;
			}			

			// Written last, so the volatile write publishes the instance and the loaded state to
			// threads that read the flag without the lock.
			init = true ;
		}
	}

	/**
	 * Only probes for the class. It returns false, after a fatal log, when the class cannot be
	 * loaded.
	 */
	private boolean driverTest() {
		boolean success = true ;
		try {
			Class.forName("com.mysql.jdbc.Driver");
			logger.debug("MySQL Driver is Found") ;
		} catch (ClassNotFoundException e) {
			success = false ;
			logger.fatal("MySQL JDBC Driver is not found ... " + e);
		}
		return success ;
	}
	
	/**
	 * Create read connection for the default hostgroup <b>1</b>
	 * <br>Make option available for specific Hostgroup read connection
	 * @return <code>DBConnection</code>
	 * @throws Exception 
	 */
	public synchronized DBConnection makeReadConnection()throws Exception {
		DBConnection dbConnection = null ;
		try {
			// Always uses group 1. If that group is absent, the null here causes a
			// NullPointerException, which the catch logs and rethrows.
			HostgroupDTO hostgroupDTO = hostgroupMap.get(1) ;
			// get the free read connection
			while ( !hostgroupDTO.freeReadConnectionList.isEmpty() ) {
				// Takes the oldest freed entry first, because the free methods append at the end.
				// Each entry taken off is either returned or discarded, so the loop ends once the
				// list is drained.
				dbConnection = hostgroupDTO.freeReadConnectionList.remove(0) ;
				// Entries that are null, lack a JDBC connection or are already closed are dropped
				// without a close call. The created count falls by one, floored at zero.
				if ( dbConnection == null || dbConnection.connection == null || dbConnection.connection.isClosed() ) {
					// this is already expired connection			
					// adjust the total connection count
					if ( hostgroupDTO.getTotalCreatedReadConnections() > 0 ) {
						hostgroupDTO.setTotalCreatedReadConnections(hostgroupDTO.getTotalCreatedReadConnections() - 1);
					}
					continue ;
				}
				// check for the connection valid
				boolean isValid = true ;
				try {
					// Pings the server with a five-second timeout; a SQLException counts as
					// invalid.
					isValid = dbConnection.connection.isValid(5) ;
				} catch (SQLException sqlEx) {
					isValid = false ;
					logger.info("Read DatabaseConnection is invalid " + dbConnection.createdTime, sqlEx ) ;
				}
				// check for the validity 
				if ( dbConnection.createdTime + connectionHoldTime < System.currentTimeMillis() || !isValid ) {
					// A connection is retired when it is older than connectionHoldTime or invalid.
					// One created 31 minutes ago gives createdTime + 1,800,000 < now and is
					// closed. The count drops before close, so a failed close still frees the
					// slot.
					try {
						// adjust the total connection count
						if ( hostgroupDTO.getTotalCreatedReadConnections() > 0 ) {
							hostgroupDTO.setTotalCreatedReadConnections(hostgroupDTO.getTotalCreatedReadConnections() - 1);
						}
						dbConnection.connection.close() ;
						logger.info("Read DatabaseConnection has been CLOSED(" + isValid + ") for ConnectionID " + dbConnection.createdTime) ;
					} catch (SQLException th) {
						logger.fatal("Failed to close connection", th); 
					}
					continue ; // look for another
				}
				// Tracked in the used list so closeAllConnections can reach it while a caller
				// holds it.
				hostgroupDTO.usedReadConnectionList.add(dbConnection) ;
				return dbConnection ;
			}
			// now check for the max connection
			if ( hostgroupDTO.getTotalCreatedReadConnections() < hostgroupDTO.getMaxReadConnections() ) {
				// Reached only when no reusable free entry was found. With maxReadConnections 3
				// and 2 already created, a third is opened and counted; at 3 nothing is opened and
				// null is returned, so callers must check the result.
				dbConnection = new DBConnection() ;
				dbConnection.createConnection(false, hostgroupDTO, readerProperties) ;
				hostgroupDTO.usedReadConnectionList.add(dbConnection) ;
				// Counted only after createConnection returns, so a failure to open leaves the
				// total unchanged and goes to the catch.
				hostgroupDTO.setTotalCreatedReadConnections(hostgroupDTO.getTotalCreatedReadConnections() + 1);
				logger.info("Read DatabaseConnection NEW ConnectionID " + dbConnection.createdTime) ;
				logger.info("Read DatabaseConnections used " + hostgroupDTO.usedReadConnectionList.size() + ", free " + hostgroupDTO.freeReadConnectionList.size()) ;
			}
			else {
				logger.info("getTotalCreatedWriteConnections " + hostgroupDTO.getTotalCreatedWriteConnections()) ;
			}
			// Null when the group is at its read maximum and nothing free was reusable.
			return dbConnection	;	
		} catch (Exception e) {
			logger.fatal(e.getMessage(), e);
			// Rethrown after logging, so callers see the original exception.
			throw e ;
		}
	}
	
	/**
	 * Overloaded method to get connection from the specific hostgroup
	 * @param hostgroup
	 * @return <code>DBConnection</code>
	 * @throws Exception 
	 */
	public synchronized DBConnection makeReadConnection(int hostgroup)throws Exception {
		DBConnection dbConnection = null ;
		try {
			// get the hostgroup
			HostgroupDTO hostgroupDTO = hostgroupMap.get(hostgroup) ;
			// An unknown group number falls back to group 1. Reuse, retirement and creation then
			// follow the same steps as the no-argument form, with the count and limit of the
			// chosen group.
			if ( hostgroupDTO == null ) {
				logger.info("hostgroupDTO is NULL") ;
				hostgroupDTO = hostgroupMap.get(1) ;
			}
			while ( !hostgroupDTO.freeReadConnectionList.isEmpty() ) {
				logger.info("freeReadConnectionList is not empty for " + hostgroupDTO.getGroupID()) ;
				dbConnection = hostgroupDTO.freeReadConnectionList.remove(0) ;
				if ( dbConnection == null || dbConnection.connection == null || dbConnection.connection.isClosed() ) {
					// this is already expired connection			
					// adjust the total connection count
					if ( hostgroupDTO.getTotalCreatedReadConnections() > 0 ) {
						hostgroupDTO.setTotalCreatedReadConnections(hostgroupDTO.getTotalCreatedReadConnections() - 1);
					}
					continue ;
				}
				// check for the connection valid
				boolean isValid = true ;
				try {
					isValid = dbConnection.connection.isValid(5) ;
				} catch (SQLException sqlEx) {
					isValid = false ;
					logger.info("Read DatabaseConnection is invalid " + dbConnection.createdTime + " for " + hostgroupDTO.getGroupID(), sqlEx ) ;
				}
				// check for the validity 
				if ( dbConnection.createdTime + connectionHoldTime < System.currentTimeMillis() || !isValid) {
					try {
						// adjust the total connection count
						if ( hostgroupDTO.getTotalCreatedReadConnections() > 0 ) {
							hostgroupDTO.setTotalCreatedReadConnections(hostgroupDTO.getTotalCreatedReadConnections() - 1);
						}
						dbConnection.connection.close() ;
						logger.info("Read DatabaseConnection has been CLOSED(" + isValid + ") for ConnectionID " + dbConnection.createdTime + " for " + hostgroupDTO.getGroupID()) ;
					} catch (SQLException th) {
						logger.fatal("Failed to close connection", th); 
					}
					continue ; // look for another
				}
				hostgroupDTO.usedReadConnectionList.add(dbConnection) ;
				return dbConnection	;
			}
			// now check for the max connection
			if ( hostgroupDTO.getTotalCreatedReadConnections() < hostgroupDTO.getMaxReadConnections() ) {
				dbConnection = new DBConnection() ;
				// Every group uses the same reader property set; only the hostgroup argument
				// differs between groups.
				dbConnection.createConnection(false, hostgroupDTO, readerProperties) ;
				hostgroupDTO.usedReadConnectionList.add(dbConnection) ;
				hostgroupDTO.setTotalCreatedReadConnections(hostgroupDTO.getTotalCreatedReadConnections() + 1);
				logger.info("Read DatabaseConnection NEW ConnectionID " + dbConnection.createdTime + " for " + hostgroupDTO.getGroupID()) ;
				logger.info("Read DatabaseConnections used " + hostgroupDTO.usedReadConnectionList.size() + ", free " + hostgroupDTO.freeReadConnectionList.size() + " for " + hostgroupDTO.getGroupID()) ;
			}
			else {
				logger.info("getTotalCreatedWriteConnections " + hostgroupDTO.getTotalCreatedWriteConnections() + " for " + hostgroupDTO.getGroupID()) ;
			}
			return dbConnection	;	
		} catch (Exception e) {
			logger.fatal(e.getMessage(), e);
			throw e ;
		}
	}
	
	/**
	 * Runs the same reuse-or-create cycle as makeReadConnection for group 1, but over the write
	 * lists and counters. It passes true and writerProperties to createConnection.
	 */
	public synchronized DBConnection makeWriteConnection()throws Exception {
		DBConnection dbConnection = null ;
		try {
			HostgroupDTO hostgroupDTO = hostgroupMap.get(1) ;
			// get the free write connection
			while ( !hostgroupDTO.freeWriteConnectionList.isEmpty() ) {
				dbConnection = hostgroupDTO.freeWriteConnectionList.remove(0) ;
				if ( dbConnection == null || dbConnection.connection == null || dbConnection.connection.isClosed()) {
					// this is already expired connection			
					// adjust the total connection count
					if ( hostgroupDTO.getTotalCreatedWriteConnections() > 0 ) {
						hostgroupDTO.setTotalCreatedWriteConnections(hostgroupDTO.getTotalCreatedWriteConnections() - 1);
					}
					continue ;
				}
				// check for the connection valid
				boolean isValid = true ;
				try {
					isValid = dbConnection.connection.isValid(5) ;
					// make sure a reused write connection is not read-only
					if ( dbConnection.connection.isReadOnly() ) {
						// A reused write connection is switched back to writable before it is
						// handed out. This runs even on a connection about to be retired for age,
						// and an exception from these calls marks the connection invalid.
						dbConnection.connection.setReadOnly(false) ;
					}
				} catch (SQLException sqlEx) {
					isValid = false ;
					logger.info("Write DatabaseConnection is invalid " + dbConnection.createdTime, sqlEx ) ;
				}
				// check for the validity 
				if ( dbConnection.createdTime + connectionHoldTime < System.currentTimeMillis() || !isValid ) {
					try {
						// adjust the total connection count
						if ( hostgroupDTO.getTotalCreatedWriteConnections() > 0 ) {
							hostgroupDTO.setTotalCreatedWriteConnections(hostgroupDTO.getTotalCreatedWriteConnections() - 1);
						}
						dbConnection.connection.close() ;
						logger.info("Write DatabaseConnection has been CLOSED(" + isValid + ") for ConnectionID " + dbConnection.createdTime) ;
					} catch (SQLException th) {
						logger.fatal("Failed to close connection", th); 
					}
					continue ; // look for another
				}
				hostgroupDTO.usedWriteConnectionList.add(dbConnection) ;
				return dbConnection ;
			}
			// now check for the max connection
			if ( hostgroupDTO.getTotalCreatedWriteConnections() < hostgroupDTO.getMaxWriteConnections() ) {
				// The limit here is maxWriteConnections. At the limit the method logs the write
				// count and returns null.
				dbConnection = new DBConnection() ;
				dbConnection.createConnection(true, hostgroupDTO, writerProperties) ;
				hostgroupDTO.usedWriteConnectionList.add(dbConnection) ;
				hostgroupDTO.setTotalCreatedWriteConnections(hostgroupDTO.getTotalCreatedWriteConnections() + 1);
				logger.info("Write DatabaseConnection NEW ConnectionID " + dbConnection.createdTime + " for " + hostgroupDTO.getGroupID()) ;
				logger.info("Write DatabaseConnections used " + hostgroupDTO.usedWriteConnectionList.size() + ", free " + hostgroupDTO.freeWriteConnectionList.size() + " for " + hostgroupDTO.getGroupID()) ;
			}
			else {
				logger.info("getTotalCreatedWriteConnections " + hostgroupDTO.getTotalCreatedWriteConnections() + " for " + hostgroupDTO.getGroupID()) ;
			}
			return dbConnection	;	
		} catch (Exception e) {
			logger.fatal(e.getMessage(), e);
			throw e ;
		}
	}
	
	/**
	 * Overloaded method to get connection from the specific hostgroup
	 * @param hostgroup
	 * @return <code>DBConnection</code>
	 * @throws Exception 
	 */
	public synchronized DBConnection makeWriteConnection(int hostgroup)throws Exception {
		DBConnection dbConnection = null ;
		try {
			// get the hostgroup
			HostgroupDTO hostgroupDTO = hostgroupMap.get(hostgroup) ;
			if ( hostgroupDTO == null ) {
				hostgroupDTO = hostgroupMap.get(1) ;
			}
			// get the free write connection
			while ( !hostgroupDTO.freeWriteConnectionList.isEmpty() ) {
				dbConnection = hostgroupDTO.freeWriteConnectionList.remove(0) ;
				if ( dbConnection == null || dbConnection.connection == null || dbConnection.connection.isClosed() ) {
					// this is already expired connection			
					// adjust the total connection count
					if ( hostgroupDTO.getTotalCreatedWriteConnections() > 0 ) {
						hostgroupDTO.setTotalCreatedWriteConnections(hostgroupDTO.getTotalCreatedWriteConnections() - 1);
					}
					continue ;
				}
				// check for the connection valid
				boolean isValid = true ;
				try {
					isValid = dbConnection.connection.isValid(5) ;
					// make sure a reused write connection is not read-only
					if ( dbConnection.connection.isReadOnly() ) {
						dbConnection.connection.setReadOnly(false) ;
					}
				} catch (SQLException sqlEx) {
					isValid = false ;
					logger.info("Write DatabaseConnection is invalid " + dbConnection.createdTime, sqlEx ) ;
				}
				// check for the validity 
				if ( dbConnection.createdTime + connectionHoldTime < System.currentTimeMillis() || !isValid ) {
					try {
						// adjust the total connection count
						if ( hostgroupDTO.getTotalCreatedWriteConnections() > 0 ) {
							hostgroupDTO.setTotalCreatedWriteConnections(hostgroupDTO.getTotalCreatedWriteConnections() - 1);
						}
						dbConnection.connection.close() ;
						logger.info("Write DatabaseConnection has been CLOSED(" + isValid + ") for ConnectionID " + dbConnection.createdTime) ;
					} catch (SQLException th) {
						logger.fatal("Failed to close connection", th); 
					}
					continue ; // look for another
				}
				hostgroupDTO.usedWriteConnectionList.add(dbConnection) ;
				return dbConnection ;
			}
			// now check for the max connection
			if ( hostgroupDTO.getTotalCreatedWriteConnections() < hostgroupDTO.getMaxWriteConnections() ) {
				dbConnection = new DBConnection() ;
				dbConnection.createConnection(true, hostgroupDTO, writerProperties) ;
				hostgroupDTO.usedWriteConnectionList.add(dbConnection) ;
				hostgroupDTO.setTotalCreatedWriteConnections(hostgroupDTO.getTotalCreatedWriteConnections() + 1);
				logger.info("Write DatabaseConnection NEW ConnectionID " + dbConnection.createdTime) ;
				logger.info("Write DatabaseConnections used " + hostgroupDTO.usedWriteConnectionList.size() + ", free " + hostgroupDTO.freeWriteConnectionList.size()) ;
			}
			// Null when the group has reached maxWriteConnections and nothing was reusable.
			return dbConnection	;	
		} catch (Exception e) {
			logger.fatal(e.getMessage(), e);
			throw e ;
		}	
	}
	
	/**
	 * Returns a connection to group 1's free list without validating it; the checks happen on the
	 * next take. The contains check keeps a connection from appearing twice, and one missing from
	 * the used list is still added. A connection taken from another group and freed here joins
	 * group 1's free list and stays in its own group's used list.
	 */
	public synchronized void freeReadConnection(DBConnection dbConnection) {
		HostgroupDTO hostgroupDTO = hostgroupMap.get(1) ;
		if ( hostgroupDTO.usedReadConnectionList.contains(dbConnection) ) {
			hostgroupDTO.usedReadConnectionList.remove(dbConnection) ;
		}
		if ( !hostgroupDTO.freeReadConnectionList.contains(dbConnection) ) {
			hostgroupDTO.freeReadConnectionList.add(dbConnection) ;
		}
	}
	
    /**
     * Unknown groups fall back to group 1, matching makeReadConnection(int), so a connection taken
     * through that fallback returns to the same lists.
     */
    public synchronized void freeReadConnection(int hostgroup, DBConnection dbConnection) {
        HostgroupDTO hostgroupDTO = hostgroupMap.get(hostgroup) ;
        if ( hostgroupDTO == null ) {
            hostgroupDTO = hostgroupMap.get(1) ;
        }
        if ( hostgroupDTO.usedReadConnectionList.contains(dbConnection) ) {
            hostgroupDTO.usedReadConnectionList.remove(dbConnection) ;
        }
        if ( !hostgroupDTO.freeReadConnectionList.contains(dbConnection) ) {
            hostgroupDTO.freeReadConnectionList.add(dbConnection) ;
        }
    }
	
	/**
	 * Write counterpart for group 1. No read-only reset happens here; that is done when the
	 * connection is next taken.
	 */
	public synchronized void freeWriteConnection(DBConnection dbConnection) {
		HostgroupDTO hostgroupDTO = hostgroupMap.get(1) ;
		if ( hostgroupDTO.usedWriteConnectionList.contains(dbConnection) ) {
			hostgroupDTO.usedWriteConnectionList.remove(dbConnection) ;
		}
		if ( !hostgroupDTO.freeWriteConnectionList.contains(dbConnection) ) {
			hostgroupDTO.freeWriteConnectionList.add(dbConnection) ;
		}
	}
	
    /**
     * Unknown groups fall back to group 1, matching makeWriteConnection(int).
     */
    public synchronized void freeWriteConnection(int hostgroup, DBConnection dbConnection) {
        HostgroupDTO hostgroupDTO = hostgroupMap.get(hostgroup) ;
        if ( hostgroupDTO == null ) {
            hostgroupDTO = hostgroupMap.get(1) ;
        }
        if ( hostgroupDTO.usedWriteConnectionList.contains(dbConnection) ) {
            hostgroupDTO.usedWriteConnectionList.remove(dbConnection) ;
        }
        if ( !hostgroupDTO.freeWriteConnectionList.contains(dbConnection) ) {
            hostgroupDTO.freeWriteConnectionList.add(dbConnection) ;
        }
    }
	
    /**
     * Closes all pooled connections when this object is finalized
     */
    @Override
    protected void finalize()throws Throwable {
        // Closes the pool when this instance is collected. Since the static dbConnector field
        // refers to it, this can run only once that reference is dropped.
        try {
            closeAllConnections();
        } finally {
                super.finalize();
        }
    }
    
	/**
	 * Closes every pooled connection in every group, including ones still held by callers. Holds
	 * the same lock as the make and free calls.
	 */
	public synchronized void closeAllConnections() {
		// close all the hostgroup member connections
		for (HostgroupDTO hostgroupDTO : hostgroupMap.values()) {			
            logger.info(hostgroupDTO.getGroupID() + ":" + hostgroupDTO.getLoadBalanceConnectionGroup() + "----->");
			logger.info("Read DATABASE used connection list size " + hostgroupDTO.usedReadConnectionList.size());			
			while ( !hostgroupDTO.usedReadConnectionList.isEmpty() ) {
				// Each used entry is moved to the free list through freeReadConnection, which
				// re-enters this object's lock. The loop below then closes these entries along
				// with the idle ones.
				DBConnection dbConnection = hostgroupDTO.usedReadConnectionList.get(0) ;
				if (dbConnection != null ) {
					this.freeReadConnection(hostgroupDTO.getGroupID(), dbConnection) ;
				}
			}
			logger.info("Read DATABASE free connection list size " + hostgroupDTO.freeReadConnectionList.size());
			while ( !hostgroupDTO.freeReadConnectionList.isEmpty() ) {
				// Each entry is removed as it is visited, so the list ends empty even when a close
				// throws.
				DBConnection dbConnection = hostgroupDTO.freeReadConnectionList.remove(0) ;
				try {
					// Null or already closed entries are just dropped.
					if (dbConnection != null && dbConnection.connection != null && !dbConnection.connection.isClosed()) {					
						dbConnection.connection.close() ;
					}
				} catch (SQLException e) {
					logger.fatal(e.getMessage(), e);
				}
			}
			
			// write connections
			logger.info("Write DATABASE used connection list size " + hostgroupDTO.usedWriteConnectionList.size());			
			while ( !hostgroupDTO.usedWriteConnectionList.isEmpty() ) {
				// The same two phases, moving used entries and then closing free ones, run for the
				// write lists.
				DBConnection dbConnection = hostgroupDTO.usedWriteConnectionList.get(0) ;
				if (dbConnection != null ) {
					this.freeWriteConnection(hostgroupDTO.getGroupID(), dbConnection) ;
				}
			}
			logger.info("Write DATABASE free connection list size " + hostgroupDTO.freeWriteConnectionList.size());
			while ( !hostgroupDTO.freeWriteConnectionList.isEmpty() ) {
				DBConnection dbConnection = hostgroupDTO.freeWriteConnectionList.remove(0) ;
				try {
					if (dbConnection != null && dbConnection.connection != null && !dbConnection.connection.isClosed()) {					
						dbConnection.connection.close() ;
					}
				} catch (SQLException e) {
					logger.fatal(e.getMessage(), e);
				}
			}
		}
	}	
	
	/**
	 * Builds the pool, then takes one write and one read connection from group 1 without returning
	 * them. Exceptions are ignored here; those from the make methods have already been logged.
	 */
	public static void main(String[] args) {
		try {
			DBConnector dbConnector = getInstance() ;
			dbConnector.makeWriteConnection() ;
			dbConnector.makeReadConnection() ;
		} catch (Exception e) {
		}
		
	}
}
