/*
 * Stand-in for the graph database client's exception for a failed request to the server.
 */
package com.baidu.hugegraph.rest;

public class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }
}
