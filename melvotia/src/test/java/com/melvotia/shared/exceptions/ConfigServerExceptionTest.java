/*
 * Checks that localizedMessage keeps the technical message and fills the message from the
 * translator, given the error code and its arguments in order.
 */
package com.melvotia.shared.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigServerExceptionTest {

    /**
     * Echoes the code and Arrays.toString of the arguments, so the expected string shows exactly
     * what was passed on. The map overload throws, so the test fails if that overload is called.
     */
    private final Translator translator = new Translator() {
        @Override
        public String translate(String code, Object... args) {
            return code + Arrays.toString(args);
        }

        @Override
        public String translate(String code, Map<String, Object> args) {
            throw new UnsupportedOperationException();
        }
    };

    @Test
    void localizedMessageTranslatesCodeAndArgumentsBesideTheTechnicalMessage() {
        // Arguments are the technical message, the code, then the varargs 3 and "demo".
        ExceptionRootResult result = new ConfigServerIllegalArgumentException("entry 3 has no key", "validation.missingkey", 3, "demo")
                .localizedMessage(translator);

        assertEquals("entry 3 has no key", result.getTechnicalMessage());
        assertEquals("validation.missingkey[3, demo]", result.getMessage());
        // No error code was given, so none is expected.
        assertNull(result.getErrorCode());
    }
}
