/*
 * A Timer calls run on its own thread, at the pace it was scheduled with; each run asks the shared
 * Response to parse.
 */
package com.rennetix.reader.emv;

import java.util.TimerTask;

/**
 * Reads the next frame from the reader on each tick of the response timer.
 */
class ResponseTimerTask extends TimerTask {
    private final Response response;

    ResponseTimerTask(Response response) {
        this.response = response;
    }

    @Override
    public void run() {
        response.parse();
    }
}
