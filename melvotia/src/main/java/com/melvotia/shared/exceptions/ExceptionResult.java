package com.melvotia.shared.exceptions;

import java.util.Map;

import lombok.Data;

/**
 * Error result with the translated message, an optional error code and the results of nested
 * errors by name.
 */
@Data
public class ExceptionResult {

    private final String message;
    private final Integer errorCode;
    private final Map<String, ExceptionResult> details;
}
