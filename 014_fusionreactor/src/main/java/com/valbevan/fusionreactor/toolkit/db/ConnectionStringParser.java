package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Parser for connection strings
 */
public class ConnectionStringParser {

    public static final String UNKNOWN = "unknown";

    private final String connectionString;

    private ReadForwardResult forwardResult;
    private String subProtocol;
    private Set<String> protocols = new LinkedHashSet<String>();

    /**
     * Constructor for the parser
     *
     * @param connectionString to use
     */
    private ConnectionStringParser( String connectionString ) {
        this.connectionString = connectionString;
    }

    /**
     * Parse the provided connection string. If a parser can not be found then the default mysql will be used to make a best
     * guess.
     *
     * @param connectionString to parse
     * @param knownProperties to use
     *
     * @return the parsed result
     */
    public static ParseResult parseConnectionString( String connectionString, Properties knownProperties ) {
        if( connectionString == null ) {
            return null;
        }
        // Only strings starting with "jdbc:", in any letter case, are parsed; everything else
        // gives null.
        if( connectionString.regionMatches( true, 0, "jdbc:", 0, 5 ) ) {
            ParseResult parse = new ConnectionStringParser( connectionString ).parse();
            if( parse == null ) {
                return null;
            } else {
                if( knownProperties != null ) {
                    // The known properties are applied only when the parse succeeds.
                    return parse.withProperties( knownProperties );
                }
                return parse;
            }
        }
        return null;
    }

    /**
     * Parse the provided connection string. If a parser can not be found then the default mysql will be used to make a best
     * guess.
     *
     * @param connectionString to parse
     *
     * @return the parsed result
     */
    public static ParseResult parseConnectionString( String connectionString ) {
        return parseConnectionString( connectionString, null );
    }

    /**
     * Parse a string of the format key1=value1;key2=value2 into a map.
     *
     * @param remain to parse
     *
     * @return resuling map
     */
    static Map<String, String> parseProperties( String remain ) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if( remain == null || remain.isEmpty() ) {
            return map;
        }
        // Semicolons, question marks and ampersands all separate pairs. A pair with more than one
        // "=" is dropped, and a key with no "=" maps to an empty string.
        String[] split = remain.split( ";|\\?|&" );
        if( split.length == 0 ) {
            return map;
        }
        for( String propKV : split ) {
            if( propKV == null || propKV.isEmpty() ) continue;
            String[] strings = propKV.split( "=" );
            if( strings.length == 2 ) {
                map.put( strings[0], strings[1] );
            } else if( strings.length == 1 ) {
                map.put( strings[0], "" );
            }
        }
        return map;
    }

    /**
     * Take a tns map entry and obtain a name:port set
     *
     * @param addresses to parse
     * @param defPort the default port to use if not resolvable
     *
     * @return the name:port value
     */
    static ParseResult.Host parseHost( TNSMapEntry addresses, int defPort ) {
        TNSMapEntry host = find( addresses, "host" );
        TNSMapEntry port = find( addresses, "port" );

        // A missing host defaults to localhost, and a missing or non-numeric port falls back to
        // defPort.
        return new ParseResult.Host( host == null ? "localhost" : host.value, port == null ? defPort : tryParse( port.value, defPort ) );
    }

    /**
     * find a {@link TNSMapEntry} from parent that matches one of the keys
     *
     * @param parent to check
     * @param keys to match
     *
     * @return the entry or null
     */
    static TNSMapEntry find( TNSMapEntry parent, String... keys ) {
        List<String> strings = Arrays.asList( keys );
        // The first child whose key matches any of the keys wins, so the order of the children
        // decides and not the order of the keys.
        for( TNSMapEntry key : parent.children ) {
            for( String string : strings ) {
                if( key.key.equalsIgnoreCase( string ) ) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * find the value in props whose key matches the given key ignoring case
     *
     * @param props to check
     * @param key to match
     *
     * @return the value or null
     */
    static String find( Map<String, String> props, String key ) {
        String exact = null;
        for( Map.Entry<String, String> entry : props.entrySet() ) {
            if( entry.getKey().equalsIgnoreCase( key ) ) {
                exact = entry.getKey();
                break;
            }
        }
        // The first key that matches ignoring case is used; when none matches, get(null) is called
        // on the map.
        return props.get( exact );
    }

    /**
     * Walks the tree depth first and collects every entry whose key matches, parent before
     * children; it returns null rather than an empty list when nothing matches.
     */
    static List<TNSMapEntry> findAll( TNSMapEntry parent, String... keys ) {
        List<TNSMapEntry> entries = null;
        for( String key : keys ) {
            if( parent.key.equalsIgnoreCase( key ) ) {
                if( entries == null ) {
                    entries = new ArrayList<TNSMapEntry>();
                }
                entries.add( parent );
            }
        }
        for( TNSMapEntry child : parent.children ) {
            List<TNSMapEntry> all = findAll( child, keys );
            if( entries == null && all != null ) {
                entries = all;
            } else if( all != null ) {
                entries.addAll( all );
            }
        }
        return entries;
    }

    /** do the parse - the internal method to actually read the string and compile the results */
    private ParseResult parse() {
        forwardResult = readTill( connectionString, ":" );
        // If the text after the first colon holds no further colon, the subprotocol is taken from
        // the remainder instead.
        forwardResult = forwardResult.readTill( ":" );
        if( forwardResult == null ) {
            forwardResult = readTill( connectionString, ":" );
            subProtocol = forwardResult.getRemain();
            forwardResult = forwardResult.readTill( ":" );
        } else {
            subProtocol = forwardResult.getRead();
            forwardResult = forwardResult.readTill( ":" );
        }
        // Any further colon-separated segments that are purely alphanumeric are collected in order
        // as protocols; the first non-matching segment ends the loop.
        while( isProtocol() ) {
            protocols.add( forwardResult.getRead() );
            forwardResult = forwardResult.readTill( ":" );
        }
        if( subProtocol.equalsIgnoreCase( "fusionreactor" ) ) {
            // A wrapper string embeds another connection string in balanced braces. It is parsed
            // recursively, and any properties after the closing brace are merged over those of the
            // inner string.
            ReadForwardResult braceResult = readTill( connectionString, "{" );
            if( braceResult == null ) return null;
            String remain = "{" + braceResult.getRemain();
            ReadForwardResult forwardResult = readTillClosing( remain, '{', '}' );
            String read = forwardResult.getRead();
            ParseResult parseResult = parseConnectionString( read.substring( 1, read.length() - 1 ) );

            if( parseResult == null ) return null;
            HashSet<String> strings = new HashSet<String>( parseResult.getSubprotocols() );
            strings.add( "fusionreactor" );
            strings.add( "wrapper" );
            Map<String, String> properties = parseResult.getProperties();
            properties.putAll( parseProperties( forwardResult.getRemain() ) );
            return new ParseResult(
                    parseResult.getDatabaseName(),
                    parseResult.getHosts(),
                    parseResult.getSubprotocol(),
                    strings,
                    properties );
        } else {
            IConnectionParser parser = getParser();
            if( parser == null ) {
                return null;
            }

            try {
                // Any failure in a specific parser is turned into a null result rather than being
                // passed on.
                return parser.parse( connectionString, subProtocol, protocols, forwardResult );
            } catch( Exception e ) {
                return null;
            }
        }
    }

    private IConnectionParser getParser() {
        if( subProtocol.equalsIgnoreCase( "informix-sqli" ) ) {
            return new informixsqli();
        } else if( subProtocol.equalsIgnoreCase( "macromedia_direct" )
                   || subProtocol.equalsIgnoreCase( "macromedia" )
                   || subProtocol.equalsIgnoreCase( "datadirect" )
                   || subProtocol.equalsIgnoreCase( "wm" ) ) {
            // For these vendors the real driver name is the first protocol after the subprotocol,
            // and it is resolved to a parser class of that name in lower case.
            if( protocols.size() >= 1 ) {
                String next = protocols.iterator().next();
                try {
                    Class<?> thisClass = Class
                        .forName( "com.valbevan.fusionreactor.toolkit.db." + next.toLowerCase(), false, getClass().getClassLoader() );
                    return (IConnectionParser) thisClass.newInstance();
                } catch( Exception e ) {
                    // An unknown parser name falls back to mysql with port -1, which marks the
                    // port as unknown.
                    return new mysql( -1 );
                }
            } else {
                return new mysql();
            }
        } else {
            if( subProtocol.toLowerCase().equalsIgnoreCase( "mariadb" ) ) {
                return new mysql();
            }
            if( subProtocol.toLowerCase().equalsIgnoreCase( "postgresql" ) ) {
                return new mysql( 5432 );
            }
            if( subProtocol.toLowerCase().equalsIgnoreCase( "jtds" ) ) {
                return new mysql( 1433 );
            }
            try {
                Class<?> thisClass = Class
                    .forName( "com.valbevan.fusionreactor.toolkit.db." + subProtocol.toLowerCase(), false, getClass().getClassLoader() );
                return (IConnectionParser) thisClass.newInstance();
            } catch( Exception e ) {
                return new mysql( -1 );
            }
        }
    }

    /**
     * Check if the current string is a protocol
     *
     * @return {@code true} if a protocol or {@code false} otherwise
     */
    private boolean isProtocol() {
        if( forwardResult == null ) {
            return false;
        }
        String read = forwardResult.getRead();
        if( read == null || read.isEmpty() ) {
            return false;
        }
        // An empty match is excluded above, so only non-empty alphanumeric segments count as
        // protocols.
        return read.matches( "[A-Za-z0-9]*" );
    }

    /**
     * Parse a string into a set of sub protocols
     *
     * @param subprots to parse
     *
     * @return the sub protocols
     */
    static String[] parseSubs( String subprots ) {
        if( subprots == null || subprots.isEmpty() ) {
            return new String[0];
        }
        ArrayList<String> strings = new ArrayList<String>();

        ReadForwardResult readForwardResult = readTill( subprots, ":" );
        if( readForwardResult == null ) {
            strings.add( subprots );
        }
        while( readForwardResult != null ) {
            strings.add( readForwardResult.getRead() );
            ReadForwardResult next = readForwardResult.readTill( ":" );
            String remain = readForwardResult.getRemain();
            // The last segment has no trailing colon, so it is added from the remainder once no
            // further colon is found.
            if( next == null && remain != null && !remain.isEmpty() ) {
                // we have reached the end
                strings.add( remain );
            }
            readForwardResult = next;
        }

        return strings.toArray( new String[strings.size()] );
    }

    /**
     * Read a string until on one the tokens is found
     *
     * @param str to parse
     * @param lookFor one or more tokens
     *
     * @return result of the read
     */
    static ReadForwardResult readTill( String str, String... lookFor ) {
        return ReadForwardResult.readForwardTill( str, lookFor );
    }

    /**
     * Parse a string into an integer
     *
     * @param port to parse
     * @param defaultPort a default port if unparsable
     *
     * @return Parsed value
     */
    static int tryParse( String port, int defaultPort ) {
        try {
            // An out-of-range or null value also falls back to the default, since both throw
            // NumberFormatException.
            return Integer.valueOf( port );
        } catch( NumberFormatException nfe ) {
            return defaultPort;
        }
    }

    /**
     * read a string till we reach an index outside of the nested level.
     *
     * @param value to parse
     * @param open nested open char
     * @param close nested close char
     *
     * @return Parsed value
     */
    static ReadForwardResult readTillClosing( String value, char open, char close ) {
        char[] chars = value.toCharArray();
        int nest = 0;
        String target = null, remain = null;
        // Nesting is counted from the first character, so the value must start with the open
        // character; otherwise the read stops at the first character. With unbalanced braces both
        // the target and the remainder stay null.
        for( int i = 0; i < chars.length; i++ ) {
            char aChar = chars[i];
            if( aChar == open ) {
                nest++;
            } else if( aChar == close ) {
                nest--;
            }

            if( nest == 0 ) {
                target = value.substring( 0, i + 1 );
                remain = value.substring( i + 1 );
                break;
            }
        }

        return new ReadForwardResult( target, remain, String.valueOf( open ) + close );
    }
}
