/*
 * Signals invalid input and passes three of the parent's constructor forms through unchanged.
 */
package com.melvotia.shared.exceptions;

import lombok.ToString;

@ToString(callSuper = true)
public class ConfigServerIllegalArgumentException extends ConfigServerException {

    public ConfigServerIllegalArgumentException(String technicalMessage) {
        super(technicalMessage);
    }

    public ConfigServerIllegalArgumentException(String technicalMessage, Throwable t) {
        super(technicalMessage, t);
    }

    /**
     * Used by request validation with the failing entry's index as the single argument.
     */
    public ConfigServerIllegalArgumentException(String technicalMessage, String messageCode, Object... messageArguments) {
        super(technicalMessage, messageCode, messageArguments);
    }
}
