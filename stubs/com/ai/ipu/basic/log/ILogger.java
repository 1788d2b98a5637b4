package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's logger type: only the calls this library makes.
 */
public interface ILogger {

    void info(String message);

    void error(String message);
}
