/*
 * Reads JSON request bodies into a fixed set of domain types, serving as a single JAX-RS reader
 * for all of them. isReadable accepts the listed classes, and readFrom sends Attributes, CI and
 * HistoryQuery to their injected mappers and every other accepted type to the generic JSON
 * converter. A mapper failure becomes a WebApplicationException, which means a 500 response by
 * default, and a JSON parse failure becomes a BadRequestException, which means a 400. ServerMain
 * names this class in the RESTEasy providers init parameter.
 */
package com.dallara.web.interceptor;

import com.dallara.situate.AssetData;
import com.dallara.situate.Attributes;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.calendar.TraditionalCalendar;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.cmdb2.HistoryQuery;
import com.dallara.situate.dommgr.UserData2;
import com.dallara.situate.grouping.AssetGroupConfig;
import com.dallara.situate.grouping.Group;
import com.dallara.situate.grouping.GroupConfigObject;
import com.dallara.web.data.AttributesMapper;
import com.dallara.web.data.CIMapper;
import com.dallara.web.data.HistoryQueryMapper;
import com.dallara.web.exception.MapperException;
import com.dallara.wf.WorkflowApproveOptions;
import com.dallara.wf.searchreplace.SearchReplace;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom JSON message body reader that handles several object types with
 * one reader.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class VariableSetMessageBodyReader implements MessageBodyReader<Object> {

	private final static Log log = LogFactory.getLog(VariableSetMessageBodyReader.class);
	private AttributesMapper dataMapper;
	private CIMapper ciMapper;
	private HistoryQueryMapper hqMapper;
	
	/**
	 * All three mappers are required, so a null mapper fails construction with MapperException
	 * instead of failing later on a request.
	 */
	@Inject
	public VariableSetMessageBodyReader(AttributesMapper dataMapper, CIMapper ciMapper, HistoryQueryMapper hqMapper) throws MapperException {
        if (dataMapper != null) {
        	this.dataMapper = dataMapper;
        } else {
        	throw new MapperException("Invalid Mapper object, object is null");
        }
        
        if (ciMapper != null) {
        	this.ciMapper = ciMapper;
        } else {
        	throw new MapperException("Invalid Mapper object, object is null");
        }
        
        if (hqMapper != null) {
        	this.hqMapper = hqMapper;
        } else {
        	throw new MapperException("Invalid Mapper object, object is null");
        }
    }
	
	@Override
	public boolean isReadable(Class type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		boolean isReadable = false;
		// Classes are compared with ==, so only exact classes match. A subclass gets false, and
		// RESTEasy then looks for another reader.
		if ((Attributes.class   == type) ||
			(UserData2.class    == type) ||
			(CI.class           == type) ||
			(HistoryQuery.class == type) ||
			(TraditionalCalendar.class == type) ||
			(AssetData.class == type) ||
			(SearchReplace.class == type) ||
		    (WorkflowApproveOptions.class == type) ||
			(Group.class == type) ||
			(GroupConfigObject.class == type) ||
			(AssetGroupConfig.class == type)
			) {
			isReadable = true;
		}
		// type is null-checked here only to build the log text.
		String typeName = (type != null) ? type.getCanonicalName() : "N/A";
		log.debug("Is custom MessageBodyReader readable? " + isReadable + " type = " + typeName);
		return isReadable;
	}

	@Override
	public Object readFrom(Class type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap httpHeaders, InputStream entityStream) throws WebApplicationException {
		String typeName = (type != null) ? type.getCanonicalName() : "N/A";
		log.debug("readFrom type = " + typeName);
		try {
	   	    // The types listed here must be kept in step with isReadable. A type added only to
	   	    // isReadable would fall through to the final else and throw.
	   	    if (Attributes.class == type) {
                return dataMapper.read(entityStream);
	   	    } else if (CI.class == type) {
	   	    	return ciMapper.read(entityStream);
           	} else if (HistoryQuery.class == type) {
           		return hqMapper.read(entityStream);
	   	    } else if ((TraditionalCalendar.class == type) ||
	   	    		   (UserData2.class == type) ||
	   	    		   (AssetData.class == type) ||
	   	    		   (SearchReplace.class == type) ||
	   	    		   (Group.class == type) ||
	   	    		   (GroupConfigObject.class == type) ||
	   	    		   (AssetGroupConfig.class == type) ||
	   	    	       (WorkflowApproveOptions.class == type)) {
	   	    	return JSONUtils.convertFromJSON(type, entityStream);
	   	    } else {
	   	        // Reached for any type that isReadable would reject, including a null type.
	   	        throw new WebApplicationException("Unable to find a matching mapper object");
	   	    }
		} catch (MapperException e) {
			// Wrapping the cause without a status gives the default 500 response.
			throw new WebApplicationException(e);
		} catch (JSONException e) {
			// Malformed or unmappable JSON is the client's fault, so it is reported as 400 rather
			// than 500.
			throw new BadRequestException(e);
		}
	}
}
