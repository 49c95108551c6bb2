package com.valbevan.fusionreactor.gcs.signal.api.messages.trimmer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ognl.Ognl;
import ognl.OgnlException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Trim JSON objects by applying a ruleset.
 *
 * The ruleset should be in this format:
 *
 * {
 *   "ognl-expression-1": [
 *     { "key": "Property1",
 *       "op": "trunc",
 *       "ml": 45
 *     },
 *     ...
 *   ],
 *
 *   "ognl-expression-2": [
 *     ...
 *   ]
 * }
 *
 * for example:
 *
 * 	{
 * 		"StackTraceHashString": [
 * 		{ "key": "ErrorException",
 * 		  "op": "trunc",
 * 		  "ml": 45
 *                                 },
 * 		{
 * 			"key": "ErrorMessage",
 * 			"op": "trunc",
 * 			"ml": 1024
 *                         }
 *    ],
 *
 * 	"OriginJobData.CustomTags": [
 * 		{
 * 			"key": "omniscientInsightId",
 * 			"op": "omit",
 * 			"ml": 120
 *       },
 * 		{
 * 			"key": "CallerPhoneNumber",
 * 			"op": "omit",
 * 			"ml": 9000
 *       },
 * 		{
 * 			"key": "CallBasedReportId",
 * 			"op": "omit",
 * 			"ml": 100
 *       }
 *    ],
 *
 * 	"OriginJobData.SchedulingTime": [
 * 	{
 * 		"key": "CampaignId",
 * 		"op": "omit",
 * 		"ml": 36
 *   }
 *    ]
 * }
 */
public class JSONObjectTrimmer 
{
	/**
	 * Name of the key under which the list of trimmed keys is written back into each trimmed map.
	 */
	private final String trimKey;
	private ITrimmerCallback callback;
	/**
	 * Keyed by the parsed OGNL expression, not its source text; one rule list per expression.
	 */
	private Map<Object, List<Rule>> trimRules = new HashMap<>();
	
	/**
	 * The ruleset is parsed before trimKey is assigned, so a bad ruleset throws TrimException and
	 * no trimmer is built.
	 */
	public JSONObjectTrimmer( InputStream ruleInputStream, String trimKey ) throws TrimException
	{
		loadRuleset( ruleInputStream );
		this.trimKey = trimKey;
	}
	
	public void setCallback( ITrimmerCallback callback )
	{
		this.callback = callback;
	}

	/**
	 * The main entry point.  Pass in a JSON object and let the trimmer work its magic.
	 * @param jsonObject The JSON object to trim.
	 * @throws TrimException if an expression or rule selects something that can't be trimmed.
	 */
	public void trim( JSONObject jsonObject ) throws TrimException
	{
		//
		// Iterate through the list of trimming rules.  Each rule consists
		// of an OGNL expression which selects an object to trim.  For
		// each selected object, there's a ruleset.
		//
		for ( Entry<Object, List<Rule>> objectListEntry : trimRules.entrySet() )
		{
			Object ognlExpression = objectListEntry.getKey();
			List<Rule> rules = objectListEntry.getValue();

			try
			{
				// Each expression is evaluated against the whole object, so the selected Map or
				// List is changed in place.
				Object value = Ognl.getValue( ognlExpression, jsonObject );

				//
				// The value to trim might be a Map, in which case, iterate through the
				// rules.  Or it might be a list, in which case, iterate through the
				// list calling the rule enforcement on each of the list's members.
				//
				if ( value instanceof Map )
				{
					Map<String, Object> map = (Map) value;
					applyRuleset( map, rules );
				}
				else if ( value instanceof List )
				{
					// The cast is unchecked; a list member that is not a Map fails only when the
					// loop reaches it, after earlier members are already trimmed.
					List<Map<String, Object>> list = (List) value;
					try
					{
						for ( Map<String, Object> map : list )
						{
							applyRuleset( map, rules );
						}
					}
					catch ( ClassCastException cce )
					{
						throw new TrimException( "The OGNL expression must select a Map or List, not a " + value.getClass().getName() + ".  OGNL: \"" + ognlExpression + "\"" );
					}
				}
				else
				{
					// A null result also ends here and is reported as a TrimException.
					throw new TrimException( "The OGNL expression must select a Map or List, not a " + ( value == null ? "null" : value.getClass().getName() ) + ".  OGNL: \"" + ognlExpression + "\"" );
				}				
			}
			catch ( OgnlException e )
			{
				throw new TrimException( "Couldn't trim JSON object.  OGNL: \"" + ognlExpression + "\"", e );
			}
		}
	}

	/**
	 * Apply a set of rules to an object (specifically a map.)
	 * @param map Any object the ognl expression selected.
	 * @param rules The current ruleset.
	 */
	private void applyRuleset( Map<String, Object> map, List<Rule> rules ) throws TrimException
	{
		//
		// This will collect processed rules for later processing
		//
		List<Rule> activeRules = new ArrayList<Rule>();

		//
		// Iterate through all of the rules.
		//
		for ( Rule rule : rules )
		{
			//
			// The rule might not apply to any data in the map
			//
			Object testObject = map.get( rule.getKey() );
			// A missing key or a JSON null is skipped without error.
			if ( testObject != null )
			{
				//
				// And it had better be a string, because that's all we've implemented
				// here
				//
				if ( testObject instanceof String )
				{
					String testString = (String) testObject;

					//
					// Only strings longer than the rule's maximum length are trimmed.
					//
					if ( testString.length() > rule.getMaxLength() )
					{
						//
						// Keep track of the rules which have been applied.
						//
						activeRules.add( rule );

						switch ( rule.getOperation() )
						{
						case TRUNC:
						{
							// With ml 45, a 50-character value keeps characters 0 to 44; a value
							// of exactly 45 is left alone.
							map.put( rule.getKey(), testString.substring( 0, rule.getMaxLength() ) );
						}
						// Without this break TRUNC would fall through into OMIT and remove the key
						// it just shortened.
						break;
						case OMIT:
							map.remove( rule.getKey() );
						}
					}
				}
				else
				{
					// Any non-string value under a rule key aborts the whole trim, even when other
					// rules have already changed the map.
					throw new TrimException( "The Trim rule selected something which wasn't a string (a " + testObject.getClass().getName() + ").  Rule: " + rule.toString() );
				}
			}
		}

		// Advice lists rule keys in rule order, only for values that were longer than their limit.
		List<String> trimAdvice = convertToTrimAdvice( activeRules );
		if ( callback != null )
		{
			// The callback runs once per selected map, even when nothing was trimmed and the list
			// is empty.
			this.callback.hasTrimmed( trimAdvice );
		}
		if ( !trimAdvice.isEmpty() )
		{
			// Overwrites any existing value under trimKey; an untrimmed map gets no marker.
			map.put( trimKey, trimAdvice );
		}
	}

	private List<String> convertToTrimAdvice( List<Rule> activeRules )
	{
		List<String> trimAdvice = new ArrayList<String>();
		for( Rule activeRule : activeRules )
		{
			trimAdvice.add( activeRule.getKey() );
		}
		return trimAdvice;
	}

	/**
	 * Size in UTF-8 bytes of the serialised object; falls back to 0 if the encoding is
	 * unavailable.
	 */
	private int textSize( JSONObject jsonObject )
	{
		String s = jsonObject.toJSONString();
		try
		{
			return s.getBytes( "UTF-8" ).length;
		}
		catch ( UnsupportedEncodingException e )
		{
			e.printStackTrace();
			return 0;
		}
	}

	private void loadRuleset( InputStream ruleInputStream ) throws TrimException
	{
		List<Rule> rules = new ArrayList<Rule>();

		try
		{
			JSONParser jsonParser = new JSONParser();
			JSONObject expressions = (JSONObject) jsonParser.parse( new InputStreamReader( ruleInputStream, "UTF-8" ) );
			for ( Object entryObject : expressions.entrySet() )
			{
				Entry<String, Object> expressionRules = (Entry) entryObject;
				String expressionString = expressionRules.getKey();
				Object parsedExpression = Ognl.parseExpression( expressionString );
				// Each expression must map to an array of rule objects; any other shape fails the
				// cast and ends in TrimException.
				JSONArray ruleArray = (JSONArray) expressionRules.getValue();
				List<Rule> ruleList = new ArrayList<Rule>();
				for ( Object ruleObject : ruleArray )
				{
					JSONObject jsonRule = (JSONObject) ruleObject;
					// json-simple reads whole numbers as Long, so "ml" must be an integer;
					// intValue() silently truncates values outside int range.
					Rule rule = new Rule( (String) jsonRule.get( "key" ), (String) jsonRule.get( "op" ), ((Long) jsonRule.get( "ml" )).intValue() );
					ruleList.add( rule );
				}
				this.trimRules.put( parsedExpression, ruleList );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			throw new TrimException( "Couldn't parse JSON trim rules rules.", e );
		}
	}

	public void dump()
	{
		for ( Entry<Object, List<Rule>> objectListEntry : trimRules.entrySet() )
		{
			System.out.println( objectListEntry.getKey().toString() );

			for ( Rule rule : objectListEntry.getValue() )
			{
				System.out.println( "\t" + rule.toString() );
			}

			System.out.println();
		}
	}

	/**
	 * A callback to notify the caller that trimming has taken place.
	 */
	public interface ITrimmerCallback
	{
		void hasTrimmed( List<String> trimmedKeys );
	}
}
