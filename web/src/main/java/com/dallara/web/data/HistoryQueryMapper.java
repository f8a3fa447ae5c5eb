package com.dallara.web.data;

import com.dallara.web.exception.MapperException;

import java.io.InputStream;

/**
 * Reads a HistoryQuery from json. Fields absent from the payload keep the defaults chosen by the
 * implementation.
 */
public interface HistoryQueryMapper extends DataMapper {

    /**
     * Marshal the input stream into a HistoryQuery object.
     * 
     * @param instream inputstream of json object
     * @return HistoryQuery with set payload if respective json field exists.
     * @throws MapperException if an exception is thrown.
     */
    @Override
    Object read(InputStream instream) throws MapperException;
    
}
