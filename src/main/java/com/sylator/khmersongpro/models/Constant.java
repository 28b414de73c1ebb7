/*
 * Each getter returns a fixed value and the class holds no state, so an instance can be made
 * anywhere. The database, asset and database-file getters all return the same name; only the
 * new-database name differs.
 */
package com.sylator.khmersongpro.models;

import java.util.Arrays;

/**
 * Names of the database, its bundled asset and files, the server addresses (the server
 * replacement of stubs/ksserver on this machine), and the values its callers decode: the key and
 * IV as hex of Base64, the salt, secret and report key as hex, the value as hex of Base64.
 */
public class Constant {

    public String getDatabaseName() {
        return "khmersong.realm";
    }

    public String getAssetFileName() {
        return "khmersong.realm";
    }

    public String getDatabaseFileName() {
        return "khmersong.realm";
    }

    public String getNewDatabaseFileName() {
        return "khmersong.new.realm";
    }

    public byte[] getEncryptionKey() {
        // Arrays.copyOf pads with zero bytes or truncates to exactly 64 bytes, the key length that
        // Realm encryption requires. A new array is returned on every call.
        return Arrays.copyOf("ks-stand-in-realm-key".getBytes(), 64);
    }

    public String getBaseUrl() {
        return "http://localhost:8719/catalogue";
    }

    public String getServerUrl() {
        return "http://localhost:8719/stats";
    }

    public String getKey() {
        return "53334e54644746755a456c755157567a533256354d513d3d";
    }

    public String getIv() {
        return "53334e54644746755a456c755157567a535859784e673d3d";
    }

    public String getSalt() {
        return "6b732d73746174732d73616c74";
    }

    public String getEncodedSecret() {
        return "6b732d66756c6c2d736563726574";
    }

    public String getEncodedKey() {
        return "6b732d6c697374656e2d6b6579";
    }

    public String getEncodedValue() {
        return "61334d746333526864484d74646d46736457553d";
    }
}
