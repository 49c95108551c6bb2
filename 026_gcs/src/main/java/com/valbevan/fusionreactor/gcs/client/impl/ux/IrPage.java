/*
 * Runs a single immediate command named by the request URL and returns its result as JSON.
 * doCommand takes the path segment after the first "ir" segment as the command name, looks up the
 * one IImmediateCommandResponder service registered with a matching CommandProperty, and passes it
 * the request parameters. The responder's map is written out with Jackson. Every failure, from a
 * missing command to a responder error, is caught and turned into a JSON body with a 500 status.
 * Only administrators with an active licence can use the page.
 */
package com.valbevan.fusionreactor.gcs.client.impl.ux;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.AConversionTools;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.json.simple.JSONObject;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class IrPage extends PageContributorImpl
{

    /**
     * Mandatory logger injected by the component runtime through bindLog; doCommand and its error
     * path both write to it.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private LogService log;

    /**
     * Used only for the success response; the error response is built with SerializeJson instead.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void doCommand()
    {
        log.log( LogService.LOG_INFO, url );

        try
        {

            String cmd = null;
            // Splitting on "/" and scanning for the "ir" segment picks the command from the path,
            // e.g. ".../ir/threads?x" gives the segment "threads?x" only if the query is part of
            // url, while ".../ir/threads" gives "threads".
            String[] urlSplit = url.split( "/" );
            for( int i = 0;
                 i < urlSplit.length;
                 i++ )
            {
                String s = urlSplit[i];
                if( s.equals( "ir" ) )
                {
                    int nextIndex = i + 1;
                    // An "ir" that is the last segment has no command after it, so the scan
                    // carries on and cmd can stay null.
                    if( nextIndex < urlSplit.length )
                    {
                        cmd = urlSplit[nextIndex];
                        break;
                    }
                }
            }
            // Thrown inside the try, so a URL without a command still produces the JSON 500
            // response rather than escaping the method.
            if( cmd == null )
            {
                throw new IllegalArgumentException( "command is null" );
            }


            log.log( LogService.LOG_INFO, cmd );

            // The OSGi filter string selects responders by their CommandProperty service property,
            // e.g. cmd "threads" gives "(CommandProperty=threads)".
            ServiceReference[] irs = context.getBundleContext()
                                            .getAllServiceReferences( IImmediateCommandResponder.class.getName(), "(CommandProperty=" + cmd + ")" );

            // getAllServiceReferences returns null, not an empty array, when nothing matches, so
            // this is the "not found" case.
            if( irs == null )
            {
                throw new IllegalStateException( "Cannot find IImmediateCommandResponder for command = '" + cmd + "'" );
            }

            // Because the no-match case is handled above, reaching here means two or more
            // responders claim the same command.
            if( irs.length != 1 )
            {
                throw new IllegalStateException( "Multiple  IImmediateCommandResponder for command = '" + cmd + "' found" );
            }

            ServiceReference serviceReference = irs[0];
            IImmediateCommandResponder ir = ( IImmediateCommandResponder ) context.getBundleContext()
                                                                                  .getService( serviceReference );


            // The raw cast lets the page's request parameters be passed to respond as a map.
            Map<String, Object> response = ir.respond( cmd, (Map) parameters );


            // Jackson turns the responder's map into the page body.
            setPageString( mapper.writeValueAsString( response ) );

        }
        catch( Exception e )
        {
            // Catches every exception from the lookup, the responder and the serialization, so the
            // page always answers.
            log.log( LogService.LOG_ERROR, e.getMessage(), e );



            // LinkedHashMap keeps insertion order, so the optional "nak" entry comes before the
            // exception fields in the output.
            Map<String, Object> map = new LinkedHashMap<>();
           if( e instanceof ImmediateCommandExcecutionException)
           {
               // Only a responder's ImmediateCommandExcecutionException can carry a NakError; when
               // getError returns null no "nak" key is added.
               NakError nak = ((ImmediateCommandExcecutionException) e).getError();
               if (nak != null) {
                   JSONObject serializedNak = new JSONObject();
                   nak.toJson(serializedNak);
                   map.put("nak", serializedNak);
               }
           }
            map.put( "exception.message", e.getMessage() );
            map.put( "exception.class", e.getClass().getName() );
            // The stack trace is flattened to text by AConversionTools so it fits in the JSON map.
            map.put( "exception.stacktrace", AConversionTools.assembleFrameBlock( e.getStackTrace() ) );

            // The error body is sent as application/json with a 500 status, unlike the success
            // path.
            setPageString(String.valueOf(SerializeJson.serialize(map)), "application/json", "500 Internal Server Error");
        }


    }

    @Override
    protected String getPageUrlId()
    {
        // This id is the same "ir" segment that doCommand searches for in the URL.
        return "ir";
    }

    @Override
    protected String getRequiredLicenceLevel()
    {
        return "activeLicense";
    }

    @Override
    protected String getRequiredUserLevel()
    {
        return "administrator";
    }

    protected void bindLog( LogService log )
    {
        this.log = log;
    }

    protected void unbindLog( LogService log )
    {
        // Clears the field only when the instance being unbound is the one held, so unbinding some
        // other LogService leaves the current one in place.
        if( this.log == log )
        {
            this.log = null;
        }
    }
}
