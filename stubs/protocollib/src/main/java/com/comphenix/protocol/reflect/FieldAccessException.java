// Stand-in for ProtocolLib's API: com.comphenix.protocol.reflect.FieldAccessException, a packet field that cannot be
// read or written.
package com.comphenix.protocol.reflect;

public class FieldAccessException extends RuntimeException {
    public FieldAccessException(String message) {
        super(message);
    }
}
