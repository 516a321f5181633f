/*
 * Builds MongoDao instances through static overloads that take a single host and port, a host with
 * user name and password, or a list of host-to-port maps. Shorter overloads fill in the default
 * host, port, database or collection and delegate to the longer ones. The three that construct the
 * DAO catch UnknownHostException, print its stack trace and return null.
 */
package com.calvatro.architecture.mongo;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public class MongoConnectionFactory {

	private static final String DEFAULT_HOST = "127.0.0.1";  
    private static final int DEFAULT_PORT = 27017;  
    private static final String DEFAULT_DB = "test";  
    private static final String DEFAULT_COLLECTION = "test"; 
    
    public static MongoDao getDao() {
    	return getDao(DEFAULT_HOST, DEFAULT_PORT, DEFAULT_DB, DEFAULT_COLLECTION); 
    }
    
    public static MongoDao getDao(String host, int port, String db) {  
        return getDao(host, port, db, DEFAULT_COLLECTION);
    }
    
    public static MongoDao getDao(List<Map<String, Integer>> preSetMongoHost, String db) {  
        return getDao(preSetMongoHost, db, DEFAULT_COLLECTION);
    }
    
    /**
     * A null result means construction failed with UnknownHostException, so callers must check for
     * it.
     */
    public static MongoDao getDao(String host, int port, String db, String collection) {  
        try {  
            return new MongoDao(host, port, db, collection);  
        } catch (UnknownHostException e) {  
            e.printStackTrace();  
            return null;  
        }  
    }
    
    public static MongoDao getDao(String host, String user, String pwd, String db) {
    	return MongoConnectionFactory.getDao(host, user, pwd, db, DEFAULT_COLLECTION);
    }
    
    public static MongoDao getDao(String host, String user, String pwd, String db, String collection) {  
        try {  
            return new MongoDao(host, user, pwd, db, collection);  
        } catch (UnknownHostException e) {  
            e.printStackTrace();  
            return null;  
        }  
    }  
    
    public static MongoDao getDao(List<Map<String, Integer>> preSetMongoHost, String db, String collection) {  
        try {  
            return new MongoDao(preSetMongoHost, db, collection);  
        } catch (UnknownHostException e) {  
            e.printStackTrace();  
            return null;  
        }  
    }  
	
}
