/*
 * Reads length-prefixed frames from a controller connection on its own thread, runs the
 * connection's configuration handshake, and turns input reports into the controller's button,
 * joystick, battery and connect/disconnect callbacks. run opens the connection, arms a 15-second
 * ReaderTimeoutTask, then loops over readFrame until running is cleared. Until finish is called,
 * only configuration frames are accepted; they fill a ValueTable, and a config frame with key -1
 * ends the handshake, with a successful finish handing the table to the controller. stateLock
 * guards the finished/succeeded outcome that awaitFinish waits on, and responseLock carries
 * command status codes.
 */
package com.ixrilia.controller;


import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

class ConnectionReader implements Runnable {
    private static final String THREAD_NAME = "com.ixrilia.zc.aa";

    public void run() {
        error = null;
        // A SecurityException from opening is always recorded. An IOException is recorded only
        // while running is still set, so a failure caused by stop closing the connection is not
        // reported as an error.
        try {
			connection.isSecure();
			connection.open();
        } catch (SecurityException exception) {
        	error = exception;
        	handleError();
        } catch (IOException exception) 
        {
            if (running)
            {
            	error = exception;
            	handleError();
            }
        }
        if (running){
            // If the handshake has not finished 15 seconds after opening, the task stops the
            // reader; finish cancels the timer.
            timer.schedule(new ReaderTimeoutTask(this), 15000L);
        }
        do {
			if (!running) {
				break;
			}
			// running is checked again after the read because stop may have run while readFrame
			// was blocked.
			int readStatus = readFrame();
			if (!running) {
				break;
			}
			
			switch (readStatus) {
			// I/O failure and end of stream both stop the reader, and the loop then exits on the
			// running check at its top.
			case IO_FAILURE:
				if (running) {
					handleError();
				}
				break;
			case END_OF_STREAM:
				if (running) {
					handleError();
				}
				break;
			case OK:
				// Empty frames carry nothing and are skipped.
				if (payloadLength == 0){
					break;
				}
				// A first byte of 0xA1 marks an input or configuration report whose type is in
				// payload[1]; any other first byte is treated as a command response.
				if (payload[0] != (byte)0xA1) {
					// command responses carry their status code in the first byte
					if ((payload[0] & 0xFFFFFFF0) == 0) {
						// The mask admits only first bytes 0 to 15, since negative bytes
						// sign-extend and fail. Codes 0-4, 14 and 15 are stored as they are, and 5
						// to 13 become RESPONSE_UNKNOWN; the thread waiting on responseLock is
						// then woken.
						synchronized (responseLock) {
							switch (payload[0]){
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 14:
							case 15:
								responseCode = (payload[0]) & 0xFF; 
								break;
							default:
								responseCode = RESPONSE_UNKNOWN;
							}
							waitingResponse = false;
							responseLock.notify();
						}
					}
					break;
				}
				// After a failed handshake every report is dropped. Before the handshake finishes,
				// only types 0x03, 0x04, 0x05 and 0x1B get through. After a successful handshake
				// every type is processed.
				if (finished) {
					if (succeeded==false) {
						break;
					}
				} else if (payload[1] != 0x03 && payload[1] != 0x04	&& payload[1] != 0x05 && payload[1] != 0x1b) {
					break;
				}
				switch(payload[1]) {
				case (byte)0x11:
					// The reading is clamped between batteryMinimum and batteryWarning before it
					// is reported. With minimum 10 and warning 90, a reading of 95 is reported as
					// 90 and a reading of 4 as 10, along with the three raw settings.
					if (payloadLength >= 4) {
						int batt = readUnsignedShort(payload, 2);
						int chargeInitial = settings.batteryWarning;
						int chargeMinimum = settings.batteryMinimum;
						int chargeMaximum = settings.batteryMaximum;
						if (batt < chargeMinimum){
							batt = chargeMinimum;
						}
						else if (batt > chargeInitial){
							batt = chargeInitial;
						}
						controller.notifyBattery(batt, chargeInitial, chargeMinimum, chargeMaximum);
					}
					break;
				case (byte)0x03:
										// Big-endian 16-bit version, config index and device type
										// fields sit at offsets 2 to 11, followed by a one-byte
										// name length and the name. The length is capped to the
										// bytes left in the payload, so decoding stays inside the
										// frame.
										if (payloadLength >= 45) {
											int versionMajor = readUnsignedShort(payload, 2);
											int versionMinor = readUnsignedShort(payload, 4);
											int versionPatch = readUnsignedShort(payload, 6);
											int configIndex = readUnsignedShort(payload, 8);
											int deviceType = readUnsignedShort(payload, 10);
											int nameLength = readUnsignedByte(payload, 12);
											if (nameLength > payloadLength - 13) {
												nameLength = payloadLength - 13;
											}
											String controllerName = decodeUtf8(payload, 13, nameLength);

											settings.versionMajor = versionMajor;
											settings.versionMinor = versionMinor;
											settings.versionPatch = versionPatch;
											settings.height = configIndex;
											settings.deviceType = deviceType;
											settings.controllerName = controllerName;
										}
										break;
				case (byte)0x04:
										// Stores one record id and name at recordIdx only when the
										// index is below both the declared count and the lengths
										// of the allocated arrays, so records that arrive before
										// allocation or out of range are dropped.
										if (payloadLength >= 37) {
											int recordIdx = readUnsignedByte(payload, 2);
											short recordId = readUnsignedByte(payload, 3);
											int nameFieldLength = readUnsignedByte(payload, 4);
											if (nameFieldLength > payloadLength - 5) {
												nameFieldLength = payloadLength - 5;
											}
											String recordName = decodeUtf8(payload, 5, nameFieldLength);

											if (recordIdx < settings.count
													&& recordIdx < settings.ids.length
													&& recordIdx < settings.names.length) {
												settings.ids[recordIdx] = recordId;
												settings.names[recordIdx] = recordName;
											}
										}
										break;
				case (byte)0x05:
										// The key at offset 2 selects the setting, and the value
										// is a big-endian 32-bit int at offset 3. Keys 1 and 2
										// allocate tables; key 2 also restarts commandIndex, so
										// the key-3 values that follow fill entries from 0 in
										// arrival order.
										if (payloadLength >= 7) {
											byte configKey = payload[2];
											int configValue = readInt(payload, 3);

											switch (configKey) {
											case 1:
												settings.allocateNames(configValue);
												break;
											case 2:
												settings.allocateEntries(configValue);
												commandIndex = 0;
												break;
											case 3:
												settings.setEntry(commandIndex++,
														configValue);
												break;
											case 14:
												settings.batteryWarning = configValue;
												break;
											case 15:
												settings.batteryMaximum = configValue;
												break;
											case 16:
												settings.batteryMinimum = configValue;
												break;
											// The byte 0xFF reads as -1 and ends the
											// configuration. It may first send initialization
											// commands; the handshake then succeeds only if every
											// bitLengths entry is positive whenever entryCount is
											// above zero. A repeat after finishing is ignored.
											case -1:
												if (finished == false) {
													if (running && AppGlobals.shouldSendInitCommands()) {
														sendInitCommands();
													}
													boolean completed = true;
													if (settings.entryCount > 0) {
														for (int bits : settings.bitLengths) 
															if (bits <= 0) {
																completed = false;
																break;
															} 
													}
													finish(completed);
												}
												break;
											default:
												break;
											}
										}
										break;
				case (byte)0x1B:
									// Three big-endian 16-bit values at offsets 2, 4 and 6 go into
									// offset, limit and width, in that order.
									if (payloadLength >= 8) {
										int minX = readUnsignedShort(payload, 2);
										int minY = readUnsignedShort(payload, 4);
										int maxX = readUnsignedShort(payload, 6);
										settings.offset = minX;
										settings.limit = minY;
										settings.width = maxX;
									}
									break;
				case (byte)0x07:
										// fall through...
				case (byte)0x1C:
									// Bytes 2 to 7 list up to six pressed button codes in
									// ascending order, ended by 0xFE, and are merged against the
									// previous list for the same report type to emit press and
									// release events. Report 0x1C is ignored when instanceId is 0.
									if (payloadLength >= 8) {
										short[] buttons;
										if (payload[1] == 0x07) {
											buttons = pressedButtons07;
										} else {
											if (controller.instanceId != 0) {
												buttons = pressedButtons1C;
											} else {
												break;
											}
										}
										
										for (int i = 2, j = 0; i < 8; i++, j++){
											sequenceTemp[j] = readUnsignedByte(payload, i);
										}
										int k = 0;

										// The merge walks both sorted lists. An equal code is
										// unchanged, a smaller new code is a press, and a larger
										// one releases the old code and re-examines the new code.
										// For example, old {3,5,FE} and new {3,7,FE}: 3 matches, 7
										// is past 5 so 5 is released, then 7 is below FE so 7 is
										// pressed.
										for (int i = 0; i < 6; i++) {
											if (sequenceTemp[i] == 0xFE) {
												break;
											}
											// A 0xFF slot emits nothing and is stored as 0xFE.
											if (sequenceTemp[i] == 0xFF) {
												sequenceTemp[i] = 0xFE;
												continue;
											}
											if (sequenceTemp[i] == buttons[k]) {
												k++;
												continue;
											}
											if (sequenceTemp[i] < buttons[k]) {
												controller.notifyButtonPressed(sequenceTemp[i]);
												continue;
											} else {
												int oldButton = buttons[k];
												controller.notifyButtonReleased(oldButton);
												i--;
												k++;
											}
										}
										
										// Old codes still left after the new list ended are
										// released.
										while (k < 6 && buttons[k] != 0xFE) {
											int button = buttons[k];
											controller.notifyButtonReleased(button);
											k++;
										}
										
										// Only six slots are copied, so slot 6 keeps the 0xFE set
										// in the constructor and stops k from reading past the
										// list.
										for (int i = 0; i < 6; i++) {
											buttons[i] = sequenceTemp[i];
										}
									}
									break;
				case (byte)0x09:
									if (payloadLength >= 7) {
										byte sourceId = payload[2];
										// Clearing the high bit makes sourceId 0 to 127. With
										// instanceId 0 only source 0 is accepted, and the id must
										// index both range arrays.
										if ((sourceId & 0x80) != 0) {
											sourceId &= 0x7F;
										}
										if (controller.instanceId == 0 &&
												sourceId != 0) {
											break;
										}
										if (sourceId < 0 || sourceId >= settings.minValues.length
												|| sourceId >= settings.maxValues.length) {
											break;
										}
										// x and y are signed big-endian 16-bit values; the
										// source's min and max are passed as the range for both
										// axes.
										short valX = readShortBE(payload, 3);
										short valY = readShortBE(payload, 5);
										int rangeMinX = settings.minValues[sourceId];
										int rangeMaxX = settings.maxValues[sourceId];
										controller.notifyJoystickMoved(sourceId, valX, valY, rangeMinX, rangeMaxX, rangeMinX, rangeMaxX);
									}
									break;
				case (byte)0x0A:  
									if (payloadLength >= 11) {
										byte sourceId = payload[2];
										if ((sourceId & 0x80) != 0) {
											sourceId &= 0x7F;
										}
										if (controller.instanceId == 0 &&
												sourceId != 0) {
											break;
										} else {
											if (sourceId < 0 || sourceId >= settings.minValues.length
													|| sourceId >= settings.maxValues.length) {
												break;
											}
											// Handled like 0x09, but with 32-bit big-endian x and
											// y at offsets 3 and 7.
											int valX = readInt(payload, 3);
											int valY = readInt(payload, 7);
											int rangeMinX = settings.minValues[sourceId];
											int rangeMaxX = settings.maxValues[sourceId];
											controller.notifyJoystickMoved(sourceId, valX, valY, rangeMinX, rangeMaxX, rangeMinX, rangeMaxX);
											break;
										}
									}
									break;
				case (byte)0xFD:
				case (byte)0x08:
									if (payloadLength >= 5) {
										byte sourceId = payload[2];
										if ((sourceId & 0x80) != 0) {
											sourceId &= 0x7F;
										}

										// Reports 0x08 and 0xFD carry x and y as signed single
										// bytes.
										byte valX = payload[3];
										byte valY = payload[4];
										if (controller.instanceId == 0
												&& sourceId != 0) {
											break;
										}
										if (sourceId < 0 || sourceId >= settings.minValues.length
												|| sourceId >= settings.maxValues.length) {
											break;
										}
										// A 0xFD report is dropped when x and y equal the last
										// 0xFD values. lastX and lastY start at 0, so an initial
										// (0, 0) is dropped as well.
										if (payload[1] == (byte)0xFD) {
											if (valX == lastX && valY == lastY) {
												break;
											} else {
												lastX = valX;
												lastY = valY;
											}
										}
										int rangeMinX = settings.minValues[sourceId];
										int rangeMaxX = settings.maxValues[sourceId];
										controller.notifyJoystickMoved(sourceId, valX, valY, rangeMinX, rangeMaxX, rangeMinX, rangeMaxX);
									}
									break;
				default:
									break;
				}
				break;
			default:
				if (running) {
					handleError();
				}
				throw new IllegalStateException();
			}
		} while (true);
        // After the loop, a successful handshake reports a disconnect, and an unfinished one is
        // closed out as failed, which also wakes awaitFinish.
        if (finished) {
        	if (succeeded) {
        		controller.notifyDisconnected();
        	}
        } else {
        	finish(false);
        }
    }

    /**
     * Returns OK, IO_FAILURE or END_OF_STREAM. The first byte of the buffer is the payload length,
     * and a length longer than the bytes that follow counts as end of stream; for example {3, A1,
     * 11, 00} yields payloadLength 3. payload is reallocated only when too small, so it may hold
     * stale bytes past payloadLength, which is why every handler checks payloadLength.
     */
    private int readFrame() {
        try {
            // read receives the previous buffer and may return a different one, so the result
            // replaces inBuffer.
            inBuffer = connection.read(inBuffer);
        } catch (IOException exception) {
            return IO_FAILURE;
        }
        if (inBuffer == null || inBuffer.length == 0) {
            return END_OF_STREAM;
        }

        payloadLength = inBuffer[0] & 0xFF;
        if (payloadLength < 0 || payloadLength > inBuffer.length - 1) {
            return END_OF_STREAM;
        }

        if (payload == null || payload.length < payloadLength) {
            payload = new byte[payloadLength];
        }

        System.arraycopy(inBuffer, 1, payload, 0, payloadLength);
        return OK;
    }

    /**
     * Each command frame starts with its own length byte, 4 for the four bytes after it, followed
     * by 0xA2. A device reporting type 3 with versionMajor at most 1 and versionMinor at most 0
     * gets two frames; other devices get one. A write failure stops the reader while running is
     * set.
     */
    private void sendInitCommands() {
        if (settings.deviceType == 3 && settings.versionMajor <= 1 && settings.versionMinor <= 0) {
        	try {
                byte[] header = new byte[5];
                header[0] = 0x04;
                header[1] = (byte)0xA2;
                header[2] = 6;
                header[3] = 8;
                header[4] = 0;
                connection.write(header);
                header = new byte[5];
                header[0] = 0x04;
                header[1] = (byte)0xA2;
                header[2] = 6;
                header[3] = (byte) 0xFD;
                header[4] = 1;
                connection.write(header);
            } catch (IOException exception) {
                if (running) {
                    handleError();
                }
            } 
        } else {
            try {
                byte[] header = new byte[5];
                header[0] = 0x04;
                header[1] = (byte)0xA2;
                header[2] = 25;
                header[3] = 1;
                header[4] = (byte)0xF4;
                connection.write(header);
            } catch (IOException exception) {
                if (running) {
                    handleError();
                }
            }
        }
    }

    /**
     * Only the first call records an outcome. Success publishes settings as the controller's
     * table; failure clears running so the read loop stops. The timer is cancelled so
     * ReaderTimeoutTask cannot fire afterwards, and notifyConnected runs outside stateLock.
     */
    private void finish(boolean f) 
    {
        synchronized (stateLock) {
            if (finished)
            {
                return;
            }
            finished = true;
            succeeded = f;
            if (f) 
            {
                controller.table = settings;
            } 
            else 
            {
                running = false;
            }
            stateLock.notify();
            if (timer != null) 
            {
                timer.cancel();
                timer = null;
            }
        }
        if (f){
            controller.notifyConnected();
        }
    }

    /**
     * Blocks until finish has run; finished is re-checked under stateLock before waiting, so a
     * notify sent between the loop test and the wait is not lost.
     */
    public final void awaitFinish() throws InterruptedException {
        while (!finished) 
        {
            synchronized (stateLock) 
            {
                if (!finished)
                    stateLock.wait();
            }
        }
    }

    /**
     * Clears running under commandLock and wakes one waiter on it, then closes the connection. It
     * is reached from the reader thread and from the timer thread through handleError.
     */
    public final void stop() throws IOException {
        synchronized (commandLock) {
            running = false;
            commandLock.notify();
        }
        connection.close();
    }

    /**
     * Stops the reader and only prints an IOException raised while closing.
     */
    final void handleError() {
        try {
            stop();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the byte at offset as a value from 0 to 255.
     */
    private static short readUnsignedByte(byte data[], int offset) {
        return (short)(data[offset] & 0xff);
    }

    /**
     * Big-endian signed 16-bit: the bytes FF FE give -2.
     */
    private static short readShortBE(byte data[], int offset) {
        return (short)(((data[offset] & 0xff) << 8)
                + (data[offset + 1] & 0xff));
    }

    /**
     * Big-endian unsigned 16-bit: the bytes 01 02 give 258.
     */
    private static int readUnsignedShort(byte data[], int offset) {
        return ((data[offset] & 0xff) << 8)
        + (data[offset + 1] & 0xff);
    }

    /**
     * Big-endian signed 32-bit: the bytes FF FF FF FF give -1.
     */
    private static int readInt(byte data[], int offset) {
        return ((data[offset] & 0xff) << 24)
        + ((data[offset + 1] & 0xff) << 16)
        + ((data[offset + 2] & 0xff) << 8)
        + (data[offset + 3] & 0xff);
    }

    /**
     * Decodes length bytes from offset as UTF-8, returning null only if the charset is
     * unsupported.
     */
    private static String decodeUtf8(byte data[], int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

	/**
	 * The thread is created here but not started. Each button list begins as seven 0xFE slots,
	 * meaning nothing is pressed.
	 */
	public ConnectionReader(Controller controller, Connection connection) {
		this.controller = controller;
		thread = new Thread(this, THREAD_NAME);
		this.connection = connection;
		for(int i = 0;i<7;i++){
			pressedButtons07[i] = (short)0xfe;
			pressedButtons1C[i] = (short)0xfe;
		}
		settings = new ValueTable();
		timer = new Timer();
	}
    Connection connection;
    Thread thread;
    private Controller controller;
    private byte[] inBuffer;
    private byte[] payload;
    private int payloadLength;
    /**
     * Next entry slot for key-3 config values; reset by key 2.
     */
    private int commandIndex;
    private int lastX;
    private int lastY;
    private ValueTable settings;
    private final Object stateLock = new Object();
    volatile boolean finished;
    Timer timer;
    Throwable error;
    volatile boolean succeeded;
    
    
    /**
     * Cleared, with responseLock notified, whenever a command response arrives; responseCode holds
     * that response's status.
     */
    private volatile boolean waitingResponse;
    private volatile int responseCode;
    
    /**
     * Previous pressed-button lists for reports 0x07 and 0x1C, kept separately; the seventh slot
     * stays 0xFE as a fixed end marker.
     */
    private final short pressedButtons07[] = new short[7];
    private final short pressedButtons1C[] = new short[7];
    private final short sequenceTemp[] = new short[6];
    private final Object responseLock = new Object();
    
    private Object commandLock = new Object();

    /**
     * Cleared by stop or by a failed finish; the loop and the error paths check it so that a
     * shutdown is not reported as an error.
     */
    private volatile boolean running = true;
    static final int IO_FAILURE = -2;
    static final int END_OF_STREAM = -1;

    private static final int OK = 0;
    static final int RESPONSE_UNKNOWN = -2;
}
