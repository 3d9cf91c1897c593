/*
 * Checks that the service starts and that the mini removeToken route answers successflag true.
 */
package com.evvivex.wx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest extends JobsTestBase {

    @Test
    void miniRemoveTokenAnswersSuccess() throws Exception {
        assertEquals(true, call("/mini/v1.0/removeToken").get("successflag"));
    }
}
