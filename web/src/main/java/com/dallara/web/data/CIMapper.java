package com.dallara.web.data;

import com.dallara.web.exception.MapperException;

import java.io.InputStream;

/**
 * Reads a CI from json. Callers must check for a Relationship before casting, since read returns
 * one when both ends are given.
 */
public interface CIMapper extends DataMapper {

    /**
     * Marshal the input stream into a CI object. If field properties content is
     * null, it will equal to "{}".
     * 
     * {
     *  "id": "_100",
     *  "typeName": "Person",
     *  "from": null,
     *  "to": null,
     *  "properties": { "name": "foobar" },
     *  "acl": null
     * }
     * 
     * 
     * @param instream inputstream of json object
     * @return CI, or Relationship when both "from" and "to" are set
     * @throws MapperException if the json cannot be read or parsed.
     */
    @Override
    Object read(InputStream instream) throws MapperException;
    
}
