/*
 * Top-level error result that adds a creation timestamp, a required technical message and an
 * optional error reference to the message, code and details of ExceptionResult. The three shorter
 * constructors fill the values they lack with null and delegate to the five-argument one.
 */
package com.melvotia.shared.exceptions;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class ExceptionRootResult extends ExceptionResult {

    /**
     * Set at construction and included in equals and hashCode, so two otherwise identical results
     * made at different moments are unequal.
     */
    private final LocalDateTime timestamp = LocalDateTime.now();
    private final String technicalMessage;
    private final String errorReference;

    public ExceptionRootResult(String technicalMessage, String message) {
        this(technicalMessage, null, message, null, null);
    }

    public ExceptionRootResult(String technicalMessage, String message, Integer errorCode) {
        this(technicalMessage, null, message, errorCode, null);
    }

    public ExceptionRootResult(String technicalMessage, String message, Map<String, ExceptionResult> details){
        this(technicalMessage, null, message, null,details);
    }
    
    public ExceptionRootResult(String technicalMessage, String errorReference, String message,
                        Integer errorCode, Map<String, ExceptionResult> details) {
        super(message, errorCode, details);

        // The check runs after super, so the parent part is built before a null technical message
        // is rejected.
        if (technicalMessage == null) {
            throw new IllegalArgumentException("Missing parameter 'technicalMessage'");
        }
        this.technicalMessage = technicalMessage;
        this.errorReference = errorReference;
    }
}
