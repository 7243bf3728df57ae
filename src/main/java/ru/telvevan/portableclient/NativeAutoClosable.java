/*
 * Close operation shared by wrappers of native resources; it does not extend AutoCloseable, so
 * try-with-resources cannot use it.
 */
package ru.telvevan.portableclient;

public interface NativeAutoClosable {
    public void close() throws Exception;
}
