/*
 * Wraps one Jackson ObjectMapper to turn JSON strings into objects, convert between object types,
 * and write objects back to JSON. The reading methods that take a Class or TypeReference pass
 * IOException on to the caller. ConstructMap and the writing methods catch failures instead and
 * return null or an empty string.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JsonSerializer
{

	private ObjectMapper mapper = new ObjectMapper();

	public <T> T toObject( String object, Class<T> entity ) throws IOException
	{
		return mapper.readValue( object, entity );
	}

	public <T> T toObject( String object, TypeReference<T> type ) throws IOException
	{
		return mapper.readValue( object, type );
	}

	public <T> T convertObject( Object object, Class<T> entity )
	{
		return mapper.convertValue( object, entity );
	}

	public <T> Map<String, T> constructMap( String json, Class<T> valueObject )
	{

		TypeFactory typeFactory = mapper.getTypeFactory();

		// Builds a Map type with String keys and the given value class, so Jackson turns each
		// value into that class rather than into a generic map.
		MapType mapType = typeFactory.constructMapType( Map.class, String.class, valueObject );
		// Stays null if parsing fails, so callers receive null for malformed input.
		Map<String, T> map = null;

		try
		{
			map = mapper.readValue( json, mapType );
		}
		catch( IOException exception )
		{
			exception.printStackTrace();
		}

		return map;
	}

	public String fromObject( Object object )
	{
		try
		{
			return mapper.writeValueAsString( object );
		}
		catch( JsonProcessingException e )
		{
			e.printStackTrace();
			return null;
		}
	}

	public <T> String fromObjectWithType( Object object, Class<T> type )
	{
		try
		{
			// Serialises through a writer typed as a List of the given element type; any failure
			// yields an empty string, whereas fromObject returns null.
			return mapper.writerFor( TypeFactory.defaultInstance().constructCollectionType( List.class, type ) ).writeValueAsString( object );
		}
		catch( Exception e )
		{
		}
		return "";
	}
}
