package com.ixrilia.controller;

/**
 * Set once the default Bluetooth adapter has been fetched on the main thread.
 */
final class AdapterReadyFlag 
{
    public boolean ready;
}
