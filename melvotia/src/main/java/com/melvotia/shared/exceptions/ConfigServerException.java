/*
 * Unchecked exception holding a technical message plus an optional message code and arguments for
 * localization; Lombok generates the getters and a toString that includes the superclass text.
 * localizedMessage pairs the technical message with the translated text in an ExceptionRootResult.
 */
package com.melvotia.shared.exceptions;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class ConfigServerException extends RuntimeException {

    private final String messageCode;
    private final Object[] messageArguments;

    public ConfigServerException(String technicalMessage) {
        super(technicalMessage);
        // The technical message doubles as the message code here, whereas the message-and-cause
        // constructor leaves the code null.
        this.messageCode = technicalMessage;
        this.messageArguments = null;
    }

    public ConfigServerException(String technicalMessage, Throwable t) {
        super(technicalMessage, t);
        this.messageCode = null;
        this.messageArguments = null;
    }

    public ConfigServerException(String technicalMessage, String messageCode, Throwable t) {
        super(technicalMessage, t);
        this.messageCode = messageCode;
        this.messageArguments = null;
    }

    public ConfigServerException(String technicalMessage, String messageCode, Object... messageArguments) {
        super(technicalMessage);
        this.messageCode = messageCode;
        this.messageArguments = messageArguments;
    }

    public ConfigServerException(String technicalMessage, String messageCode, Throwable t, Object... messageArguments) {
        super(technicalMessage, t);
        this.messageCode = messageCode;
        this.messageArguments = messageArguments;
    }


    /**
     * getMessage returns the technical message, and a null one makes the ExceptionRootResult
     * constructor throw IllegalArgumentException; messageArguments is null for the first three
     * constructors.
     */
    public ExceptionRootResult localizedMessage(Translator translator) {
        return new ExceptionRootResult(getMessage(), translator.translate(messageCode, messageArguments));
    }

}
