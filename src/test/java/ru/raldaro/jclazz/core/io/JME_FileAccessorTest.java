/*
 * Checks that opening a file on a nonexistent root throws a RuntimeException whose message begins
 * with the path.
 */
package ru.raldaro.jclazz.core.io;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JME_FileAccessorTest {

    @Test
    public void unopenableFileGivesRuntimeExceptionNamingIt() {
        try {
            new JME_FileAccessor().open("/no-such-root/A.class");
            throw new AssertionError("opened a missing file");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(),
                e.getMessage().startsWith("Can't open file /no-such-root/A.class ("));
        }
    }
}
