package com.ixrilia.controller;

import java.io.IOException;

/**
 * Used in the order open(), then read() and write() while isOpen(), then close(). Callers must use
 * the array that read() returns, since it may differ from the buffer passed in.
 */
public interface Connection {

  /**
   * Reads an event as a set of bytes from the remote controller.
   * 
   * @param event buffer that may be reused for the event
   * @return bytes of an event from the controller. 
   * @exception	java.io.IOException if an I/O error occurred.
   */
  public byte[] read(byte[] event) throws java.io.IOException;

  /**
   * Writes an event to the controller device.
   * 
   * @param event the bytes to write
   * @exception	java.io.IOException if an I/O error occurred.
   */
  public void write(byte[] event) throws IOException;

  /**
   * <p>Opens the connection and transits to the opened state. </p>
   * 
   * @exception	java.io.IOException if the connection could not be opened
   */
  public void open() throws IOException;

  /**
   * <p>Close the connection and free the allocated resources. </p>
   */
  public void close();

  /**
   * <p>Check if the connection is opened.</p>
   * 
   * @return <code>true</code> if the connection is open.
   */
  public boolean isOpen();

  /**
   * <p>Get the name attached with the connection. </p>
   */
  public String getName();
  
  /**
   * <p>Check if the connection is secure and uses authentication and
   * encryption.</p>
   * 
   * @return <code>true</code> if the connection is secure and
   * 			authentication and encryption is applied.
   */
  public boolean isSecure();

  /**
   * <p>Get the URL of the remote device. </p>
   * 
   * <p>For example, RFCOMM connections use URLs starting with "btspp:".</p>
   */
  public String getUrl();
}
