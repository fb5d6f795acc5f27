/*
 * Handshake timeout for ConnectionReader: if the reader has not finished when the task fires, it
 * is stopped through handleError, and the reader's timer is then cancelled and cleared.
 */
package com.ixrilia.controller;

import java.util.TimerTask;

final class ReaderTimeoutTask extends TimerTask 
{
    public final void run() 
    {
        if (!owner.finished) 
        {
            owner.handleError();
        }
        if (owner.timer != null) 
        {
            owner.timer.cancel();
            owner.timer = null;
        }
    }
    
    ReaderTimeoutTask(ConnectionReader reader) 
    {
        super();
        owner = reader;
    }

    private ConnectionReader owner;
}
