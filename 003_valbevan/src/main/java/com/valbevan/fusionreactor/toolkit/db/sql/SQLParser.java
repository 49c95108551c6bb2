package com.valbevan.fusionreactor.toolkit.db.sql;

import com.valbevan.fusionreactor.toolkit.SQLToken;
import com.valbevan.fusionreactor.toolkit.SQLTokenType;
import com.valbevan.fusionreactor.toolkit.SQLTokenizer;
import com.valbevan.fusionreactor.toolkit.db.ParseResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to parse out the table the query is operating on.
 */
public class SQLParser {

    /**
     * Parse the provided sql string to find the table it operates on.
     *
     * @param sql the sql to parse
     * @param parseResult the resolved connection string details (not used)
     * @return the result of parsing the sql
     */
    public static SQLParseResult parseSql(String sql, ParseResult parseResult) {
        String table = findTable(sql);
        return new SQLParseResult(table);
    }

    /**
     * Order matters: findTable stops at the first keyword present anywhere in the text, except
     * that insert and update statements try "into" or "update" first.
     */
    private static final String[] KEY_WORDS = new String[] { "from", "into", "table", "create sequence", "drop sequence",
            "drop procedure", "call", "create procedure", "delete", "update" };

    /**
     * check the sql for the known keywords and grab the word associated with it.
     *
     * @param sql the sql to check
     * @return the table name
     */
    static String findTable(String sql){
        // Matching is done on the lower-cased text, so the returned name is always lower case.
        String lowerCase = sql.toLowerCase();
        List<String> keyWords = new ArrayList<String>(Arrays.asList(KEY_WORDS));
        if(lowerCase.trim().startsWith("insert")){
            keyWords.add(0, "into");
        } else if(lowerCase.trim().startsWith("update")){
            keyWords.add(0, "update");
        }
        for (String keyWord : keyWords) {
            // A whole-word test, so a keyword inside a longer word does not match.
            Matcher matcher = Pattern.compile("\\b" + Pattern.quote(keyWord) + "\\b").matcher(lowerCase);
            if(matcher.find()){
                String s = wordAfter(keyWord, lowerCase.substring(matcher.start()));
                if(s == null || s.isEmpty()){
                    return "unknown"; // this is set, but unknown what
                }
                // Only leading and trailing quote characters are removed; quotes in the middle
                // stay.
                return trimQuotes(s);
            }
        }
        // Null means no keyword was found, which differs from "unknown" (keyword found but no name
        // after it).
        return null; // no known keyword found
    }

    private static final List<Character> QUOTES = Arrays.asList('\'', '"', '`');

    /**
     * Null, empty or all-quote input gives "", e.g. "`t`" gives "t" and "''" gives "".
     */
    static String trimQuotes(String in){
        if(in == null || in.isEmpty()){ // nothing to do
            return "";
        }

        String val = trimStart(in);
        if(val.isEmpty()){ // if the string was all quotes
            return "";
        }
        return trimEnd(val);
    }

    private static String trimEnd(String in){
        // Recursion depth equals the number of trailing quotes; trimStart guarantees the string is
        // not empty here.
        if(QUOTES.contains(in.charAt(in.length() - 1))){
            return trimEnd(in.substring(0, in.length() - 1));
        }
        return in;
    }

    private static String trimStart(String in){
        if(QUOTES.contains(in.charAt(0))){ // if we start in with a quote
            if(in.length() == 1){ // and we are over then we were all quotes
                return "";
            }
            return trimStart(in.substring(1)); // else we need to drop the quote and see
        }

        return in;
    }

    static String wordAfter(String key, String sql){
        // Uses the first occurrence of the keyword, which may not be the one findTable matched on.
        int ind = sql.indexOf(key) + key.length(); // find the key word index and move after it
        String subS = sql.substring(ind); // shorten the string. It should be the word we want
        StringBuilder ret = new StringBuilder();

        SQLTokenizer tok = new SQLTokenizer(subS);
        SQLToken next = null;
        try{

            next = tok.next();
            // Leading whitespace is skipped; the first non-operator token starts the name, and a
            // following space ends it.
            for(;true;){
                if (next.getType() == SQLTokenType.END) {
                    if(ret.length() == 0){
                        return "unknown";
                    }
                    break;
                } else if(next.getType() == SQLTokenType.OPERATOR && next.getSqlString().equals("(") &&
                        ret.length() == 0){
                    return "subquery";
                } else if (next.getType() == SQLTokenType.WHITESPACE) {
                    next = tok.next();
                } else if (next.getType() == SQLTokenType.OPERATOR) {
                    break; // it is an operator so probably not the table we want
                } else{
                    ret.append(next.getSqlString());
                    next = tok.next(); // get the next token
                    if(next.getType() == SQLTokenType.WHITESPACE){ // if it is a space
                        return ret.toString(); // return the current token
                    }
                }
            }

            if(ret.length() == 0){
                return "unknown";
            }
            else if(ret.charAt(0) == '`' && next.getSqlString().equals(".")){ // bit of a bad assumption
                next = tok.next(); // get the next item
                if(next.getType() == SQLTokenType.STRING){
                    String sqlString = next.getSqlString();
                    if(sqlString.startsWith("`") && sqlString.endsWith("`")){

                        String possibleRet = sqlString.substring(1, sqlString.length() - 1);
                        if(possibleRet.isEmpty()){
                            return "unknown";
                        }
                        return possibleRet;
                    }
                }
            }
        }catch(Exception e){

        }

        if(ret.length() == 0){
            return "unknown";
        }
        return ret.toString();
    }
}
