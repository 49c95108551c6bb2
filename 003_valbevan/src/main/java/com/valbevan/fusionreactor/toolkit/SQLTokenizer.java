/*
 * Splits an SQL string into tokens, one per call to next(), which looks at the current character
 * and up to two characters ahead to pick a parse method. Every parse method advances the single
 * shared position through pop() and returns the characters it consumed, verbatim, as the token
 * text with a type. Past the end, peek() yields '\0', which is what stops most loops. An
 * unterminated construct throws EOFException carrying the text read so far, and a malformed one
 * throws IllegalStateException; callers keep calling next() until an END token comes back.
 */
package com.valbevan.fusionreactor.toolkit;

import java.io.EOFException;

public class SQLTokenizer {
	private final String sql;
	private final int len;
	/**
	 * Index of the next unread character; only pop() moves it, and it can pass len by one when
	 * pop() is called at the end.
	 */
	private int pos;

	public SQLTokenizer(String sql) {
		if (sql == null) {
			throw new IllegalArgumentException("sql is null");
		}
		this.pos = 0;
		this.sql = sql;
		this.len = sql.length();
	}

	private boolean end() {
		return pos >= len;
	}

	private char current() {
		return peek(0);
	}

	private char peek() {
		return peek(1);
	}

	/**
	 * Returns '\0' once pos + n reaches len, so with "ab" and pos 1, peek(0) is 'b' and peek(1) is
	 * '\0'.
	 */
	private char peek(int n) {
		if (n < 0) {
			throw new IllegalArgumentException("index must be positive");
		}
		if (pos >= len - n) {
			return '\0';
		}
		return sql.charAt(pos + n);
	}

	/**
	 * Advances even at the end, where it yields '\0'; callers that must not run off the input
	 * check end() themselves.
	 */
	private char pop() {
		char c = current();
		pos += 1;
		return c;
	}

	private SQLToken parseWhitespace() {
		StringBuilder s = new StringBuilder();
		while (Character.isWhitespace(current())) {
			s.append(pop());
		}
		return new SQLToken(SQLTokenType.WHITESPACE, s.toString());
	}

	private SQLToken parseIdentifier() throws EOFException {
		StringBuilder s = new StringBuilder();

		if (current() == '[') { // MS Style quoted identifier
			while (current() != ']') {
				if (end()) {
					throw new EOFException(s.toString());
				}
				s.append(pop());
			}
			s.append(pop());
			return new SQLToken(SQLTokenType.IDENTIFIER, s.toString());
		}

		if (current() == '#') { // Include SQL Server temporary tables (single and double pound)
			s.append(pop());
			if (current() == '#') {
				s.append(pop());
			}
		}

		while (Character.isLetter(current()) ||
				Character.isDigit(current()) ||
				current() == '_' ||
				current() == '.' || // Qualified names such as schema.table
				current() == '@') { // Variables such as @name
			s.append(pop());
			// A quote right after any identifier character, as in ab'c, is rejected rather than
			// split into two tokens.
			if (current() == '\'' || current() == '\"') {
				throw new IllegalStateException("Quotes found in identifer");
			}
		}
		return new SQLToken(SQLTokenType.IDENTIFIER, s.toString());
	}

	/**
	 * Each digit may be followed by one '.' and by an exponent marker with an optional sign, then
	 * one trailing type letter is allowed; "1.5e+3f" is consumed as digit 1, '.', digit 5 with
	 * "e+", digit 3, then 'f'.
	 */
	private SQLToken parseNumber() {
		StringBuilder s = new StringBuilder();
		// A leading CURRENCY_SYMBOL character such as '$' is kept as part of the number.
		if (Character.getType(current()) == Character.CURRENCY_SYMBOL) { // Sign as character
			s.append(pop());
		}
		while (Character.isDigit(current())) {
			s.append(pop());
			if (current() == '.') {
				s.append(pop());
			}
			if (current() == 'E' || current() == 'e') {
				s.append(pop());
				if (current() == '+' || current() == '-') {
					s.append(pop());
				}
			}
		}
		if (current() == 'f' || current() == 'F' || current() == 'D' || current() == 'd') {
			s.append(pop());
		}
		return new SQLToken(SQLTokenType.NUMBER, s.toString());
	}

	/**
	 * "0x1F" yields "0x1F"; for X'1F' the flag below is set and the closing quote is required,
	 * giving "X'1F'".
	 */
	private SQLToken parseHexNumber() throws EOFException {
		StringBuilder s = new StringBuilder();
		boolean mysqlHString = false;
		if ((current() == 'X' || current() == 'x') && peek() == '\'') {
			mysqlHString = true;
		}
		// consume the "0X" / "X'" prefix
		s.append(pop());
		s.append(pop());
		char c = current();
		while ((Character.isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
			s.append(pop());
			c = current();
		}

		if(mysqlHString) {
			if(end()) {
				throw new EOFException(s.toString());
			}
			// Any non-hex character before the closing quote, such as X'1G', is reported with its
			// position and the partial text.
			if(c != '\'') {
				throw new IllegalStateException("Invalid Hex character " + c + "@" + pos + " [" + s.toString() + "]");
			}
			s.append(pop());
		}

		return new SQLToken(SQLTokenType.NUMBER, s.toString());
	}

	private SQLToken parseLineComment() {
		StringBuilder s = new StringBuilder();
		// The newline itself is left unread, so it becomes the start of the next whitespace token.
		while (current() != '\n') {
			s.append(pop());
			if (end()) {
				break;
			}
		}
		return new SQLToken(SQLTokenType.COMMENT, s.toString());
	}

	// Block comments can be nested, so the nesting depth is counted
	private SQLToken parseBlockComment() throws EOFException {
		StringBuilder s = new StringBuilder();
		int depth = 0;

		while (true) {
			if (end()) {
				throw new EOFException(s.toString());
			}
			if (current() == '/' && peek() == '*') {
				s.append(pop());
				s.append(pop());
				depth++;
			}
			if (current() == '*' && peek() == '/') {
				s.append(pop());
				s.append(pop());
				depth--;
				if (depth == 0) {
					break;
				}
			}
			// When neither an opener nor a final closer was consumed on this pass, one plain
			// character is taken so the scan always advances.
			s.append(pop());
		}

		return new SQLToken(SQLTokenType.COMMENT, s.toString());
	}

	/**
	 * Consumes the two-character "U&" prefix and then requires a double-quoted body, returning for
	 * example U&"abc" as one identifier token including both quotes.
	 */
	public SQLToken parsePostgreSQLUnicodeIdentifer() throws EOFException {
		StringBuilder s = new StringBuilder();

		s.append(pop());
		s.append(pop());
		if (current() != '"') {
			throw new IllegalStateException("Invalid unicode identifier");
		}
		s.append(pop());
		while (current() != '"') {
			s.append(pop());
			if (end()) {
				throw new EOFException(s.toString());
			}
		}
		s.append(pop());
		return new SQLToken(SQLTokenType.IDENTIFIER, s.toString());
	}

	/**
	 * The opening delimiter is "$$" or "$tag$", and the same text must appear again to close the
	 * string.
	 */
	public SQLToken parsePostgreSQLDollarQuote() throws EOFException {
		StringBuilder s = new StringBuilder();
		if (current() != '$') {
			throw new IllegalStateException("Not a valid dollar quoted PostgreSQL string");
		}
		s.append(pop());
		if (current() == '$') {
			s.append(pop()); // Optimisation for standard case - delimiter is $$
		} else {
			while (current() != '$') {
				if (end()) {
					throw new EOFException(s.toString());
				}
				s.append(pop());
			}
			s.append(pop());
		}

		// Delim is now in s - and will be needed again at the end
		String tag = s.toString();
		int tagLen = tag.length();

		while (true) {
			if (end()) {
				throw new EOFException(s.toString());
			}
			s.append(pop());
			// With "$$abc$$" the tag is "$$"; after 'c' is appended the current '$' and peek(1)
			// match the tag, so the tag is popped and "$$abc$$" is returned.
			if (current() == '$') {
				// Check for closing tag
				int i;
				for (i = 0; i < tagLen; i++) {
					if (peek(i) != tag.charAt(i)) {
						break; // It's not a closing tag
					}
				}
				if (i == tagLen) {
					for (i = 0; i < tagLen; i++) // Peek is not enough to save extra chars on the token
					{
						s.append(pop());
					}
					return new SQLToken(SQLTokenType.STRING, s.toString());
				}
			}
		}
	}

	/**
	 * Handles an optional N and/or q prefix and then a literal opened by ', " or `, returning the
	 * prefix, the quotes and the body as one STRING token.
	 */
	private SQLToken parseStringLiteral() throws EOFException, IllegalStateException {
		StringBuilder s = new StringBuilder();
		boolean oracleAlternativeQuotingMechanism = false;

		if (current() == 'N' || current() == 'n') // Handle Postgres unicode and MySQL introducer N'...'
		{
			s.append(pop());
		}
		if (current() == 'q' || current() == 'Q') // Handle Oracle "alternative quoting mechanism q'X...'"
		{
			s.append(pop());
			oracleAlternativeQuotingMechanism = true;
		}

		char quote = current();
		s.append(pop());
		char oracleQuote = Character.MAX_VALUE;
		// For the q form the character after the quote is the delimiter; an opening bracket maps
		// to its closing partner, so q'[it's]' ends at "]'".
		if (oracleAlternativeQuotingMechanism) {
			oracleQuote = current();
			s.append(pop());

			if (oracleQuote == '[') {
				oracleQuote = ']';
			}
			if (oracleQuote == '(') {
				oracleQuote = ')';
			}
			if (oracleQuote == '{') {
				oracleQuote = '}';
			}
			if (oracleQuote == '<') {
				oracleQuote = '>';
			}
		}

		while (true) {
			// A backslash always consumes itself and the next character, so \' inside the literal
			// does not close it.
			if (current() == '\\') { // Backslash escaping
				s.append(pop());
				s.append(pop());
				continue;
			}

			if (!oracleAlternativeQuotingMechanism && current() == quote) {
				s.append(pop());
				// A doubled quote stays inside the string, so 'it''s' is one token.
				if (current() == quote) // Skip escaped quote (double)
				{
					s.append(pop());
					continue;
				} else {
					break; // String is closed
				}
			} else if (oracleAlternativeQuotingMechanism && oracleQuote == current()) {
				s.append(pop());
				// In the q form the closing delimiter must be followed immediately by the opening
				// quote, otherwise the literal is rejected.
				if (current() == quote) {
					s.append(pop());
				} else {
					throw new IllegalStateException("Invalid oracle quoted string");
				}
				break;
			} else {
				if (end()) {
					throw new EOFException(s.toString());
				}
				s.append(pop());
			}
		}

		return new SQLToken(SQLTokenType.STRING, s.toString());
	}

	/**
	 * The order of checks matters: comments and quoted forms are tested before the
	 * single-character operators, and "0x" before plain digits, so that "0x1F" is not read as the
	 * number 0 followed by the identifier x1F.
	 */
	public SQLToken next() throws EOFException {
		// Once the input is exhausted, every further call returns a new END token.
		if (pos >= len) {
			return new SQLToken(SQLTokenType.END, "<end>");
		}

		char current = current();
		if (Character.isWhitespace(current)) {
			return parseWhitespace();
		}

		if (current == '"') { // MS Compatibility mode
			return parseStringLiteral();
		}
		if (current == '\'') {
			return parseStringLiteral();
		}
		if (current == '`') { // MySQL
			return parseStringLiteral();
		}

		if (current == '/') {
			if (peek() == '*') {
				return parseBlockComment();
			} else {
				return new SQLToken(SQLTokenType.OPERATOR, String.valueOf(pop()));
			}
		}

		if (current == '#') {
			// '#' followed by whitespace starts a line comment, '#' followed by '#' or a letter
			// starts an identifier, and any other '#' also starts a line comment.
			if (Character.isWhitespace(peek())) {
				return parseLineComment();
			} else if (peek() == '#' || Character.isLetter(peek())) // Possibly a SQL Server temporary table
			{
				return parseIdentifier();
			} else {
				// MySQL comment
				return parseLineComment();
			}
		}

		if (current == '-') {
			if (peek() == '-') {
				return parseLineComment();
			} else {
				return new SQLToken(SQLTokenType.OPERATOR, String.valueOf(pop()));
			}
		}

		if (current == '[') { // MS quoted identifier
			if (peek() == '[') {
				// "[[" and "]]" are each returned as a single two-character operator token instead
				// of as the start or end of a bracketed identifier.
				return new SQLToken(SQLTokenType.OPERATOR, String.valueOf(new char[] { pop(), pop() }));
			}
			return parseIdentifier();
		}
		if (current == ']' && peek() == ']') { // Multiple MS quoted identifer statement impossible to handle correctly (Change ]] => ]/*comment*/] would break - but works)
			return new SQLToken(SQLTokenType.OPERATOR, String.valueOf(new char[] { pop(), pop() }));
		}

		if (current == ',' || current == '(' || current == ')' || current == ';' || current == ':' || current == '+' || current == '%' || current == '=' || current == '<' || current == '>' ||
				current == '&' || current == '|' || current == '^' || current == '~' || current == '!' || current == '{' || current == '}' || current == '=' || current == '*' || current == '.') {
			return new SQLToken(SQLTokenType.OPERATOR, String.valueOf(pop()));
		}

		if (current == '0' && (peek() == 'x' || peek() == 'X')) // MS/MySQL support x to indicate hex binary values
		{
			return parseHexNumber();
		}

		if (Character.isDigit(current)) {
			return parseNumber();
		}

		// A q or n prefix only starts a string literal when a quote follows it, either directly
		// (n'x') or after a second prefix letter (nq'[x]'). Otherwise the text is read as an
		// identifier.
		if (current == 'q' || current == 'Q' || current == 'n' || current == 'N') {
			if (peek() == '\'') {
				return parseStringLiteral();
			}
			if (peek() == 'q' || peek() == 'Q' || peek() == 'n' || peek() == 'N') {
				if (peek(2) == '\'') {
					return parseStringLiteral();
				}
				return parseIdentifier();
			}
			// Otherwise it's an identifier
		}
		if (current == 'X' || current == 'x') {
			if (peek() == '\'') // MySQL/MS support X/x to indicate hex binary values
			{
				return parseHexNumber();
			}
		}

		if (current == 'U' || current == 'u') {
			if (peek() == '&') // PostgreSQL Unicode identifier
			{
				return parsePostgreSQLUnicodeIdentifer();
			}
		}

		// "$5" is read as a number, "$$" or "$tag" as a dollar-quoted string, and "$ " as an
		// operator; any other character after '$', including '\0' at the end, throws.
		if (current == '$') {
			if (Character.isDigit(peek())) {
				return parseNumber();
			} else if (Character.isLetter(peek()) || peek() == '$') {
				return parsePostgreSQLDollarQuote();
			} else if (Character.isWhitespace(peek())) {
				return new SQLToken(SQLTokenType.OPERATOR, String.valueOf(pop())); // Lone PostgreSQL $ operator
			}
			throw new IllegalStateException("Unknown $ operator");

		}

		// A currency symbol other than '$' (handled above), such as a euro sign, followed by a digit
		// is read as a number.
		if (Character.getType(current()) == Character.CURRENCY_SYMBOL && Character.isDigit(peek())) { // Is sign
			return parseNumber();
		}

		// Anything not matched above is read as an identifier.
		return parseIdentifier();
	}
}
