package com.dallara.web.data;

import com.dallara.web.exception.MapperException;

import java.io.InputStream;

/**
 * Reads one object from a json request body.
 */
public interface DataMapper {

    /**
     * Marshal the input stream into an object.
     *
     * @param instream inputstream of json object, may be null
     * @return the object read; never null
     * @throws MapperException if the json cannot be read or parsed.
     */
    Object read(InputStream instream) throws MapperException;
}
