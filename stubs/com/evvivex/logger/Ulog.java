/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ulog {

    private static final Logger LOG = LoggerFactory.getLogger(Ulog.class);

    public static void info(String message) {
        LOG.info(message);
    }
}
