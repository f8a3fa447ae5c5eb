package com.dallara.web.data;

import com.dallara.web.exception.MapperException;

import java.io.InputStream;

/**
 * Reads Attributes from a json object.
 */
public interface AttributesMapper extends DataMapper {

    /**
     * Marshal the input stream into Attributes. A null stream or an empty payload gives empty
     * Attributes.
     *
     * {
     *  "name": "foo",
     *  "age": 1,
     *  "enabled": true
     * }
     *
     * @param instream inputstream of json object
     * @return Attributes holding the members of the json object
     * @throws MapperException if the json cannot be read or parsed.
     */
    @Override
    Object read(InputStream instream) throws MapperException;
}
