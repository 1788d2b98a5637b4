package com.ai.ipu.basic.util.serial;

/**
 * Stand-in for the maker's serializer type: an object to bytes and back.
 */
public interface ISerializable {

    byte[] encode(Object obj) throws Exception;

    Object decode(byte[] bytes) throws Exception;
}
