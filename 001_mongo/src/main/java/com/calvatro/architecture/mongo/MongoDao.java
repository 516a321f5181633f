/*
 * Builds a MongoDB client and binds one database and one collection of it. There are three ways to
 * reach the server: a single host and port, a host with a username and password checked against
 * the named database, or a list of seed hosts. Each constructor builds its MongoClient and hands
 * it to bind. bind keeps the client, then looks up the database, then the collection within that
 * database.
 */
package com.calvatro.architecture.mongo;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MongoDao {

    private MongoClient mongoClient;
    private DB db;
    private DBCollection collection;

    public MongoDao(String host, int port, String db, String collection) throws UnknownHostException {
        bind(new MongoClient(new ServerAddress(host, port)), db, collection);
    }

    public MongoDao(String host, String user, String pwd, String db, String collection) throws UnknownHostException {
        // The credential uses the MONGODB-CR mechanism, with the database named by db as its
        // source, so the user must be defined in that database.
        MongoCredential credential = MongoCredential.createMongoCRCredential(user, db, pwd.toCharArray());
        bind(new MongoClient(new ServerAddress(host), Arrays.asList(credential)), db, collection);
    }

    public MongoDao(List<Map<String, Integer>> preSetMongoHost, String db, String collection) throws UnknownHostException {
        List<ServerAddress> seeds = new ArrayList<ServerAddress>();
        // A map may hold several host-to-port entries, and every entry of every map becomes a seed
        // in iteration order; a map of two hosts followed by a map of one gives three seeds.
        for (Map<String, Integer> hosts : preSetMongoHost) {
            for (Map.Entry<String, Integer> host : hosts.entrySet()) {
                seeds.add(new ServerAddress(host.getKey(), host.getValue()));
            }
        }
        bind(new MongoClient(seeds), db, collection);
    }

    private void bind(MongoClient mongoClient, String db, String collection) {
        this.mongoClient = mongoClient;
        this.db = mongoClient.getDB(db);
        this.collection = this.db.getCollection(collection);
    }
}
