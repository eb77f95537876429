/*
 * Turns a message code plus positional or named arguments into text.
 */
package com.melvotia.shared.exceptions;

import java.util.Map;

public interface Translator {

    String translate(String code, Object... args);
    String translate(String code, Map<String, Object> args);

}
