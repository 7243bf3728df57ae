/*
 * Connection to one device, with methods to stage and commit transmissions, to query transmit
 * credits and reception buffer size, and to read received bytes.
 */
package ru.telvevan.portableclient;

public interface IDevice extends NativeAutoClosable {
    /**
     * Values for the transferType argument of readData.
     */
    int TRANSFER_TYPE_PEEK = 0;
    int TRANSFER_TYPE_READ = 1;
    int TRANSFER_TYPE_READ_TRANSACTIONAL = 2;
    
    void commitTransmit();
    
    void destroy();
    
    boolean isConnected();
    
    boolean isConnectionRequested();
    
    boolean prepareTransmit(byte[] dataToTransmit, int offset, int length);
    
    int readData(byte[] buffer, int offset, int length, int transferType);
    
    int receptionBufferSize();
    
    void resetConnection();
    
    int serialNumber();
    
    void setConnectionRequested(boolean requested);
    
    int transmitCreditsAvailable();
}
