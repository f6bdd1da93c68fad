/*
 * Implements ClientAccessor with a supplied logger and a Jackson ObjectMapper that reads problem
 * response bodies into Problem objects.
 */
package com.torlelin.service.common.client;

import com.torlelin.service.common.Problem;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class JacksonClientAccessor implements ClientAccessor {
    private final Logger logger;
    private final ObjectMapper objectMapper;

    public JacksonClientAccessor(Logger logger, ObjectMapper objectMapper) {
        this.logger = logger;
        this.objectMapper = objectMapper;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Problem parseProblem(InputStream content) throws IOException {
        // Malformed or unmappable JSON becomes InvalidResponseException with the Jackson error as
        // its cause; other I/O failures from the stream propagate unchanged.
        try {
            return objectMapper.readValue(content, Problem.class);
        } catch (JsonProcessingException e) {
            throw new InvalidResponseException("Error parsing problem response", e);
        }
    }
}
