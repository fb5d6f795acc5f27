package com.garrirex.retro8;

/**
 * Flags of the result a finished scan or sync hands to ServiceClient.ServiceCallback. The result is
 * the service's count of ROMs found or entries synced (a Drive-only sync always reports 1), so any
 * set bit means the library may have changed.
 */
final class ScanHandler {
    static final int RESULT_CHANGED = ~0;
}
